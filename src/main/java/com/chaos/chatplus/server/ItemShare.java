package com.chaos.chatplus.server;

import com.chaos.chatplus.Lang;
import com.chaos.chatplus.config.ChatConfig;
import com.chaos.chatplus.gif.GifServer;
import com.chaos.chatplus.perm.Perms;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;

/** The item-share button: the server puts a copy of the item in the chat line. */
public final class ItemShare {

    /** Slots covered by the share buttons (36 grid + head, body, legs, boots, offhand). */
    public static final int SLOTS = 41;

    private static final Map<UUID, Long> LAST_USE = new ConcurrentHashMap<>();

    private ItemShare() {
    }

    /** The item's name plus the view link: how the share appears in chat. */
    public static MutableComponent component(ItemStack stack) {
        // Coloured by rarity. Custom-named stacks are italicised below.
        MutableComponent name = stack.getHoverName().copy().withStyle(stack.getRarity().color());
        if (stack.has(DataComponents.CUSTOM_NAME)) {
            name.withStyle(ChatFormatting.ITALIC);
        }
        MutableComponent out = Component.empty().append(name);
        // The count suffix appears only for stacks of more than one.
        if (stack.getCount() > 1) {
            out.append(Component.literal(" ×" + stack.getCount()).withStyle(ChatFormatting.GRAY));
        }
        return out.append(" ").append(viewLink(stack));
    }

    /** The command the view link runs. */
    public static final String VIEW_COMMAND = "/chatplus item view";

    /** Light blue for the view link. */
    public static final int VIEW_COLOR = 0x55AAFF;

    /** The view link: shows the item on hover and runs the view command on click. */
    public static MutableComponent viewLink(ItemStack stack) {
        // fromNonEmptyStack expects a non-empty stack. shareSlot checks isEmpty before it gets
        // here.
        return Lang.tr("item.view").withStyle(s -> s.withColor(VIEW_COLOR)
                .withHoverEvent(new HoverEvent.ShowItem(ItemStackTemplate.fromNonEmptyStack(stack)))
                .withClickEvent(new ClickEvent.RunCommand(VIEW_COMMAND)));
    }

    public static boolean ready(ServerPlayer player) {
        // A cooldown of 0 is always ready, because elapsed time is never below 0.
        long cooldown = ChatConfig.get().items.cooldownSeconds * 1000L;
        Long last = LAST_USE.get(player.getUUID());
        // Gamemasters skip the cooldown.
        return last == null || player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)
                || System.currentTimeMillis() - last >= cooldown;
    }

    private static long secondsLeft(ServerPlayer player) {
        long cooldown = ChatConfig.get().items.cooldownSeconds * 1000L;
        Long last = LAST_USE.get(player.getUUID());
        // Clamped to at least 1, so a cooldown about to expire never reads as 0 seconds. Example:
        // 5000 ms with 4500 elapsed gives (500 + 999) / 1000 = 1.
        return last == null ? 0
                : Math.max(1, (cooldown - (System.currentTimeMillis() - last) + 999L) / 1000L);
    }

    public static void markUsed(ServerPlayer player) {
        LAST_USE.put(player.getUUID(), System.currentTimeMillis());
    }

    public static void forget(ServerPlayer player) {
        LAST_USE.remove(player.getUUID());
    }

    /** Shares a copy of the stack in a slot with everyone, or with one player by name. */
    public static void shareSlot(ServerPlayer player, int slot, String targetName) {
        if (!Perms.canItems(player)) {
            player.sendSystemMessage(Lang.tr("item.no_permission").withStyle(ChatFormatting.RED));
            return;
        }
        // Out-of-range slots are ignored without a message.
        if (slot < 0 || slot >= SLOTS) {
            return;
        }
        if (!ready(player)) {
            player.sendSystemMessage(Lang.tr("cooldown", secondsLeft(player)).withStyle(ChatFormatting.RED));
            return;
        }
        // A copy, so later changes to the inventory slot do not alter the shared item.
        ItemStack stack = player.getInventory().getItem(slot).copy();
        if (stack.isEmpty()) {
            return; // The slot emptied in flight; not an error worth a message.
        }

        // An empty target name shares with everyone.
        ServerPlayer target = null;
        if (!targetName.isEmpty()) {
            target = player.level().getServer().getPlayerList().getPlayerByName(targetName);
            if (target == null) {
                player.sendSystemMessage(Lang.tr("dm.offline", targetName).withStyle(ChatFormatting.RED));
                return;
            }
        }
        // The cooldown is stamped only after every check has passed. Failed attempts cost nothing,
        // unlike emoji uploads.
        markUsed(player);

        MutableComponent item = component(stack);
        if (target != null) {
            // One message for the sender, one for the recipient.
            ServerPlayer to = target;
            player.sendSystemMessage(Component.literal("✉ ")
                    .append(Lang.tr("dm.item_out", to.getDisplayName(), item))
                    .withStyle(s -> s.withColor(GifServer.PRIVATE_COLOR)));
            // Sharing with yourself produces only the outgoing message and no ping.
            if (to != player) {
                to.sendSystemMessage(Component.literal("✉ ")
                        .append(Lang.tr("dm.item_in", player.getDisplayName(), item))
                        .withStyle(s -> s.withColor(GifServer.PRIVATE_COLOR)
                                .withInsertion("/msg " + player.getGameProfile().name() + " ")));
                Mentions.ping(to, player); // A share is an addressed message: it pings.
            }
            return;
        }
        // The console copy gets "" in place of the icon.
        player.level().getServer().sendSystemMessage(
                Lang.tr("item.shared", player.getDisplayName(), "", item));
        // Sent per viewer instead of as one broadcast, because the icon depends on whether each
        // viewer is modded.
        for (ServerPlayer viewer : player.level().getServer().getPlayerList().getPlayers()) {
            viewer.sendSystemMessage(Lang.tr("item.shared", player.getDisplayName(),
                    ChatTransform.icon(viewer, "espada"), item));
        }
    }
}
