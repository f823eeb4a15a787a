package com.chaos.chatplus.server;

import com.chaos.chatplus.Lang;
import com.chaos.chatplus.config.ChatConfig;
import com.chaos.chatplus.emoji.Emoji;
import com.chaos.chatplus.emoji.EmojiRegistry;
import com.chaos.chatplus.text.ChatMarks;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Mensajes automaticos del servidor: muertes, entradas y salidas.
 */
public final class ServerMessages {
	/**
	 * Text color for rewritten death messages; the style on the rebuilt message sets it, so pieces
	 * with their own color keep it.
	 */
	private static final int DEATH_TEXT = 0xD3D6DD;
	// El asesino va en su propio color, distinto al resto del texto.
	private static final int KILLER = 0xFF8A80;
	private static final int SKULL = 0xE8E8E8;
	private static final int JOIN = 0x6BE38E;
	private static final int FIRST_JOIN = 0xFFD54A;
	private static final int LEAVE = 0x9AA0A6;

	private ServerMessages() {
	}

	/** Icono de un emoji por nombre, precedido de espacio. */
	private static Component icon(String name) {
		// An unknown emoji name gives an empty component, so callers can always append the result.
		Emoji e = EmojiRegistry.byName(name);
		return e == null ? Component.empty() : Component.literal(" ").append(ChatMarks.icon(e));
	}

	// --- Muertes -------------------------------------------------------------------------------

	/**
	 * Reescribe el mensaje de muerte en un color fijo y le añade un icono de calavera despues del nombre del
	 * jugador caido. Los argumentos se rehacen uno a uno porque los colores viajan dentro de cada pieza del mensaje.
	 */
	public static Component death(Component message) {
		// With death messages turned off, the vanilla message passes through unchanged.
		if (!ChatConfig.get().messages.deaths) {
			return message;
		}
		// Only translatable "death." keys with at least one argument are rewritten; anything else
		// is returned as is.
		if (!(message.getContents() instanceof TranslatableContents t) || !t.getKey().startsWith("death.")
				|| t.getArgs().length == 0) {
			return message;
		}
		// Replacement pieces are written into a copy of the argument array, never into the array
		// the original message returned.
		Object[] args = t.getArgs().clone();
		if (args[0] instanceof Component victim) {
			// Icono de calavera entre el nombre del jugador y el resto del mensaje.
			args[0] = Component.empty().append(victim).append(Component.literal(" ☠").withColor(SKULL));
		}
		// args[1] suele ser el asesino; lo sacamos en color para que resalte del resto del mensaje.
		if (args.length > 1 && args[1] instanceof Component killer) {
			// The color sits on an empty parent, so a color set inside the killer's own component
			// still wins over it.
			args[1] = Component.empty().withColor(KILLER).append(killer);
		}
		// Muerte con objeto: se añade un enlace para ver el item.
		if (args.length > 2 && args[2] instanceof Component weapon) {
			// Without an item hover, the weapon argument is left untouched and no link is added.
			var stack = itemOf(weapon);
			if (stack != null) {
				args[2] = Component.empty().append(weapon).append(" ").append(ItemShare.viewLink(stack));
			}
		}
		// Keeps the original key and fallback and the rest of the original style; only the color
		// is replaced.
		return MutableComponent.create(new TranslatableContents(t.getKey(), t.getFallback(), args))
				.setStyle(message.getStyle().withColor(DEATH_TEXT));
	}

	/**
	 * El item que lleva el hover de este trozo de mensaje (el arma de la muerte), o null si no hay.
	 *
	 * <p>Recorre tambien los hijos porque el hover puede estar dentro de un componente anidado.
	 */
	@Nullable
	private static ItemStack itemOf(Component c) {
		var hover = c.getStyle().getHoverEvent();
		if (hover instanceof HoverEvent.ShowItem item) {
			// Builds a stack from the hover's item, so the view link gets its own stack.
			return item.item().create();
		}
		// Depth-first over the children; the first hover item found wins.
		for (Component s : c.getSiblings()) {
			var found = itemOf(s);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	// --- Entradas salidas ----------------------------------------------------------------------

	public static Component join(Component original, ServerPlayer player) {
		if (!ChatConfig.get().messages.joinLeave) {
			return original;
		}
		// Una cuenta que no ha salido nunca y apenas ha jugado se toma como primera entrada.
		boolean first = player.getStats().getValue(Stats.CUSTOM.get(Stats.LEAVE_GAME)) == 0
				&& player.getStats().getValue(Stats.CUSTOM.get(Stats.PLAY_TIME)) < 20;
		// PLAY_TIME counts ticks, so under 20 means less than one second played.
		if (first) {
			return Component.literal("✦ ").withColor(FIRST_JOIN)
					.append(Lang.tr("join.first", player.getDisplayName()).withColor(FIRST_JOIN));
		}
		return Component.literal("➜ ").withColor(JOIN)
				.append(Lang.tr("join.joined", player.getDisplayName()).withColor(JOIN));
	}

	public static Component leave(Component original, ServerPlayer player) {
		if (!ChatConfig.get().messages.joinLeave) {
			return original;
		}
		return Component.literal("← ").withColor(LEAVE)
				.append(Lang.tr("join.left", player.getDisplayName()).withColor(LEAVE));
	}
}
