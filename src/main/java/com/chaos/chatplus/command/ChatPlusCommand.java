/*
 * Registers the /chatplus and /emoji Brigadier command trees and implements their handlers. Every
 * handler reads its arguments from the command context, calls EmojiRegistry, GifRegistry, Shots or
 * ChatConfig, and reports back through Lang messages. Any handler that changes the active emoji or
 * GIF data calls ChatServer.resyncAll afterwards so connected players get the new state. Most
 * subcommands that change or inspect stored data are limited by a gamemaster permission check in
 * requires. The exceptions are /emoji and /emoji list, item view and shot view, which any source
 * may run.
 */
package com.chaos.chatplus.command;

import com.chaos.chatplus.Lang;
import com.chaos.chatplus.config.ChatConfig;
import com.chaos.chatplus.emoji.Emoji;
import com.chaos.chatplus.emoji.EmojiRegistry;
import com.chaos.chatplus.gif.GifRegistry;
import com.chaos.chatplus.server.ChatServer;
import com.chaos.chatplus.server.Shots;
import com.chaos.chatplus.text.ChatMarks;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

/** The /chatplus and /emoji command trees. */
public final class ChatPlusCommand {

    private ChatPlusCommand() {}

    /**
     * Suggests the names of emoji still awaiting approval, for approve and deny. The names are
     * read from EmojiRegistry.pending() each time suggestions are requested, so they stay current.
     */
    private static final SuggestionProvider<CommandSourceStack> PENDING =
            (ctx, b) -> SharedSuggestionProvider.suggest(
                    EmojiRegistry.pending().stream().map(p -> p.name), b);

    /**
     * Suggests stored shot ids for the gamemaster-only shot subcommands. Shot view takes any word
     * and gets no suggestions.
     */
    private static final SuggestionProvider<CommandSourceStack> SHOTS =
            (ctx, b) -> SharedSuggestionProvider.suggest(Shots.ids(), b);

