/*
 * Runs the mod's server jobs end to end: each test passes a script of host lines to run, which
 * gives it a fresh temporary game dir, and checks the returned transcript with has, which only
 * tests for substrings, so the order of lines and any extra output go unchecked. Some tests also
 * read the files the host left in that dir. The last test reads the source tree instead of running
 * the host.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The server jobs, each run as a script through the stand-in host, as the README starts it. */
class ServerJobsTest extends HostScriptTest {
    /**
     * The config and the team are written before start, so start both loads and clamps the config
     * and finds the team to remove.
     */
    @Test
    void startLoadsClampsAndExports() throws Exception {
        String out = run("""
                write config/chaoschatplus/config.json {"screenshots": {"maxKilobytes": 2000}}
                team chaosrank_old
                start
                """);
        // "borrados 1 equipos" counts the removed teams with the chaosrank_ prefix: here the one
        // team made above.
        has(out, "server started", "borrados 1 equipos chaosrank_");
        Path config = dir.resolve("config/chaoschatplus");
        // The configured 2000 comes back as 900 when the file is written again; the match needs
        // the writer's spacing of one space after the colon.
        assertTrue(Files.readString(config.resolve("config.json")).contains("\"maxKilobytes\": 900"));
        // Start also writes the built-in emojis and creates the default GIF folder.
        assertTrue(Files.exists(config.resolve("emojis/default/caras/risa.png")));
        assertTrue(Files.isDirectory(config.resolve("gifs/default")));
    }

    @Test
    void unreadableConfigStopsTheStart() {
        // A config that is not valid JSON makes start fail instead of going on with defaults.
        has(run("write config/chaoschatplus/config.json {bad\nstart\n"), "server start failed");
    }

    @Test
    void vanillaClientIsTurnedAwayAndModdedGetsSynced() {
        // Vic joins without the mod and is disconnected; the ticks after op Ana 2 let the server
        // send Ana its sync payloads, and her server_info reports upload as allowed.
        String out = run("join Vic vanilla\njoin Ana\nop Ana 2\ntick 20\n");
        has(out, "[Vic] disconnected: Este servidor requiere", "[Ana] payload chaoschatplus:font_part",
                "[Ana] payload chaoschatplus:server_info data={\"items\":true", "[Ana] payload chaoschatplus:emoji_image name=*",
                "[Ana] payload chaoschatplus:self_prefix", "\"upload\":true");
    }

    @Test
    void chatTokensBecomeGlyphsMentionsAndItems() {
        String out = run("""
                join Ana
                join Bob
                give Ana hand minecraft:diamond_sword 1 Excalibur
                chat Ana hola @Bob :fuego: 😂 :nope: @everyone [item]
                """);
        // Bob, as the one mentioned, gets the bell and the action bar; the unknown :nope: and
        // Ana's @everyone stay as plain text, and [item] becomes the held item's name with a
        // [View] click.
        has(out, "[Bob] sound: minecraft:block.note_block.bell", "[Bob] actionbar: Ana mentioned you",
                "{emoji:E00A}", "{emoji:E001}", ":nope: @everyone Excalibur{color:#55FFFF} [View]{run:/chatplus item view}");
        // With op level 2, the same @everyone does notify Bob, unlike the non-op case above.
        has(run("join Ana\njoin Bob\nop Ana 2\nchat Ana @everyone\n"), "[Bob] actionbar: Ana mentioned you");
    }

    @Test
    void eachViewerGetsItsOwnVersionAndPrivateMessagesUseDmTypes() {
        // The run uses the forge loader option; Vic, with no mod, gets the raw :fuego: text and
        // the mod's hover text in the server's default language, while Bob gets the glyph.
        String out = run("""
                join Bob
                join Vic vanilla
                chat Bob :fuego: @Vic
                msg Bob Vic secreto :fuego:
                """, "--loader", "forge");
        // Without the mod, Vic reads the mod's lines in the server's default language.
        has(out, "[Bob] chat: <Bob> {emoji:E00A}", "[Vic] chat: <Bob> :fuego:", "[Vic] system: ✦ ¡Vic entró por primera vez!",
                "@Vic{ins:@Vic}{hover:Mención: @Vic}{bold}{color:#FFD54A}",
                "[Vic] chat: Bob whispers to you: secreto :fuego:{ins::fuego:}{hover::fuego:}{color:#D6B4FF}");
    }

