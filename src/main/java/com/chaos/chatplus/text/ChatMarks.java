/*
 * Builds the chat components for emoji badges and @-mention tokens, then recognises them again
 * when reading messages. The emoji and mention builders stamp a font, an insertion and a hover on
 * a literal. isEmoji and mentionToken later detect those same marks on leaves. rebuild and any
 * walk a component tree in the same order: the node itself, then Component arguments of
 * translatable contents, then siblings.
 */
package com.chaos.chatplus.text;

import com.chaos.chatplus.ChaosChatPlus;
import com.chaos.chatplus.Lang;
import com.chaos.chatplus.emoji.Emoji;

import java.util.Locale;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * 聊天里所有特殊标记的共通定义。emoji 是 emoji 字体的文本徽章；玩家点名是消息里可插入的 {@code @} token。
 * {@link #rebuild} / {@link #any} 是它们共有的 Component 结构遍历。
 */
public final class ChatMarks {
    /** 自制 emoji 字体；{@link Emoji} 的字形位于此字体。 */
    public static final Identifier EMOJI_FONT = ChaosChatPlus.id("emoji");

    /** 自己被点名的高亮色。 */
    public static final int SELF_MENTION_COLOR = 0xFFD54A;

    private ChatMarks() {
    }

    /** 把条目渲染成 emoji 字体的文本徽章，hover 显示代码并可插入。 */
    public static MutableComponent emoji(Emoji emoji) {
        // The insertion and hover both carry the emoji code, so the badge shows its glyph but
        // inserts and displays its textual code.
        return Component.literal(emoji.glyph()).withStyle(Style.EMPTY
            .withFont(new FontDescription.Resource(EMOJI_FONT))
            .withColor(0xFFFFFF)
            .withInsertion(emoji.code())
            .withHoverEvent(new HoverEvent.ShowText(Component.literal(emoji.code()))));
    }

    /** emoji 字体的图标，仅文本着色。 */
    public static MutableComponent icon(Emoji emoji) {
        return Component.literal(emoji.glyph()).withStyle(Style.EMPTY
            .withFont(new FontDescription.Resource(EMOJI_FONT))
            .withColor(0xFFFFFF));
    }

    /** 是否为 emoji 字体文本。 */
    public static boolean isEmoji(Style style) {
        // Builds a fresh font description for EMOJI_FONT and relies on value equality with the
        // style's font, so any style using that font counts.
        return new FontDescription.Resource(EMOJI_FONT).equals(style.getFont());
    }

    /** 点名 token 组件：着色 + 点击插入 token + hover 说明；与 {@link #mentionToken} 成对持有格式约定。 */
    public static MutableComponent mention(String token, int color) {
        return Component.literal(token).withStyle(Style.EMPTY
            .withColor(color)
            .withInsertion(token)
            .withHoverEvent(new HoverEvent.ShowText(Lang.tr("mention.hover", token))));
    }

    /** 点名 token 叶子：字面文本 {@code @x}、{@code insertion == text} 且非 emoji 徽章；是则返回小写 token。 */
    @Nullable
    public static String mentionToken(Component leaf) {
        String insertion = leaf.getStyle().getInsertion();
        // Emoji badges also carry an insertion, so the font check keeps a badge whose code begins
        // with "@" from being read as a mention.
        if (insertion == null || !insertion.startsWith("@") || isEmoji(leaf.getStyle())) {
            return null;
        }
        String text = literal(leaf);
        // Example: literal "@Alex" with insertion "@Alex" yields "@alex". A non-literal leaf makes
        // text null, so the result is null.
        return insertion.equals(text) ? insertion.toLowerCase(Locale.ROOT) : null;
    }

    /** 取字面文本；非字面叶子返回 null。 */
    @Nullable
    public static String literal(Component c) {
        return c.getContents() instanceof PlainTextContents.LiteralContents lit ? lit.text() : null;
    }

    // --- Component 结构遍历 ---

    /**
     * 重建整棵 Component 树：先递归重建 {@link TranslatableContents} 的 args，
     * 把当前节点交给 {@code map} 改写，再追加递归重建的 sibling。
     */
    public static Component rebuild(Component c, UnaryOperator<Component> map) {
        ComponentContents contents = c.getContents();
        if (contents instanceof TranslatableContents t && t.getArgs().length > 0) {
            // The args array is cloned so rewriting arguments never changes the source component's
            // translatable contents.
            Object[] args = t.getArgs().clone();
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof Component arg) {
                    args[i] = rebuild(arg, map);
                }
            }
            contents = new TranslatableContents(t.getKey(), t.getFallback(), args);
        }

        // self has the contents and style but no siblings, so map sees one node at a time.
        MutableComponent self = MutableComponent.create(contents).setStyle(c.getStyle());
        Component mapped = map.apply(self);
        // A distinct MutableComponent from map is copied before siblings are appended. If map
        // returns self or a non-mutable component, self is used.
        MutableComponent out = mapped instanceof MutableComponent m && mapped != self ? m.copy() : self;
        // Siblings are rebuilt separately and appended after mapping, so map never sees them as
        // part of the node it rewrites.
        for (Component sibling : c.getSiblings()) {
            out.append(rebuild(sibling, map));
        }
        return out;
    }

    /** 整棵树（含 translatable args 与 sibling）里是否存在满足谓词的节点——与 {@link #rebuild} 走同一条遍历。 */
    public static boolean any(Component c, Predicate<Component> test) {
        // The node is tested before its arguments and siblings, and the search stops at the first
        // match.
        if (test.test(c)) {
            return true;
        }
        if (c.getContents() instanceof TranslatableContents t) {
            for (Object arg : t.getArgs()) {
                if (arg instanceof Component ac && any(ac, test)) {
                    return true;
                }
            }
        }
        for (Component sibling : c.getSiblings()) {
            if (any(sibling, test)) {
                return true;
            }
        }
        return false;
    }
}
