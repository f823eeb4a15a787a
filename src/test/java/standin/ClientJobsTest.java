package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The client jobs: the local player's client joins in the same run and is driven through its screens. */
class ClientJobsTest extends HostScriptTest {
    /** Opens the chat and clicks one of the bar's buttons. */
    private static String bar(String button) {
        return "client open\nclient frame\nclient click-img " + button + "\nclient frame\n";
    }

    /** The picker's GIF tab, with the server's list arrived. */
    private static final String GIFS = bar("btn_emoji") + "client click 360 65\ntick 2\nclient frame\n";

    /** What was printed from "echo mark" to the next echo. */
    private static String at(String out, String mark) {
        String s = out.substring(out.indexOf("> echo " + mark));
        int end = s.indexOf("> echo ", 1);
        return end < 0 ? s : s.substring(0, end);
    }

    @Test
    void receivesFeaturesEmojiTexturesPrefixAndFonts() throws Exception {
        String out = run("copy " + png("g.png", 32, 32) + " config/chaoschatplus/emojis/gatito.png\n"
                + "rank vip VIP #FFAA00 [VIP]\njoin Luis local\nrank-member Luis vip\ntick 25\nchat Luis :fuego:\n"
                + "client open :gat\nclient screen\n", "--ranks");
        has(out, "Fuentes del servidor cargadas", "] Luis [VIP]", "[img chaoschatplus:custom_emoji/gatito]",
                "<Luis> [chaoschatplus:emoji U+E00A]\n", "btn_item.png");
    }

    @Test
    void chatBarShowsAllowedButtonsLimitAndSends() {
        String out = run("write config/chaoschatplus/config.json {\"items\": {\"access\": {\"enabled\": false}}, "
                + "\"screenshots\": {\"access\": {\"enabled\": false}}}\njoin Luis local\nclient open\n"
                + "client type " + "a".repeat(256) + "\nclient screen\nclient click-img btn_send\n");
        has(out, "7,229 Luis", "btn_emoji.png", "btn_dm.png", "btn_send.png", "Messages are limited to 256 characters",
                "[console] <Luis> aaaa");
        assertFalse(out.contains("btn_item") || out.contains("btn_shot"), out);
    }

    @Test
    void emojiCodesTurnIntoGlyphsWhileTyping() {
        String out = run("join Luis local\nclient open hola :fuego\nclient type :\nclient screen\nclient key enter\n");
        has(out, "value=\"hola \uE00A\"", "hola [chaoschatplus:emoji U+E00A]\n",
                "[Luis] chat: <Luis> hola {emoji:E00A}{ins::fuego:}");
    }

    @Test
    void suggestionsOfferCodesPlayersAndSpecialMentions() {
        String out = run("join Pepe\njoin Luis local\nop Luis 2\ntick 25\nclient open :cor\nclient screen\n"
                + "client key tab\nclient type @\nclient screen\nclient key up\nclient key enter\nclient screen\nclient type xyz\nclient screen\n");
        has(out, ":corazon:\n", ":corona:\n", "@Pepe\n", "@everyone\n", "@here\n", "value=\"\uE008 @Pepe \"",
                "value=\"\uE008 @Pepe xyz\"");
    }

    @Test
    void emojiPickerTabsInsertRecentsAndFavourites() throws Exception {
        String out = run("join Luis local\n" + bar("btn_emoji") + "client click-img emoji/corazon.png\nclient screen\n"
                + "client click 232 96\nclient click 232 96 3\nclient frame\nclient click-img btn_emoji\nclient frame\n"
                + "client click-img btn_emoji\nclient screen\n");
        has(out, "Hearts\n", "value=\"\uE008 \"", "229,208 Recent\n");
        String prefs = Files.readString(dir.resolve("config/chaoschatplus-client.json"));
        assertTrue(prefs.matches("(?s).*\"recentEmojis\": \\[\\s*\"corazon\".*\"favoriteEmojis\": \\[\\s*\"corazon\".*"), prefs);
    }

    @Test
    void gifPanelSearchesCategoriesFavouritesAndSends() throws Exception {
        String out = run("join Pepe\njoin Luis local\n" + GIFS
                + "client click-img emoji/diablo.png\ntick 2\nclient click-img emoji/fuego.png\ntick 2\nclient frame\n"
                + "client click 280 109 3\nclient click-img emoji/estrella.png\nclient frame\nclient click 240 109\n");
        has(out, "\"query\":\"@cat:troll\"", "[Pepe] system: Luis sent a GIF\n {ins:chaoschatplus:gif:local:default/troll/x_rickrolled");
        has(Files.readString(dir.resolve("config/chaoschatplus-client.json")), "\"id\": \"local:default/troll/x_rickrolled\"");
    }

