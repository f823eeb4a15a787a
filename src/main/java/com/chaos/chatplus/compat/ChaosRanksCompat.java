package com.chaos.chatplus.compat;

import com.chaos.chatplus.ChaosChatPlus;
import com.chaos.chatplus.platform.Platform;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

import org.jetbrains.annotations.Nullable;

/**
 * Integración ligera con Chaos Ranks.
 * No hay dependencia de compilación: el rango se lee por reflexión y, por tanto, Chat Plus no exige
 * que Ranks esté instalado. Con Ranks cargado se usa su badge y los permisos de
 * {@code @everyone} / {@code @rango}; sin él, Chat Plus sigue por su cuenta.
 */
public final class ChaosRanksCompat {

	/**
	 * Stays false unless every class, method and field below resolves, and each public method
	 * checks it before touching the reflected members.
	 */
	private static boolean present;

	private static Method rankOf;
	private static Method ranks;
	private static Method build;
	private static Method nameStyle;
	private static Field id;
	private static Field label;
	private static Field bgColor;
	private static Field separator;
	private static Field separatorColor;

	static {
		if (Platform.get().loaded("chaosranks")) {
			try {
				Class<?> store = Class.forName("com.chaos.ranks.rank.RankStore");
				Class<?> def = Class.forName("com.chaos.ranks.rank.RankDef");
				Class<?> renderer = Class.forName("com.chaos.ranks.badge.BadgeRenderer");
			rankOf = store.getMethod("rankOf", ServerPlayer.class);
			ranks = store.getMethod("ranks");
			build = renderer.getMethod("build", def);
			nameStyle = def.getMethod("nameStyle");
			id = def.getField("id");
				label = def.getField("label");
				bgColor = def.getField("bgColor");
				separator = def.getField("separator");
				separatorColor = def.getField("separatorColor");
				present = true;
				ChaosChatPlus.LOGGER.info("Chaos Ranks detectado: etiqueta en la barra del chat, permisos y @rango activos");
			} catch (ReflectiveOperationException | LinkageError e) {
				ChaosChatPlus.LOGGER.warn("Chaos Ranks está instalado pero no se pudo enlazar (¿versión distinta?)", e);
			}
		}
	}

	/**
	 * Rango del jugador tal como lo define Ranks: cómo se escribe, cómo luce su etiqueta y cómo se
	 * le nombra en el chat.
	 */
	public record Rank(String id, String label, int bgColor, Component badge, Style nameStyle, String separator, int separatorColor) {}

	private ChaosRanksCompat() {
	}

	public static boolean present() {
		return present;
	}

	/**
	 * Si Ranks no está cargado, borra los equipos {@code chaosrank_*} que hayan quedado en el mundo.
	 */
	public static void cleanOrphanTeams(MinecraftServer server) {
		// Also checks whether Ranks is loaded, so a Ranks install that failed to link still keeps
		// its chaosrank_ teams.
		if (present || Platform.get().loaded("chaosranks")) {
			return; // Ranks está cargado: sus equipos no se tocan
		}
		ServerScoreboard board = server.getScoreboard();
		List<PlayerTeam> orphans = board.getPlayerTeams().stream()
				.filter(t -> t.getName().startsWith("chaosrank_"))
				.toList();
		orphans.forEach(board::removePlayerTeam);
		if (!orphans.isEmpty()) {
			ChaosChatPlus.LOGGER.info("Chaos Ranks no está instalado: borrados {} equipos chaosrank_* que quedaban en el mundo", orphans.size());
		}
	}

	/**
	 * Archivos de las fuentes de Ranks para el cliente, por ruta relativa con {@code /}.
	 */
	public static Map<String, byte[]> clientAssets() {
		Map<String, byte[]> out = new TreeMap<>();
		if (!present) {
			return out;
		}
		// Keys carry the directory prefix, so files from both trees share one sorted map without
		// clashing.
		for (String dir : new String[] {"assets/chaosranks/font", "assets/chaosranks/textures/font"}) {
			Platform.get().resource("chaosranks", dir).ifPresent(root -> {
				try (Stream<Path> files = Files.walk(root)) {
					for (Path p : files.filter(Files::isRegularFile).toList()) {
						// Separators are normalised so keys always use '/', for example
						// "assets/chaosranks/font/sub/a.json" even on Windows.
						String rel = dir + "/" + root.relativize(p).toString().replace(File.separatorChar, '/');
						out.put(rel, Files.readAllBytes(p));
					}
				} catch (IOException e) {
					ChaosChatPlus.LOGGER.warn("No se pudieron leer las fuentes de Chaos Ranks", e);
				}
			});
		}
		return out;
	}

	/** Rango del jugador según Ranks, o {@code null} si no hay mod, no es miembro o algo falla. */
	@Nullable
	public static Rank rankOf(ServerPlayer player) {
		if (!present) {
			return null;
		}
		try {
			// Null receiver because rankOf is static. Exceptions thrown inside Ranks arrive
			// wrapped as InvocationTargetException, and a bad cast is a RuntimeException, so both
			// are caught below.
			return toRank(rankOf.invoke(null, player));
		} catch (ReflectiveOperationException | RuntimeException e) {
			return null; // cualquier fallo se trata como sin rango, en silencio
		}
	}

	/** Id del rango del jugador, para los permisos de {@code @rango}. */
	@Nullable
	public static String rankId(ServerPlayer player) {
		Rank rank = rankOf(player);
		return rank == null ? null : rank.id();
	}

	/**
	 * Rangos que existen, para autocompletar {@code @}-rango.
	 */
	public static List<Rank> ranks() {
		List<Rank> out = new ArrayList<>();
		if (!present) {
			return out;
		}
		try {
			// Null entries are skipped. A failure partway through returns the ranks gathered so
			// far.
			for (Object def : (Collection<?>) ranks.invoke(null)) {
				Rank rank = toRank(def);
				if (rank != null) {
					out.add(rank);
				}
			}
		} catch (ReflectiveOperationException | RuntimeException e) {
			ChaosChatPlus.LOGGER.debug("No se pudieron leer los rangos", e);
		}
		return out;
	}

	/** Lee una definición de rango de Ranks y la traduce a la nuestra. */
	@Nullable
	private static Rank toRank(@Nullable Object def) throws ReflectiveOperationException {
		if (def == null) {
			return null;
		}
		// build is called statically; nameStyle is called on the definition itself.
		Component badge = (Component) build.invoke(null, def);
		return new Rank((String) id.get(def), (String) label.get(def), bgColor.getInt(def), badge,
				(Style) nameStyle.invoke(def), (String) separator.get(def), separatorColor.getInt(def));
	}
}
