/*
 * Holds a captured screenshot so the user can confirm before it goes to ShotCapture.send. init
 * registers a separate copy of the image as the preview texture, and the renderer scales that
 * texture to fit the screen. The send path hands the original image off at most once and clears
 * the field. removed frees the preview texture, and frees the original only if it was never sent.
 * So the image belongs to the send path after a confirm and to this screen otherwise.
 */
package com.chaos.chatplus.client.screen;

import com.chaos.chatplus.ChaosChatPlus;
import com.chaos.chatplus.Lang;
import com.chaos.chatplus.client.ShotCapture;
import com.chaos.chatplus.client.ui.FlatButton;
import com.chaos.chatplus.client.ui.Ui;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Preview of a screenshot before it is sent. Nothing is sent until the
 * user confirms.
 */
public class ShotSendScreen extends Screen {
    /**
     * A single fixed texture id, so every instance of this screen registers and releases under the
     * same key.
     */
    private static final Identifier PREVIEW = ChaosChatPlus.id("shot_preview");

    /**
     * Not final because send clears it to mark that ownership has moved to ShotCapture.
     */
    private NativeImage image;
    /**
     * Width and height are copied in the constructor, so rendering still has them after the image
     * is handed off and the field is nulled.
     */
    private final int imageW;
    private final int imageH;
    private boolean sent;
    /**
     * init runs again on each resize, and this flag stops a second copy from being registered.
     */
    private boolean previewRegistered;

    public ShotSendScreen(NativeImage image) {
        super(Lang.tr("shot.send_title"));
        this.image = image;
        this.imageW = image.getWidth();
        this.imageH = image.getHeight();
    }

    @Override
    protected void init() {
        if (this.minecraft != null && !this.previewRegistered && this.image != null) {
            // The registered copy gets closed by the texture manager, so give
            // it its own image and keep the original for the send.
            NativeImage copy = new NativeImage(this.imageW, this.imageH, false);
            copy.copyFrom(this.image);
            this.minecraft.getTextureManager().register(PREVIEW, new DynamicTexture(() -> "Chaos ChatPlus", copy));
            this.previewRegistered = true;
        }
        int bw = 80;
        int y = this.height - 30;
        // Send sits left of center and cancel right of it, with an 8 px gap between them.
        this.addRenderableWidget(new FlatButton(this.width / 2 - bw - 4, y, bw, 18, Lang.tr("shot.send"), true, b -> this.send()));
        this.addRenderableWidget(new FlatButton(this.width / 2 + 4, y, bw, 18, Lang.tr("button.cancel"), false, b -> this.onClose()));
    }

    /** Same as pressing the send button. */
    public void sendForTest() {
        this.send();
    }

    private void send() {
        // Makes a second press do nothing, and also a press after removed has freed the image.
        if (this.sent || this.image == null) {
            return;
        }
        this.sent = true;
        NativeImage img = this.image;
        // Clearing the field before onClose matters because onClose leads to removed, which would
        // otherwise close the image just handed to ShotCapture.
        this.image = null;
        ShotCapture.send(img);
        this.onClose();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        super.extractRenderState(g, mouseX, mouseY, partial);
        int maxW = this.width - 40;
        int maxH = this.height - 70;
        // Fits the image inside the margins, keeping its aspect ratio. E.g. a 480×270 screen and a
        // 1920×1080 image give maxW 440 and maxH 200, so s = min(0.229, 0.185) = 0.185, drawn as
        // 355×200. Small images can be scaled up, since s has no cap.
        double s = Math.min(maxW / (double) this.imageW, maxH / (double) this.imageH);
        int w = (int) (this.imageW * s);
        int h = (int) (this.imageH * s);
        int x = (this.width - w) / 2;
        int y = 24;
        Ui.round(g, x - 3, y - 3, x + w + 3, y + h + 3, 4, 0xF0181A20);
        // The UV range 0..1 samples the whole preview texture.
        Ui.blit(g, PREVIEW, x, y, w, h, 0, 0, 1, 1, 1, 1);
        g.centeredText(this.font, this.title, this.width / 2, 8, 0xFFE6E8EE);
        g.centeredText(this.font, Lang.tr("shot.send_note"), this.width / 2, this.height - 42, 0xFF8A8F98);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        g.fill(0, 0, this.width, this.height, 0xCC0B0C10);
    }

    @Override
    public void removed() {
        if (this.minecraft != null) {
            // The preview texture is released whether or not the shot was sent.
            this.minecraft.getTextureManager().release(PREVIEW);
        }
        // Only an image still held and never sent is closed here.
        if (this.image != null && !this.sent) {
            this.image.close();
            this.image = null;
        }
    }

    @Override
    public void onClose() {
        if (this.minecraft != null) {
            // Closes to no screen rather than going back to an earlier one.
            this.minecraft.gui.setScreen(null);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