    @Test
    void gifPanelTakesClicksOnDrawnRowsOnly() throws Exception {
        // 14 GIFs: three rows of four fit the panel, the fourth row is not drawn.
        StringBuilder script = new StringBuilder();
        for (int i = 0; i < 12; i++) script.append("copy ").append(gif("s.gif", 20, 20)).append(" config/chaoschatplus/gifs/g").append(i).append(".gif\n");
        String out = run(script + "join Pepe\njoin Luis local\n" + GIFS
                + "echo below\nclient click 240 204\necho cell\nclient click 240 109\n");
        assertFalse(at(out, "below").contains("sent a GIF"), out);
        has(at(out, "cell"), "[Pepe] system: Luis sent a GIF");
    }

    @Test
    void gifPanelSearchesOnlineWithTheServersKeyAndRelaysChecked() {
        String out = run("write config/chaoschatplus/config.json {\"gifs\": {\"klipyKey\": \"k\"}}\n"
                + "klipy start\nklipy abc123 Dancing cat\nklipy def456 Happy dog\njoin Pepe\njoin Luis local\n" + GIFS
                + "client click-img emoji/arcoiris.png\nclient type cat\nwait 700\ntick 2\nwait 500\ntick 2\n"
                + "client screen\nclient click 240 109\n"
                + "send-gif Pepe klipy:x - klipy:x|220|160|http://elsewhere.example/x.gif|Bad\n");
        has(out, "233,78 cat", "[Pepe] system: Luis sent a GIF\n {ins:chaoschatplus:gif:klipy:abc123|",
                "[Pepe] system: That GIF is no longer available.");
        assertFalse(out.contains("gif:klipy:x|"), out);
    }

    @Test
    void dmPickerSendsTextAndGifsToThatPlayer() {
        String out = run("join Pepe\njoin Luis local\n" + bar("btn_dm") + "client click-text ✉ Pepe\nclient type hi\n"
                + "client screen\nclient key enter\n" + GIFS + "client click 240 109\n", "--loader", "forge");
        has(out, "9,229 ✉ Pepe  ✕", "[Pepe] chat: Luis whispers to you: hi", "[Pepe] system: ✉ ", "a GIF{ins:/msg Luis }");
        assertFalse(out.contains("[Pepe] system: Luis sent a GIF"), out);
    }

    @Test
    void chatWindowTagsMentionsShowsHoversGifsAndFades() {
        String out = run("""
                join Pepe
                join Luis local
                send-gif Pepe local:default/animados/creeper_baile
                chat Pepe hola @Luis
                client open
                client frame
                wait 800
                tick
                client scroll 80 195 0
                echo open
                client screen
                client click-img gif/
                client screen
                client key escape
                client key escape
                tick 200
                echo closed
                client screen
                """);
        has(out, "[Luis] sound: minecraft:block.note_block.bell", "tag Mention: <Pepe> hola @Luis", "[tooltip] Mention: @Luis",
                "[img chaoschatplus:gif/", "screen GifViewerScreen", "Creeper baile");
        assertFalse(at(out, "closed").contains(",192 <Pepe>"), out);
        assertTrue(at(out, "open").contains("4,192 <Pepe> hola @Luis"), out);
    }

    @Test
    void chatWindowLoadsGifsPastOneThatFailed() throws Exception {
        Path gif = gif("s.gif", 20, 20);
        String out = run("copy " + gif + " config/chaoschatplus/gifs/aa.gif\ncopy " + gif + " config/chaoschatplus/gifs/bb.gif\n"
                + "join Pepe\njoin Luis local\nop Pepe 2\nsend-gif Pepe local:aa\nsend-gif Pepe local:bb\n"
                + "delete config/chaoschatplus/gifs/aa.gif\ncmd console chatplus reload\nchat Pepe 1\nchat Pepe 2\nchat Pepe 3\n"
                + "client open\n" + "client frame\ntick\nwait 600\n".repeat(4) + "client screen\n");
        has(out, "id=local:aa data=0 bytes", "id=local:bb data=", "[img chaoschatplus:gif/");
    }