    /**
     * EMOJIS and DISABLED are declared further down but are only read when this method runs. By
     * then static initialisation has finished, so both providers are already set.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("chatplus")
                .then(Commands.literal("item")
                        .then(Commands.literal("view").executes(ctx -> {
                            // Passing false keeps this hint private to the caller instead of
                            // echoing it to other operators.
                            ctx.getSource().sendSuccess(
                                    () -> Lang.tr("item.view_hint").withStyle(ChatFormatting.GRAY), false);
                            return 1;
                        })))
                .then(Commands.literal("restore").requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                        .executes(ctx -> {
                            // Both exports run before the registries are reloaded, and their
                            // returned counts are captured into the confirmation message. The
                            // reload and resync then push the resulting state to players.
                            int e = EmojiRegistry.export(true);
                            int g = GifRegistry.export(true);
                            EmojiRegistry.load();
                            GifRegistry.load();
                            // Resync comes after both loads, so clients never receive a
                            // half-reloaded set.
                            ChatServer.resyncAll(ctx.getSource().getServer());
                            ctx.getSource().sendSuccess(() -> Lang.tr("restored", e, g)
                                    .withStyle(ChatFormatting.GREEN), true);
                            return 1;
                        }))
                .then(Commands.literal("reload").requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                        .executes(ChatPlusCommand::reload))
                .then(Commands.literal("shot")
                        .then(Commands.literal("view")
                                .then(Commands.argument("id", StringArgumentType.word()).executes(ctx -> {
                                    // getPlayerOrException makes the command fail for non-player
                                    // sources such as the console. That is why shot view and shot
                                    // review need a player.
                                    Shots.view(ctx.getSource().getPlayerOrException(),
                                            StringArgumentType.getString(ctx, "id"));
                                    return 1;
                                })))
                        .then(Commands.literal("review").requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                                .then(Commands.argument("id", StringArgumentType.word()).suggests(SHOTS).executes(ctx -> {
                                    Shots.review(ctx.getSource().getPlayerOrException(),
                                            StringArgumentType.getString(ctx, "id"));
                                    return 1;
                                })))
                        .then(Commands.literal("delete").requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                                .then(Commands.argument("id", StringArgumentType.word()).suggests(SHOTS)
                                        .executes(ChatPlusCommand::deleteShot)))
                        .then(Commands.literal("list").requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                                .executes(ChatPlusCommand::listShots)))
        );
        // A bare /emoji behaves like /emoji list. Every other emoji subcommand needs the
        // gamemaster permission.
        dispatcher.register(Commands.literal("emoji")
                .executes(ChatPlusCommand::list)
                .then(Commands.literal("list").executes(ChatPlusCommand::list))
                .then(Commands.literal("pending").requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                        .executes(ChatPlusCommand::pending))
                .then(Commands.literal("approve").requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                        .then(Commands.argument("name", StringArgumentType.word()).suggests(PENDING)
                                .executes(ChatPlusCommand::approve)))
                .then(Commands.literal("deny").requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                        .then(Commands.argument("name", StringArgumentType.word()).suggests(PENDING)
                                .executes(ChatPlusCommand::deny)))
                .then(Commands.literal("remove").requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                        .then(Commands.argument("name", StringArgumentType.word()).suggests(EMOJIS)
                                .executes(ChatPlusCommand::remove)))
                .then(Commands.literal("enable").requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                        .then(Commands.argument("name", StringArgumentType.word()).suggests(DISABLED)
                                .executes(ChatPlusCommand::enable)))
                .then(Commands.literal("alias").requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                        .then(Commands.argument("name", StringArgumentType.word()).suggests(EMOJIS)
                                .then(Commands.argument("alias", StringArgumentType.word())
                                        .executes(ChatPlusCommand::alias))))
                .then(Commands.literal("ranks").requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                        .then(Commands.argument("name", StringArgumentType.word()).suggests(EMOJIS)
                                .executes(ctx -> ranks(ctx, ""))
                                .then(Commands.argument("ranks", StringArgumentType.greedyString())
                                        .executes(ctx -> ranks(ctx, StringArgumentType.getString(ctx, "ranks"))))))
        );
    }

    /**
     * A failed config load stops here with result 0. The emoji and GIF registries are not reloaded
     * and players are not resynced, so the previous state stays in effect.
     */
    private static int reload(CommandContext<CommandSourceStack> ctx) {
        if (!ChatConfig.load()) {
            ctx.getSource().sendFailure(Lang.tr("config.invalid"));
            return 0;
        }
        EmojiRegistry.load();
        GifRegistry.load();
        ChatServer.resyncAll(ctx.getSource().getServer());
        // The reported count is EmojiRegistry.all().size(), read after the reload, so it reflects
        // the newly loaded emoji.
        ctx.getSource().sendSuccess(() -> Lang.tr("reloaded", EmojiRegistry.all().size())
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * Returns 1 when Shots.delete reports success and 0 otherwise. The id is echoed in both
     * messages.
     */
    private static int deleteShot(CommandContext<CommandSourceStack> ctx) {
        String id = StringArgumentType.getString(ctx, "id");
        if (Shots.delete(ctx.getSource().getServer(), id)) {
            ctx.getSource().sendSuccess(() -> Lang.tr("shot.deleted", id).withStyle(ChatFormatting.GREEN), true);
            return 1;
        }
        ctx.getSource().sendFailure(Lang.tr("shot.not_found", id));
        return 0;
    }

    private static int listShots(CommandContext<CommandSourceStack> ctx) {
        // Sorts the shots newest first by comparing b to a on their created timestamps.
        List<Shots.Shot> shots = Shots.all().stream()
                .sorted((a, b) -> Long.compare(b.created(), a.created())).toList();
        // The header is sent even when there are no shots, in which case the command returns 0.
        ctx.getSource().sendSuccess(() -> Lang.tr("shot.list", shots.size()), false);
        for (Shots.Shot s : shots) {
            // Age in whole minutes, truncated by integer division. For example, a shot created
            // 150000 ms ago shows as 2 min.
            long min = (System.currentTimeMillis() - s.created()) / 60000L;
            // Clicking the id runs /chatplus shot view for that shot. The gray suffix shows the
            // owner, the age and the number of reporters.
            MutableComponent line = Component.literal(" " + s.id()).withStyle(st -> st.withColor(0x7AD7FF)
                    .withClickEvent(new ClickEvent.RunCommand("/chatplus shot view " + s.id())))
                    .append(Component.literal("  " + s.ownerName() + "  " + min + " min  "
                            + s.reporters().size() + " ⚑").withStyle(ChatFormatting.GRAY));
            ctx.getSource().sendSuccess(() -> line, false);
        }
        return shots.size();
    }

    /** Sets the rank whitelist of an emoji; a blank argument clears it. */
    private static int ranks(CommandContext<CommandSourceStack> ctx, String ranks) {
        // A blank argument becomes an empty list. Otherwise the text is lowercased and split on
        // runs of spaces and commas, so "Admin, VIP  mod" becomes [admin, vip, mod].
        List<String> list = ranks.isBlank() ? List.of()
                : Arrays.asList(ranks.toLowerCase(Locale.ROOT).split("[ ,]+"));
        return result(ctx, EmojiRegistry.setRanks(StringArgumentType.getString(ctx, "name"), list), "emoji.ranks_set");
    }

    /**
     * Suggests the names of all active emoji, used by remove, alias and ranks.
     */
    private static final SuggestionProvider<CommandSourceStack> EMOJIS =
            (ctx, b) -> SharedSuggestionProvider.suggest(EmojiRegistry.all().stream().map(Emoji::name), b);

    /**
     * Suggests names from EmojiRegistry.disabled(), used by enable.
     */
    private static final SuggestionProvider<CommandSourceStack> DISABLED =
            (ctx, b) -> SharedSuggestionProvider.suggest(EmojiRegistry.disabled(), b);

    /**
     * Both name and alias are single words, so an alias cannot contain spaces.
     */
    private static int alias(CommandContext<CommandSourceStack> ctx) {
        return result(ctx, EmojiRegistry.addAlias(
                StringArgumentType.getString(ctx, "name"), StringArgumentType.getString(ctx, "alias")),
                "emoji.alias_added");
    }

    private static int enable(CommandContext<CommandSourceStack> ctx) {
        return result(ctx, EmojiRegistry.enable(StringArgumentType.getString(ctx, "name")), "emoji.enabled");
    }

    /**
     * Shared outcome handler for registry edits. On OK it resyncs all players, then reports
     * success under okKey and returns 1. Any other result returns 0.
     */
    private static int result(CommandContext<CommandSourceStack> ctx, EmojiRegistry.Result result, String okKey) {
        if (result == EmojiRegistry.Result.OK) {
            ChatServer.resyncAll(ctx.getSource().getServer());
            ctx.getSource().sendSuccess(() -> Lang.tr(okKey).withStyle(ChatFormatting.GREEN), true);
            return 1;
        }
        // The failure key is emoji.error. followed by the lowercased enum constant name, so each
        // Result constant maps to its own translation key. MAX_UPLOAD_SIZE is always passed as the
        // format argument.
        ctx.getSource().sendFailure(Lang.tr("emoji.error." + result.name().toLowerCase(Locale.ROOT),
                EmojiRegistry.MAX_UPLOAD_SIZE));
        return 0;
    }

    /** Lists active emoji with clickable codes. */
    private static int list(CommandContext<CommandSourceStack> ctx) {
        // getPlayer() gives null for non-player sources such as the console, and those then get
        // plain text codes.
        ServerPlayer player = ctx.getSource().getPlayer();
        // Glyphs are rendered only for a player that ChatServer reports as modded.
        boolean glyphs = player != null && ChatServer.isModded(player);

        MutableComponent out = Lang.tr("emoji.list", EmojiRegistry.all().size())
                .withStyle(ChatFormatting.GOLD).append("\n");
        boolean first = true;
        for (Emoji e : EmojiRegistry.all()) {
            // Puts a single space between entries but not before the first one.
            if (!first) out.append(" ");
            first = false;
            // The hover shows the code and, when the emoji has aliases, a second line listing them
            // comma-separated.
            Component hover = Component.literal(e.code() + (e.aliases().isEmpty()
                    ? "" : "\n" + String.join(", ", e.aliases())));
            // Because glyphs is true only for a non-null modded player, the rest of this condition
            // always holds when glyphs does. The result is a ChatMarks glyph for modded players
            // and a gray code otherwise.
            Component item = glyphs && (e.builtin() || player == null || ChatServer.isModded(player))
                    ? ChatMarks.emoji(e) : Component.literal(e.code()).withStyle(ChatFormatting.GRAY);
            // Wrapping the item in an empty component lets hover and click styles apply to either
            // form. Clicking puts the code into the chat box without sending it.
            out.append(Component.empty().append(item).withStyle(s -> s
                    .withHoverEvent(new HoverEvent.ShowText(hover))
                    .withClickEvent(new ClickEvent.SuggestCommand(e.code()))));
        }
        // Returns 1 no matter how many emoji are listed.
        ctx.getSource().sendSuccess(() -> out, false);
        return 1;
    }

    private static int pending(CommandContext<CommandSourceStack> ctx) {
        // The pending list is read once, so the header count and the rows below it come from the
        // same snapshot.
        List<EmojiRegistry.Pending> list = EmojiRegistry.pending();
        ctx.getSource().sendSuccess(() -> Lang.tr("emoji.pending_list", list.size())
                .withStyle(ChatFormatting.GOLD), false);
        for (EmojiRegistry.Pending p : list) {
            // Each row shows the name in colons and the uploader, then buttons that run the
            // approve or deny command for that name. Those commands need the same permission as
            // this one.
            MutableComponent line = Component.literal(" :" + p.name + ": ").withStyle(ChatFormatting.WHITE)
                    .append(Component.literal("(" + p.uploader + ") ").withStyle(ChatFormatting.GRAY))
                    .append(Lang.tr("emoji.approve_button").withStyle(s -> s.withColor(ChatFormatting.GREEN)
                            .withClickEvent(new ClickEvent.RunCommand("/emoji approve " + p.name))))
                    .append(" ")
                    .append(Lang.tr("emoji.deny_button").withStyle(s -> s.withColor(ChatFormatting.RED)
                            .withClickEvent(new ClickEvent.RunCommand("/emoji deny " + p.name))));
            ctx.getSource().sendSuccess(() -> line, false);
        }
        // Returns the number of pending entries, which is 0 when none are waiting.
        return list.size();
    }

    private static int approve(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "name");
        // A null return means no pending entry had this name. In that case nothing is resynced and
        // the not_found error is shown.
        EmojiRegistry.Pending p = EmojiRegistry.approve(name);
        if (p == null) {
            ctx.getSource().sendFailure(Lang.tr("emoji.error.not_found"));
            return 0;
        }
        // Resync happens only after a successful approval so players receive the newly active
        // emoji.
        ChatServer.resyncAll(ctx.getSource().getServer());
        ctx.getSource().sendSuccess(() -> Lang.tr("emoji.approved", ":" + p.name + ":", p.uploader)
                .withStyle(ChatFormatting.GREEN), true);
        // getPlayerByName returns null when the uploader is offline, so the personal notice
        // reaches the uploader only if they are online at that moment.
        ServerPlayer uploader = ctx.getSource().getServer().getPlayerList().getPlayerByName(p.uploader);
        if (uploader != null) {
            uploader.sendSystemMessage(Lang.tr("emoji.your_approved", ":" + p.name + ":")
                    .withStyle(ChatFormatting.GREEN));
        }
        return 1;
    }

    private static int deny(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "name");
        // Unlike approve, the deny path does not call resyncAll.
        EmojiRegistry.Pending p = EmojiRegistry.deny(name);
        if (p == null) {
            ctx.getSource().sendFailure(Lang.tr("emoji.error.not_found"));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Lang.tr("emoji.denied", ":" + p.name + ":")
                .withStyle(ChatFormatting.YELLOW), true);
        // As with approval, the uploader is told only if they are currently online.
        ServerPlayer uploader = ctx.getSource().getServer().getPlayerList().getPlayerByName(p.uploader);
        if (uploader != null) {
            uploader.sendSystemMessage(Lang.tr("emoji.your_denied", ":" + p.name + ":")
                    .withStyle(ChatFormatting.YELLOW));
        }
        return 1;
    }

    private static int remove(CommandContext<CommandSourceStack> ctx) {
        // Removal goes through result(), so a successful removal also resyncs all players.
        return result(ctx, EmojiRegistry.remove(StringArgumentType.getString(ctx, "name")), "emoji.removed");
    }
}