    @Test
    void joinLeaveAndDeathLinesAreRestyled() {
        // Bob leaves and joins again, so the second join must use the plain joined line, not the
        // first-time one.
        String out = run("""
                join Ana
                join Bob
                give Ana hand minecraft:diamond_sword 1 Excalibur
                kill Bob Ana
                leave Bob
                join Bob
                """);
        has(out, "✦ Bob joined for the first time!", "← Bob left", "➜ Bob joined",
                "Bob ☠{color:#E8E8E8} was slain by Ana{color:#FF8A80} using [", "[View]{run:/chatplus item view}");
    }

    @Test
    void emojiCommandsListAndModerate() throws Exception {
        Path icon = png("gatito.png", 32, 32);
        // Upload opLevel 0 lets Bob, who is not an operator, upload; emoji pending still fails for
        // him, because the dispatcher reports an incorrect argument when a word is left that no
        // child he may use takes.
        String out = run("write config/chaoschatplus/config.json {\"emojis\": {\"upload\": {\"opLevel\": 0}}}\n"
                + "join Ana\njoin Bob\nop Ana 2\n"
                + "cmd Bob emoji\n"
                + "cmd Bob emoji pending\n"
                + "upload-emoji Bob gatito " + icon + "\n"
                + "cmd Ana emoji approve gatito\n"
                + "cmd Ana emoji deny nada\n"
                + "chat Bob :gatito:\n");
        // After approval, Bob's :gatito: renders as E800; denying an unknown name only gets an
        // error back.
        has(out, "[Bob] system: Emojis (22):", "{emoji:E000}", "[Bob] system: Incorrect argument",
                "[Ana] system: Bob uploaded the emoji gatito", "[Bob] payload chaoschatplus:emoji_image name=gatito",
                "[Bob] system: Your emoji :gatito: was approved.", "[Ana] system: No emoji with that name.",
                "<Bob> {emoji:E800}");
    }

    @Test
    void reloadAndRestore() throws Exception {
        // One built-in emoji is deleted, so restore must report 1 emoji and 0 GIFs; the broken
        // config then makes reload keep what it had.
        String out = run("""
                join Ana
                op Ana 2
                delete config/chaoschatplus/emojis/default/caras/risa.png
                cmd Ana chatplus restore
                write config/chaoschatplus/config.json {bad
                cmd Ana chatplus reload
                """);
        has(out, "[Ana] system: Restored 1 built-in emojis and 0 built-in GIFs.",
                "[Ana] system: The config could not be read; nothing was changed.");
    }

    @Test
    void uploadChecksPermissionSizeAndApproval() throws Exception {
        Path big = png("big.png", 200, 200);
        Path small = png("small.png", 32, 32);
        // By default Bob may not upload, so even the oversized image is refused before its size is
        // looked at.
        has(run("join Bob\nupload-emoji Bob big " + big + "\n"), "You are not allowed to upload emojis.");
        // With approval off and cooldown 0, a valid upload is added at once and sent, with no wait
        // between the three uploads.
        String out = run("write config/chaoschatplus/config.json {\"emojis\": {\"upload\": {\"opLevel\": 0}, "
                + "\"requireApproval\": false, \"uploadCooldownSeconds\": 0}}\n"
                + "join Bob\nupload-emoji Bob big " + big + "\nupload-emoji Bob texto " + Files.writeString(dir.resolve("t.png"), "no image")
                + "\nupload-emoji Bob chico " + small + "\n");
        // The transcript echoes each script line after "> ", so the refusal printed before the
        // texto line belongs to the 200 px image and the one before the chico line to the text
        // file.
        has(out, "[Bob] system: The image must be a valid PNG of at most 128 px per side.\n> upload-emoji Bob texto",
                "[Bob] system: The image must be a valid PNG of at most 128 px per side.\n> upload-emoji Bob chico",
                "[Bob] system: Emoji :chico: added", "[Bob] payload chaoschatplus:emoji_image name=chico");
    }

