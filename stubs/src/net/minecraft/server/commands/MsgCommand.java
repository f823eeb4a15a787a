// Stand-in for the game's /msg (/tell, /w): a private message to online players, decorated by the
// server's chat decorator as the game's message argument is.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Util;

public class MsgCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        for (String name : List.of("msg", "tell", "w")) {
            dispatcher.register(Commands.literal(name)
                    .then(Commands.argument("targets", StringArgumentType.word())
                            .then(Commands.argument("message", StringArgumentType.greedyString()).executes(ctx -> {
                                CommandSourceStack source = ctx.getSource();
                                // This stub takes a single player name as one word, unlike the
                                // game, whose targets argument is an entity selector that can
                                // match several players.
                                ServerPlayer target = source.getServer().getPlayerList()
                                        .getPlayerByName(StringArgumentType.getString(ctx, "targets"));
                                if (target == null) throw new CommandSyntaxException("No player was found");
                                String text = StringArgumentType.getString(ctx, "message");
                                Component content = source.getServer().getChatDecorator()
                                        .decorate(source.getPlayer(), Component.literal(text));
                                PlayerChatMessage message = PlayerChatMessage.unsigned(
                                        source.getPlayer() != null ? source.getPlayer().getUUID() : Util.NIL_UUID, text);
                                sendMessage(source, List.of(target), content == null ? message : message.withUnsignedContent(content));
                                return 1;
                            }))));
        }
    }

    private static void sendMessage(CommandSourceStack source, Collection<ServerPlayer> targets, PlayerChatMessage message) {
        ChatType.Bound incoming = ChatType.bind(ChatType.MSG_COMMAND_INCOMING, source);
        for (ServerPlayer target : targets) {
            ChatType.Bound outgoing = ChatType.bind(ChatType.MSG_COMMAND_OUTGOING, source).withTargetName(target.getDisplayName());
            source.sendChatMessage(message, outgoing);
            target.connection.sendPlayerChatMessage(message, incoming);
        }
    }
}
