package com.chaos.chatplus.mixin.client;

import com.chaos.chatplus.client.ChatClicks;
import com.chaos.chatplus.client.ClientState;
import com.chaos.chatplus.client.EmojiInput;
import com.chaos.chatplus.client.SelfTest;
import com.chaos.chatplus.client.screen.GifViewerScreen;
import com.chaos.chatplus.client.ui.ChatBar;
import com.chaos.chatplus.client.ui.ModernChat;
import com.chaos.chatplus.gif.GifInfo;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Extends a {@link ModernChat}-active {@link ChatScreen} with an input bar
 * ({@link ChatBar}) that draws the input backdrop, handles its own keys,
 * clicks, scrolling and pickers, and renders overlays. Hover events render
 * as tooltips, component clicks route to {@link ChatClicks}. With modern chat
 * off the bar doesn't exist and behavior is untouched.
 */
@Mixin(ChatScreen.class)
abstract class ChatScreenMixin extends Screen implements SelfTest.BarAccess {
    /**
     * The vanilla input box; it is handed to the bar on init.
     */
    @Shadow protected EditBox input;

    /**
     * Shadow stub; Mixin binds it to the real method, so this body never runs.
     */
    @Shadow
    private boolean handleComponentClicked(Style style, boolean insert) {
        throw new AssertionError();
    }

    /**
     * Required only because the mixin extends Screen; it is never called.
     */
    protected ChatScreenMixin(Component title) {
        super(title);
    }

    @Unique private ChatBar chaoschatplus$bar;
    /**
     * Pointer position saved at the start of the frame, because the fill wrapper below does not
     * receive it.
     */
    @Unique private int chaoschatplus$mx, chaoschatplus$my;

    /** Live bar state for {@link SelfTest}. */
    @Override
    public ChatBar chaoschatplus$bar() {
        return chaoschatplus$bar;
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void chaoschatplus$init(CallbackInfo ci) {
        // The bar is rebuilt on each init, so a change to ModernChat.enabled() takes effect the
        // next time the screen initializes. A null bar means vanilla behavior.
        chaoschatplus$bar = ModernChat.enabled() ? new ChatBar((ChatScreen) (Object) this, input) : null;
        // A fresh bar starts without state, so feed it the current input once.
        if (chaoschatplus$bar != null) chaoschatplus$bar.onEdited();
    }

    /** Refresh the bar after every vanilla edit. */
    @Inject(method = "onEdited", at = @At("TAIL"))
    private void chaoschatplus$edited(String livePreview, CallbackInfo ci) {
        if (chaoschatplus$bar != null) chaoschatplus$bar.onEdited();
    }

    /** Capture the pointer for the bar backdrop drawn later in the frame. */
    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void chaoschatplus$mouse(GuiGraphicsExtractor g, int mx, int my, float partial, CallbackInfo ci) {
        chaoschatplus$mx = mx;
        chaoschatplus$my = my;
    }

    /** Replaces vanilla's flat input backdrop with the bar while it exists. */
    @WrapOperation(
            method = "extractRenderState",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;fill(IIIII)V")
    )
    private void chaoschatplus$bar(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int color, Operation<Void> original) {
        // Every matching fill call in extractRenderState is routed here. With a bar, the bar draws
        // in place of the fill.
        if (chaoschatplus$bar != null) {
            chaoschatplus$bar.renderBar(g, chaoschatplus$mx, chaoschatplus$my);
        } else {
            original.call(g, x0, y0, x1, y1, color);
        }
    }

    /** Tooltips and bar overlays, all above vanilla's output. */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void chaoschatplus$overlays(GuiGraphicsExtractor g, int mx, int my, float partial, CallbackInfo ci) {
        // Nothing below runs without a bar, so vanilla's own hover handling stays in charge.
        if (chaoschatplus$bar != null) {
            // Where the bar owns the pointer, chat hover events must not layer a tooltip on top.
            if (!chaoschatplus$bar.blocksMouse(mx, my)) {
                Style s = ModernChat.styleAt(mx, my);
                // renderHover returning true means it drew the tooltip. Otherwise item and text
                // hover events fall back to vanilla-style tooltips. s is null when no styled text
                // is under the pointer.
                if (!ChatClicks.renderHover(g, s, mx, my) && s != null) {
                    if (s.getHoverEvent() instanceof HoverEvent.ShowItem hi) {
                        g.setTooltipForNextFrame(font, hi.item().create(), mx, my);
                    } else if (s.getHoverEvent() instanceof HoverEvent.ShowText ht) {
                        g.setTooltipForNextFrame(font, ht.value(), mx, my);
                    }
                }
            }
            // Overlays draw even when the bar blocks the pointer, since they belong to the bar
            // itself.
            chaoschatplus$bar.renderOverlays(g, mx, my);
        }
    }

    /** Key handling by the bar; swallowed only when consumed. */
    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true)
    private void chaoschatplus$keys(KeyEvent event, CallbackInfoReturnable<Boolean> cir) {
        // Keys the bar does not consume continue to vanilla.
        if (chaoschatplus$bar != null && chaoschatplus$bar.keyPressed(event.key())) {
            cir.setReturnValue(true);
        }
    }