    @Test
    void emojiFolderIsPickedUp() throws Exception {
        Path icon = png("x.png", 40, 40);
        // After the copy, the ticks and wait give the host time to pick up the new file; pending
        // is then turned into a file before the reload.
        String out = run("join Ana\ncopy " + icon + " config/chaoschatplus/emojis/varios/mi_emoji.png\ntick 100\nwait 800\n"
                + "delete config/chaoschatplus/emojis/pending\nwrite config/chaoschatplus/emojis/pending x\n"
                + "cmd console chatplus reload\nchat Ana :mi_emoji: :fuego:\n");
        // The picked-up emoji gets E800 and the built-in ones keep working after the failed
        // reload.
        has(out, "[Ana] payload chaoschatplus:emoji_image name=mi_emoji", "<Ana> {emoji:E800}{ins::mi_emoji:}", "{emoji:E00A}");
        // A folder that cannot be walked (pending/ is a file here) leaves the store as it was.
        has(Files.readString(dir.resolve("config/chaoschatplus/emojis.json")), "\"mi_emoji\"");
    }

    @Test
    void screenshotsArePublishedViewedAndReported() throws Exception {
        Path shot = png("shot.png", 300, 300);
        // Bob sends the 300 px shot privately to Cid; Cid and Ana both request it, and Cid reports
        // it.
        String out = run("join Ana\njoin Bob\njoin Cid\nop Ana 2\n"
                + "shot Bob " + shot + " Cid\nwait 1500\n"
                + "request-shot Ana $shot\nrequest-shot Cid $shot\nreport-shot Cid $shot\n"
                + "cmd Ana chatplus shot list\n");
        has(out, "[Cid] system: ✉", "a screenshot", "{run:/chatplus shot view ", "[Cid] payload chaoschatplus:shot_data id=",
                "owner=Bob jpeg=", "[Cid] system: Screenshot reported.", "[Ana] system: Cid", "reported a screenshot by",
                "[Ana] system: Screenshots (1):");
        // The digit after jpeg= must be 1 to 9, so the sent JPEG size cannot be written as 0.
        assertTrue(out.matches("(?s).*\\[Cid] payload chaoschatplus:shot_data id=\\w+ owner=Bob jpeg=[1-9].*"));
    }

    @Test
    void moderationPassesRefusesOrCannotVerify() throws Exception {
        Path plain = png("plain.png", 200, 200);
        Path red = png("red.png", 200, 200, 0xFF1010);
        // Cooldown 0 lets Bob send three shots in a row; moderation up and down switch the host's
        // moderation service, so the third shot meets a service that is down.
        String out = run("write config/chaoschatplus/config.json {\"screenshots\": {\"cooldownSeconds\": 0, "
                + "\"moderation\": {\"provider\": \"standin\", \"apiUser\": \"u\", \"apiSecret\": \"s\"}}}\n"
                + "join Bob\nmoderation up\n"
                + "shot Bob " + plain + "\nwait 1500\nshot Bob " + red + "\nwait 1500\n"
                + "moderation down\nshot Bob " + plain + "\nwait 1500\n");
        // The plain image passes, the mostly red one is refused, and the one sent while the
        // service is down cannot be checked.
        has(out, "[Bob] system: Bob sent a screenshot", "[Bob] system: The screenshot was rejected by the content filter.",
                "[Bob] system: The screenshot could not be checked right now.");
        // The refusal is also written to reports.log.
        assertTrue(Files.readString(dir.resolve("config/chaoschatplus/reports.log")).contains("RECHAZADA por el filtro: captura de Bob"));
    }

    @Test
    void ranksGivePrefixPermissionsAndRankMentions() {
        // The ranks option turns on the ranks mod; upload needs op level 4, but allowedRanks lets
        // the VIP member Ana upload anyway, and rank mentions at opLevel 0 let Bob use @vip.
        String out = run("""
                write config/chaoschatplus/config.json {"mentions": {"ranks": {"opLevel": 0}}, "emojis": {"upload": {"opLevel": 4, "allowedRanks": ["VIP"]}}}
                rank vip VIP #FFAA00 »
                join Ana
                join Bob
                rank-member Ana vip
                tick 20
                chat Bob hola @vip
                """, "--ranks");
        has(out, "[Ana] payload chaoschatplus:self_prefix prefix=VIP Ana »", "\"upload\":true",
                "[Ana] actionbar: Bob mentioned you", "[Ana] chat: <Bob> hola @vip{ins:@vip}{hover:Mention: @vip}{bold}");
    }

