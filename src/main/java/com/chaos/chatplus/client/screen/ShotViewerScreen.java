/*
 * Shows a received screenshot by looking up its id in ShotCache, which may not hold it yet. Each
 * frame and each tick read the cache again, and a loading or gone message is shown until the shot
 * is there. Normal mode offers save, report and close; tick enables save and report only while the
 * shot is present and not yet saved or reported, and report only when the local player does not
 * own it. Moderation mode offers delete and cancel instead and skips tick. When the blur setting
 * is on outside moderation, the shot starts blurred and the first click above the button row
 * reveals it.
 */
package com.chaos.chatplus.client.screen;

import com.chaos.chatplus.ChaosChatPlus;
import com.chaos.chatplus.Lang;
import com.chaos.chatplus.client.ClientNetwork;
import com.chaos.chatplus.client.ClientState;
import com.chaos.chatplus.client.ShotCache;
import com.chaos.chatplus.client.ShotCapture;
import com.chaos.chatplus.client.ui.FlatButton;
import com.chaos.chatplus.client.ui.Ui;
import com.chaos.chatplus.net.ChatPayloads;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

/**
 * Fullscreen viewer for a received screenshot. Honors the blur-shots setting
 * (click to reveal), can report it and save it to disk.
 */
public class ShotViewerScreen extends Screen {
    private final String id;
    private final Screen parent;
    private final boolean moderation;
    private boolean revealed;
    private boolean reported;
    private boolean saved;
    /**
     * In moderation mode, save holds the cancel button and report holds the delete button.
     */
    private FlatButton save;
    private FlatButton report;

    /** In moderation mode the viewer offers delete and cancel instead of save and report. */
    public ShotViewerScreen(String id, Screen parent, boolean moderation) {
        super(Lang.tr(moderation ? "shot.review_title" : "shot.viewer_title"));
        this.id = id;
        this.parent = parent;
        this.moderation = moderation;
        // Moderators always see the unblurred shot; everyone else follows the blur setting.
        this.revealed = moderation || !ClientState.blurShots();
    }

    @Override
    protected void init() {
        int y = this.height - 26;
        int bw = 76;
        if (this.moderation) {
            this.report = this.addRenderableWidget(new FlatButton(this.width / 2 - bw - 4, y, bw, 16, Lang.tr("shot.delete"), false, b -> this.delete()).danger());
            this.save = this.addRenderableWidget(new FlatButton(this.width / 2 + 4, y, bw, 16, Lang.tr("button.cancel"), false, b -> this.onClose()));
            return;
        }
        // Three 76 px buttons with 6 px gaps: save at center - 120, report at center - 38 and
        // close at center + 44.
        this.save = this.addRenderableWidget(new FlatButton(this.width / 2 - bw * 3 / 2 - 6, y, bw, 16, Lang.tr("shot.save"), true, b -> this.save()));
        this.report = this.addRenderableWidget(new FlatButton(this.width / 2 - bw / 2, y, bw, 16, Lang.tr("shot.report"), false, b -> this.report()).danger());
        this.addRenderableWidget(new FlatButton(this.width / 2 + bw / 2 + 6, y, bw, 16, Lang.tr("button.close"), false, b -> this.onClose()));
    }

    /** Moderator delete, routed through the chatplus command. */
    private void delete() {
        if (this.minecraft != null && this.minecraft.player != null) {
            // Sends the command text with the shot id appended; what happens next is up to the
            // server.
            this.minecraft.player.connection.sendCommand("chatplus shot delete " + this.id);
        }
        if (this.minecraft != null) {
            // Closes to no screen rather than going back to the parent.
            this.minecraft.gui.setScreen(null);
        }
    }