    /**
     * Bar clicks come first. With modern chat, right-clicking a GIF opens the
     * viewer; otherwise a chat component click goes to {@link ChatClicks}
     * (unless shift is held) and then to vanilla's component handling.
     */
    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void chaoschatplus$click(MouseButtonEvent click, boolean doubleClick, CallbackInfoReturnable<Boolean> cir) {
        double mx = click.x(), my = click.y();
        if (chaoschatplus$bar != null && chaoschatplus$bar.mouseClicked(mx, my, click.button())) {
            cir.setReturnValue(true);
        } else if (ModernChat.enabled() && click.button() == 1) {
            GifInfo gif = ModernChat.gifAt(mx, my);
            if (gif != null) {
                Minecraft.getInstance().gui.setScreen(
                        new GifViewerScreen(gif, (ChatScreen) (Object) this));
                cir.setReturnValue(true);
                // Returns so the styled-click handling below cannot also act on the same click.
                return;
            }
            Style style = ModernChat.styleAt(mx, my);
            // Shift skips ChatClicks, so the click goes to vanilla handling as an insertion.
            if (style != null && !click.hasShiftDown() && ChatClicks.handle(style, (ChatScreen) (Object) this)) {
                cir.setReturnValue(true);
            } else if (style != null && handleComponentClicked(style, click.hasShiftDown())) {
                cir.setReturnValue(true);
            }
        }
    }

    /** Bar scrolling; everything else stays vanilla. */
    @Inject(method = "mouseScrolled", at = @At("HEAD"), cancellable = true)
    private void chaoschatplus$scroll(double mx, double my, double scrollX, double scrollY, CallbackInfoReturnable<Boolean> cir) {
        if (chaoschatplus$bar != null && chaoschatplus$bar.mouseScrolled(mx, my, scrollY)) {
            cir.setReturnValue(true);
        }
    }

    /**
     * Translate :codes in the submitted message, and prepend the /msg prefix
     * while quick-DM mode targets a player (plain text goes out as a whisper;
     * anything typed as a slash command passes through untouched).
     */
    @ModifyVariable(method = "handleChatInput", at = @At("HEAD"), argsOnly = true)
    private String chaoschatplus$codes(String message) {
        // Codes are translated first, so the blank and slash checks see the final text.
        String out = EmojiInput.toCodes(message);
        String dm = ClientState.dmTarget();
        // Example: with target "Player1", "hi" becomes "/msg Player1 hi". Blank text and anything
        // starting with "/" are left as typed.
        if (dm != null && !out.isBlank() && !out.startsWith("/")) out = "/msg " + dm + " " + out;
        return out;
    }

    /** Custom component-click actions, except for insertion clicks. */
    @Inject(method = "handleComponentClicked", at = @At("HEAD"), cancellable = true)
    private void chaoschatplus$specialClick(Style style, boolean insert, CallbackInfoReturnable<Boolean> cir) {
        // Insertion clicks (shift) always go to vanilla.
        if (!insert && ChatClicks.handle(style, (ChatScreen) (Object) this)) cir.setReturnValue(true);
    }

    /**
     * Typed chars go to the bar's picker first. Codepoints past the BMP must
     * not be cast to char, so they skip the picker.
     */
    @Override
    public boolean charTyped(CharacterEvent event) {
        if (chaoschatplus$bar != null) {
            // Codepoints above 0xFFFF would be truncated by the char cast, so they bypass the
            // picker.
            if (event.codepoint() <= Character.MAX_VALUE
                    && chaoschatplus$bar.charTypedPicker((char) event.codepoint())) {
                return true;
            }
            // The bar is notified even when the picker ignored the char, and the char still
            // reaches vanilla below.
            chaoschatplus$bar.charTyped();
        }
        return super.charTyped(event);
    }

    /** File drop with the chat open, handed to {@link ChatClicks}. */
    public void onFilesDrop(List<Path> paths) {
        // Every dropped path is passed on with this screen as context.
        ChatClicks.filesDropped(paths, (ChatScreen) (Object) this);
    }
}