    @Test
    void cameraZoomsCapturesSendsAndCancels() {
        String out = run("join Pepe\njoin Luis local\nchat Pepe hola\n" + bar("btn_shot")
                + "client scroll 10 10 1\nclient scroll 10 10 1\nclient scroll 10 10 1\necho camera\nclient screen\nclient camera\n"
                + "client click 200 100\ntick 3\necho preview\nclient screen\nclient click-text Send\nwait 1000\ntick\nwait 1500\n"
                + "echo esc\n" + bar("btn_shot") + "client key escape\nclient camera\n");
        String camera = at(out, "camera");
        has(camera, "Camera · x1.5", "Click to capture");
        assertFalse(camera.contains("hola"), camera);
        Matcher m = Pattern.compile("camera=true zoom=([0-9.]+) fov=([0-9.]+)").matcher(camera);
        assertTrue(m.find(), camera);
        assertEquals(70, Double.parseDouble(m.group(1)) * Double.parseDouble(m.group(2)), 0.01);
        has(at(out, "preview"), "screen ShotSendScreen", "[img chaoschatplus:shot_preview]", "[Pepe] system: Luis sent a screenshot");
        has(at(out, "esc"), "camera=false zoom=1.0");
    }

    @Test
    void screenshotLineOffersSendToChat() throws Exception {
        String out = run("join Luis local\nclient screenshot\nclient open\nclient frame\nclient click-text [Send\nclient screen\n");
        has(out, "Saved screenshot as ", ".png [Send to ", "screen ShotSendScreen");
        try (var files = Files.list(dir.resolve("screenshots"))) {
            assertEquals(1, files.count());
        }
    }

    @Test
    void shotViewerRevealsSavesReportsAndReviews() throws Exception {
        String out = run("write config/chaoschatplus/config.json {\"screenshots\": {\"blurUntilClick\": true}}\n"
                + "join Pepe\njoin Luis local\nop Luis 2\nshot Pepe " + png("shot.png", 300, 200) + "\nwait 1500\n"
                + "client open\nclient frame\nclient click-text [View]\ntick 2\nclient screen\nclient click 200 100\n"
                + "client frame\nclient click-text Save\nclient click-text Report\nclient key escape\nclient frame\n"
                + "client click-text reported a\nclient screen\nclient click-text Delete\n");
        has(out, "_blur]", "Click to reveal", "Screenshot saved as Pepe_", "[Luis] system: Screenshot reported.",
                "Screenshot review · By Pepe", "widget FlatButton \"Delete\"", "deleted.");
        try (var files = Files.list(dir.resolve("screenshots/chaoschatplus"))) {
            assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("Pepe_")));
        }
    }

    @Test
    void itemPickerSharesAndLinkOpensPreview() {
        String out = run("join Pepe\njoin Luis local\ngive Luis 3 minecraft:apple 5\n" + bar("btn_item")
                + "client click 190 153\nclient open\nclient frame\nclient click-text [View]\nclient screen\n");
        has(out, "[Pepe] system: Luis {emoji:E012}{color:#FFFFFF} shared Apple", "screen ItemPreviewScreen",
                "[item 5 minecraft:apple]", "×5");
    }

    @Test
    void droppedPngOpensEmojiUpload() throws Exception {
        Path file = png("My Cat.png", 32, 32);
        String out = run("join Luis local\nclient open\nclient drop " + file + "\nop Luis 2\ntick 25\n"
                + "client drop " + file + "\nclient screen\nclient click 265 163\n");
        has(out, "You are not allowed to upload emojis.", "screen EmojiUploadScreen", "value=\"my_cat\"",
                "[img chaoschatplus:emoji_upload_preview]", "[Luis] system: Emoji :my_cat: added.");
    }

    @Test
    void disconnectClearsStateAndForceVanillaTurnsTheClientOff() {
        String out = run("join Luis local\nchat Luis :fuego:\nleave Luis\nclient open\nclient screen\n");
        has(out, "[chaoschatplus:emoji U+E00A missing]", "btn_send.png");
        assertFalse(out.contains("btn_emoji"), out);
        System.setProperty("chaoschatplus.forceVanilla", "true");
        try {
            out = run("join Luis local\nclient open\nclient screen\n");
        } finally {
            System.clearProperty("chaoschatplus.forceVanilla");
        }
        has(out, "[Luis] disconnected: This server requires", "screen ChatScreen");
        assertFalse(out.contains("btn_send"), out);
    }

    @Test
    void selfTestRunsFromTheClientTick() {
        System.setProperty("chaoschatplus.selftest", "true");
        String out;
        try {
            out = run("join Luis local\ntick 101\n");
        } finally {
            System.clearProperty("chaoschatplus.selftest");
        }
        has(out, "<Luis> Hola a todos", "[SelfTest] captura 01_chat_cerrado");
    }
}