    @Override
    public void tick() {
        if (this.moderation) {
            return;
        }
        ShotCache.Shot shot = ShotCache.get(this.id);
        // Checked every tick because the shot can arrive after the screen opens.
        this.save.active = shot != null && !this.saved;
        // You can't report yourself, and one report is enough.
        boolean mine = shot != null && this.minecraft != null && this.minecraft.player != null
                && shot.owner().equals(this.minecraft.player.getGameProfile().name());
        this.report.active = shot != null && !this.reported && !mine;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        super.extractRenderState(g, mouseX, mouseY, partial);
        ShotCache.Shot shot = ShotCache.get(this.id);
        if (shot == null) {
            // Tells a shot the cache has marked as gone apart from one that is still loading.
            String key = ShotCache.gone(this.id) ? "shot.gone" : "shot.loading";
            g.centeredText(this.font, Lang.tr(key), this.width / 2, this.height / 2 - 4, 0xFF8A8F98);
            return;
        }
        int maxW = this.width - 40;
        int maxH = this.height - 60;
        double s = Math.min(maxW / (double) shot.width(), maxH / (double) shot.height());
        // Fits the shot inside the margins but never beyond 2×. E.g. a 100×50 shot on a 480×270
        // screen gives min(4.4, 4.2) = 4.2, capped to 2, drawn as 200×100.
        s = Math.min(s, 2.0);
        int w = (int) (shot.width() * s);
        int h = (int) (shot.height() * s);
        int x = (this.width - w) / 2;
        // Centers the image vertically in the band that starts at y = 20 and is maxH tall.
        int y = 20 + (maxH - h) / 2;

        Ui.round(g, x - 3, y - 3, x + w + 3, y + h + 3, 4, 0xF0181A20);
        Ui.blit(g, this.revealed ? shot.texture() : shot.blurred(), x, y, w, h, 0, 0, 1, 1, 1, 1);
        if (!this.revealed) {
            Component show = Lang.tr("shot.reveal");
            int tw = this.font.width(show) + 16;
            Ui.round(g, this.width / 2 - tw / 2, y + h / 2 - 9, this.width / 2 + tw / 2, y + h / 2 + 9, 5, 0xCC111318);
            g.centeredText(this.font, show, this.width / 2, y + h / 2 - 4, 0xFFE6E8EE);
        }
        // In moderation the review title comes before the owner line, and the text is drawn in
        // orange.
        Component top = this.moderation
                ? this.title.copy().append(" \u00b7 ").append(Lang.tr("shot.by", shot.owner()))
                : Lang.tr("shot.by", shot.owner());
        g.centeredText(this.font, top, this.width / 2, 6, this.moderation ? 0xFFFFB74D : 0xFFE6E8EE);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double my = event.y();
        // The bottom 30 px are left out so the buttons at height - 26 still take clicks; the click
        // that reveals the shot is used up and goes no further.
        if (!this.revealed && my < this.height - 30) {
            this.revealed = true;
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    private void save() {
        ShotCache.Shot shot = ShotCache.get(this.id);
        if (shot == null || this.minecraft == null || this.minecraft.player == null) {
            return;
        }
        try {
            Path dir = ShotCapture.screenshotsDir().resolve("chaoschatplus");
            Files.createDirectories(dir);
            // Replaces every character other than ASCII letters, digits and underscore, e.g. "a.b"
            // becomes "a_b"; the id is used as it stands.
            String owner = shot.owner().replaceAll("[^A-Za-z0-9_]", "_");
            Path file = dir.resolve(owner + "_" + this.id + ".jpg");
            // With default options Files.write creates the file or overwrites an existing one of
            // the same name.
            Files.write(file, shot.jpeg());
            Component name = Component.literal(file.getFileName().toString())
                    .withStyle(s -> s.withUnderlined(true).withClickEvent(new ClickEvent.OpenFile(file.toAbsolutePath())));
            Minecraft.getInstance().gui.hud.getChat().addClientSystemMessage(Lang.tr("shot.saved", name).withStyle(ChatFormatting.GREEN));
            this.saved = true;
            this.save.active = false;
        } catch (Exception e) {
            ChaosChatPlus.LOGGER.warn("No se pudo guardar la captura {}", this.id, e);
        }
    }

    private void report() {
        // If the server cannot accept a ReportShot payload, nothing happens and the button stays
        // enabled.
        if (this.reported || !ClientNetwork.canSend(ChatPayloads.ReportShot.TYPE)) {
            return;
        }
        // Marked as reported before sending, so a later press is ignored right away.
        this.reported = true;
        this.report.active = false;
        ClientNetwork.send(new ChatPayloads.ReportShot(this.id));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        g.fill(0, 0, this.width, this.height, 0xE00B0C10);
    }

    @Override
    public void onClose() {
        if (this.minecraft != null) {
            // Returns to the parent screen; delete, by contrast, closes to no screen.
            this.minecraft.gui.setScreen(this.parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
