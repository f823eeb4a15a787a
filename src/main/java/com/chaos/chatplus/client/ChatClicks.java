/*
 * Handles mouse interaction with chat components and files dropped on the chat screen. Commands
 * embedded in click events act as markers. shotId pulls the capture id out of a view command,
 * handle opens the matching screen locally instead of running the command, and renderHover draws a
 * thumbnail from ShotCache for the same marker. Every path does nothing when the mod is inactive,
 * and the shot view, review and hover paths also need the server to run the mod.
 */
package com.chaos.chatplus.client;

import com.chaos.chatplus.Lang;
import com.chaos.chatplus.client.screen.EmojiUploadScreen;
import com.chaos.chatplus.client.screen.ItemPreviewScreen;
import com.chaos.chatplus.client.screen.ShotViewerScreen;
import com.chaos.chatplus.client.ui.Ui;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * Interacciones sobre los mensajes del chat: la vista de capturas al clic, la
 * miniatura al pasar el ratón, los clics locales (sendshot), la previsualización
 * de ítems y los archivos soltados.
 */
public final class ChatClicks {

    /**
     * Thumbnail width in GUI pixels; renderHover derives the height from the shot's aspect ratio.
     */
    private static final int THUMB_W = 160;

    private ChatClicks() {
    }

    /** Id de captura de un componente con click de previsualización, o null. */
    @Nullable
    private static String shotId(@Nullable Style style) {
        if (style == null || style.getClickEvent() == null) {
            return null;
        }
        ClickEvent click = style.getClickEvent();
        if (click instanceof ClickEvent.RunCommand rc
                && rc.command().startsWith("/chatplus shot view ")) {
            // For "/chatplus shot view abc " this returns "abc"; strip drops the surrounding
            // whitespace.
            return rc.command().substring("/chatplus shot view ".length()).strip();
        }
        return null;
    }

    /** Clic sobre el chat. Devuelve true si se consumió el click. */
    public static boolean handle(Style style, ChatScreen screen) {
        // Returning false lets the caller fall back to its default click handling.
        if (!ChaosChatPlusClient.ACTIVE) return false;
        Minecraft mc = Minecraft.getInstance();
        String id = shotId(style);
        // The view id is used only when the server runs the mod; otherwise the click falls through
        // to the checks below and is not consumed here.
        if (id != null && ClientState.serverMod()) {
            mc.gui.setScreen(new ShotViewerScreen(id, screen, false));
            return true;
        }
        ClickEvent click = style.getClickEvent();
        if (click instanceof ClickEvent.RunCommand rc && ClientState.serverMod()
                && rc.command().startsWith("/chatplus shot review ")) {
            String reviewId = rc.command().substring("/chatplus shot review ".length()).strip();
            // The third constructor argument is true here for review mode and false above for a
            // plain view.
            mc.gui.setScreen(new ShotViewerScreen(reviewId, screen, true));
            return true;
        }
        // This local command has no serverMod check. The text after the prefix goes to
        // ShotCapture.openFile unstripped.
        if (click instanceof ClickEvent.RunCommand rc
                && rc.command().startsWith("/chatplus-local sendshot ")) {
            ShotCapture.openFile(rc.command().substring("/chatplus-local sendshot ".length()));
            return true;
        }
        // Ítems con hover nativo: se previsualizan si no tienen click propio o si
        // su click es /chatplus item view.
        HoverEvent hover = style.getHoverEvent();
        boolean viewLink = click instanceof ClickEvent.RunCommand rc
                && rc.command().equals("/chatplus item view");
        // An item whose click is some other event keeps that click. Only a missing click or the
        // exact view command opens the preview. An empty stack created from the template falls
        // through and returns false.
        if ((click == null || viewLink) && hover instanceof HoverEvent.ShowItem item) {
            ItemStackTemplate info = item.item();
            if (info != null) {
                ItemStack stack = info.create();
                if (!stack.isEmpty()) {
                    mc.gui.setScreen(new ItemPreviewScreen(stack, screen));
                    return true;
                }
            }
        }
        return false;
    }

    /** Hover sobre un mensaje con captura: muestra la miniatura (borrosa según config). */
    public static boolean renderHover(GuiGraphicsExtractor g, @Nullable Style style, int mouseX, int mouseY) {
        String id = shotId(style);
        if (id == null || !ChaosChatPlusClient.ACTIVE || !ClientState.serverMod()) return false;
        Minecraft mc = Minecraft.getInstance();
        ShotCache.Shot shot = ShotCache.get(id);
        int w = THUMB_W;
        // For a 1920x1080 shot, h = 1080 * 160 / 1920 = 90. Math.max(1, width) avoids dividing by
        // zero, and the floor of 8 keeps very wide shots visible. The height is 24 while the shot
        // is not cached yet.
        int h = shot == null ? 24 : Math.max(8, shot.height() * w / Math.max(1, shot.width()));
        // Puts the box 10 px right of the cursor, clamped to stay 6 px inside the right edge, and
        // above the cursor but never higher than y = 4.
        int x = Math.min(mouseX + 10, g.guiWidth() - w - 6);
        int y = Math.max(4, mouseY - h - 14);
        g.pose().pushMatrix();
        g.nextStratum();
        g.pose().translate(0, 0);
        // The frame extends 3 px around the image and 14 px below it, which leaves room for the
        // caption drawn at y + h + 3.
        Ui.roundBordered(g, x - 3, y - 3, x + w + 3, y + h + 14, 4, 0xF0181A20, 0xFF2A2D36);
        if (shot != null) {
            Ui.blit(g, ClientState.blurShots() ? shot.blurred() : shot.texture(),
                    x, y, w, h, 0, 0, 1, 1, 1, 1);
            g.text(mc.font, Lang.tr("shot.by", shot.owner()), x, y + h + 3, 0xFF8A8F98, false);
        } else {
            // ShotCache.gone separates an id the cache marks as gone from one that is still
            // loading.
            String key = ShotCache.gone(id) ? "shot.gone" : "shot.loading";
            g.text(mc.font, Lang.tr(key), x + 4, y + 8, 0xFF8A8F98, false);
        }
        g.pose().popMatrix();
        // True tells the caller that the hover was drawn.
        return true;
    }

    /** Archivos soltados sobre la ventana: un PNG abre la subida de emoji. */
    public static void filesDropped(List<Path> paths, ChatScreen screen) {
        if (!ChaosChatPlusClient.ACTIVE || paths.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        Path p = paths.get(0);
        // Only the first dropped path is considered. toLowerCase makes a ".PNG" name match too.
        String name = p.getFileName().toString().toLowerCase();
        if (!name.endsWith(".png") || !Files.isRegularFile(p)) {
            return;
        }
        // upload() also requires serverMod. Without it the player gets a red chat message, but
        // only while in a world, and no screen opens.
        if (!ClientState.upload()) {
            if (mc.player != null) {
                Minecraft.getInstance().gui.hud.getChat().addClientSystemMessage(
                        Lang.tr("emoji.no_permission").withStyle(ChatFormatting.RED));
            }
            return;
        }
        mc.gui.setScreen(new EmojiUploadScreen(p, screen));
    }
}