    @Test
    void itemsAreSharedPubliclyAndPrivately() {
        // Five apples go to Bob's slot 3; he shares them publicly, then privately to Ana, which is
        // why Ana gets the ✉ line and the bell.
        String out = run("""
                write config/chaoschatplus/config.json {"items": {"cooldownSeconds": 0}}
                join Ana
                join Bob
                give Bob 3 minecraft:apple 5
                share Bob 3
                share Bob 3 Ana
                cmd Ana chatplus item view
                """);
        has(out, "[Ana] system: Bob {emoji:E012}{color:#FFFFFF} shared Apple", "[Ana] system: ✉ ", "From ", "×5{color:#AAAAAA} [View]{run:/chatplus item view}{item:minecraft:apple x5}",
                "[Ana] sound: minecraft:block.note_block.bell", "[Ana] system: Hover over [View] to see the item.");
        // With item cooldown 0, the second share must not be held back by a wait message.
        assertFalse(out.contains("Wait "), out);
    }

    @Test
    void gifsAreSearchedSentAndPosted() throws Exception {
        Path big = gif("big.gif", 300, 200);
        // A 300x200 GIF is copied twice, once under a folder name with a non-ASCII letter, which
        // shows up as an underscore in the id (animaci_n).
        String out = run("copy " + big + " config/chaoschatplus/gifs/varios/grande.gif\n"
                + "copy " + big + " config/chaoschatplus/gifs/animación/baile.gif\n" + """
                join Bob
                gif-search Bob @cat:animación
                gif-search Bob grande
                gif-search Bob creeper
                gif-request Bob local:default/animados/creeper_baile
                send-gif Bob local:default/animados/creeper_baile
                """);
        // A GIF over the client's size is shrunk and cached; a small built-in one stays as shipped.
        has(out, "\"id\":\"local:varios/grande\",\"name\":\"grande\",\"url\":\"sha1:", "\"w\":128,\"h\":85",
                "\"local\":[{\"id\":\"local:default/animados/creeper_baile\",\"name\":\"Creeper baile\",\"url\":\"jar:creeper_baile\"",
                "[Bob] payload chaoschatplus:gif_data id=local:default/animados/creeper_baile data=",
                "[Bob] system: Bob sent a GIF", "\"local\":[{\"id\":\"local:animaci_n/baile\"");
        // Both local GIFs are copies of one file, and the cache folder must end with exactly one
        // entry.
        try (var cached = Files.list(dir.resolve("config/chaoschatplus/gifs/.cache"))) {
            assertTrue(cached.count() == 1);
        }
        // The sent built-in GIF must carry data and still be found.
        assertFalse(out.contains("data=0 bytes"), out);
        assertFalse(out.contains("no longer available"), out);
    }

    /**
     * Paths are relative to the working directory, so this needs the project root as the current
     * directory.
     */
    @Test
    void everyLiteralTranslationKeyHasEnglishAndSpanishText() throws Exception {
        Path langDir = Path.of("src/main/resources/assets/chaoschatplus/lang");
        String[] langs = {Files.readString(langDir.resolve("en_us.json")), Files.readString(langDir.resolve("es_es.json"))};
        // Only calls whose first argument is a string literal, followed by a comma or a closing
        // parenthesis, are matched; keys built at run time are not checked.
        java.util.regex.Pattern tr = java.util.regex.Pattern.compile("Lang\\.tr\\(\\s*\"([a-z0-9_.]+)\"\\s*[,)]");
        try (var files = Files.walk(Path.of("src/main/java"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".java")).toList()) {
                // Each key must appear, quoted and with the chaoschatplus. prefix, in the raw text
                // of both language files.
                var m = tr.matcher(Files.readString(file));
                while (m.find()) for (String lang : langs) has(lang, "\"chaoschatplus." + m.group(1) + "\"");
            }
        }
    }

    @Test
    void stopEndsTheSession() {
        // The stop line must end the session with the stopped message.
        has(run("join Ana\nstop\n"), "server stopped");
    }
}
