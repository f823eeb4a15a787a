package com.chaos.chatplus.server;

import com.chaos.chatplus.ChaosChatPlus;
import com.chaos.chatplus.Lang;
import com.chaos.chatplus.config.ChatConfig;
import com.chaos.chatplus.gif.GifServer;
import com.chaos.chatplus.image.SafeImages;
import com.chaos.chatplus.net.ChatPayloads;
import com.chaos.chatplus.net.PartAssembly;
import com.chaos.chatplus.perm.Perms;
import com.chaos.chatplus.platform.ServerNetwork;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.util.Util;

import org.jetbrains.annotations.Nullable;

/**
 * Capturas de pantalla entre jugadores del mod.
 *
 * <p>La imagen llega partida en trozos; al completarse se valida con SafeImages, se re-codifica como JPEG,
 * pasa por la moderacion y, si se acepta, se publica.
 */
public final class Shots {
	/** Comando que ejecuta el boton "Ver" del mensaje. */
	public static final String VIEW_COMMAND = "/chatplus shot view ";
	/** Comando de revision, enlazado en el aviso de reporte a los moderadores. */
	public static final String REVIEW_COMMAND = "/chatplus shot review ";

	/** Alto/ancho maximo tras el re-encode. */
	private static final int MAX_SIDE = 1280;

	/**
	 * A null target marks a public shot. reporters must be a concurrent set, because reports add
	 * to it.
	 */
	public record Shot(String id, UUID owner, String ownerName, byte[] jpeg, long created, Set<UUID> reporters,
			@Nullable UUID target) {
	}

	/** Trozos entrantes de una captura. */
	private static final class Upload {
		final PartAssembly parts;
		/** Nombre del destinatario ("" = para todos), tal y como lo escribio el que la envia. */
		final String target;
		final long started = System.currentTimeMillis();

		Upload(int count, String target, int maxBytes) {
			// Allows as many 30000-byte parts as maxBytes needs, rounded up: 524288 bytes gives 18
			// parts.
			this.parts = new PartAssembly(count, (maxBytes + ChatPayloads.SHOT_PART - 1) / ChatPayloads.SHOT_PART, ChatPayloads.SHOT_PART, maxBytes);
			this.target = target;
		}
	}

	private static final Map<String, Shot> SHOTS = new ConcurrentHashMap<>();
	/** Capturas ocultas por reportes: solo las siguen viendo los moderadores. */
	private static final Set<String> HIDDEN = ConcurrentHashMap.newKeySet();
	private static final Map<UUID, Upload> UPLOADS = new ConcurrentHashMap<>();
	private static final Map<UUID, Long> LAST_SHOT = new ConcurrentHashMap<>();
	/** Un envio a la vez por jugador mientras se valida. */
	private static final Set<UUID> PROCESSING = ConcurrentHashMap.newKeySet();

	private Shots() {
	}

	/** Todas las capturas guardadas (las vea cada uno o no). */
	public static Collection<Shot> all() {
		return SHOTS.values();
	}

	// --- Subida --------------------------------------------------------------------------------

	/**
	 * Trozo de una captura. El primer trozo comprueba permiso, cooldown y que no haya otra en proceso; al
	 * completarse la imagen se valida y modera en segundo plano y se publica en el hilo del servidor.
	 */
	public static void onPart(ServerPlayer player, ChatPayloads.ShotPart part) {
		var cfg = ChatConfig.get().screenshots;
		UUID id = player.getUUID();
		// Same formula as Upload, so a part count past this limit is refused before any assembly
		// is created.
		int maxParts = (cfg.maxKilobytes * 1024 + ChatPayloads.SHOT_PART - 1) / ChatPayloads.SHOT_PART;
		// Numero de trozos fuera de rango o indice incoherente: se descarta la subida.
		if (part.parts() < 1 || part.parts() > maxParts || part.part() < 0 || part.part() >= part.parts()) {
			UPLOADS.remove(id);
			// Only the first part triggers the message, so the player is not sent one message per
			// bad part.
			if (part.part() == 0) {
				player.sendSystemMessage(Lang.tr("shot.too_big", cfg.maxKilobytes).withStyle(ChatFormatting.RED));
			}
			return;
		}
		if (part.part() == 0) {
			// A new first part always throws away any earlier half-finished upload from the same
			// player.
			UPLOADS.remove(id);
			if (!Perms.canShots(player)) {
				player.sendSystemMessage(Lang.tr("shot.no_permission").withStyle(ChatFormatting.RED));
				return;
			}
			long left = cooldownLeft(player);
			if (left > 0) {
				player.sendSystemMessage(Lang.tr("cooldown", left).withStyle(ChatFormatting.RED));
				return;
			}
			// Ignored without a message while the previous shot is still being validated.
			if (PROCESSING.contains(id)) {
				return;
			}
			UPLOADS.put(id, new Upload(part.parts(), part.target(), cfg.maxKilobytes * 1024));
		}
		// Later parts are ignored when no upload was started or it was already discarded.
		Upload up = UPLOADS.get(id);
		if (up == null) {
			return;
		}
		// Un cliente que no se ajusta al formato se corta aqui y se le olvida lo que llevara.
		try {
			// Any part the assembly rejects drops the whole upload; the client has to start again
			// from part 0.
			up.parts.accept(part.part(), part.parts(), part.data());
		} catch (IllegalArgumentException e) {
			UPLOADS.remove(id);
			return;
		}
		if (!up.parts.complete()) {
			return;
		}
		// Removed before processing, so parts sent after this start nothing.
		UPLOADS.remove(id);
		byte[] raw = up.parts.join();
		// The cooldown starts as soon as the upload is complete, even if validation later refuses
		// the shot. Only an offline target gives it back.
		LAST_SHOT.put(id, System.currentTimeMillis());
		PROCESSING.add(id);
		MinecraftServer server = player.level().getServer();
		String name = player.getGameProfile().name();
		String targetName = up.target;
		// Re-encoding and moderation run off the server thread. The result is handled back on the
		// server thread through server.execute.
		CompletableFuture.supplyAsync(() -> reencode(raw, cfg.maxKilobytes * 1024), Util.backgroundExecutor())
				.thenCompose(clean -> clean == null
						? CompletableFuture.completedFuture(new Verdict(null, "shot.invalid"))
						: Moderation.check(clean)
								.thenApply(ok -> ok == null
										? new Verdict(null, "shot.unverified")
										: ok
												? new Verdict(clean, null)
												: new Verdict(null, "shot.rejected")))
				.whenComplete((verdict, error) -> server.execute(() -> {
					// Cleared on every outcome, including failures, so the player can send again.
					PROCESSING.remove(id);
					ServerPlayer owner = server.getPlayerList().getPlayer(id);
					if (error != null || verdict == null || verdict.jpeg == null) {
						if (error != null) {
							ChaosChatPlus.LOGGER.warn("Captura de {} descartada", name, error);
						}
						if (owner != null) {
							// Falls back to "shot.invalid" when the pipeline threw or gave no
							// reason.
							String key = verdict != null && verdict.error != null ? verdict.error : "shot.invalid";
							owner.sendSystemMessage(Lang.tr(key).withStyle(ChatFormatting.RED));
						}
						// Only real filter rejections reach reports.log. Unverified or invalid
						// images are not logged there.
						if (verdict != null && "shot.rejected".equals(verdict.error)) {
							log("RECHAZADA por el filtro: captura de " + name);
						}
						return;
					}
					publish(server, id, name, verdict.jpeg, targetName);
				}));
	}

	/**
	 * Resultado de las barreras anteriores al envio: acaba o en la imagen lista para difundir, o en el nombre de la
	 * clave de traduccion del motivo (que se le muestra al jugador y que distingue un rechazo real del filtro de una
	 * verificacion que se quedo a medias).
	 */
	private record Verdict(@Nullable byte[] jpeg, @Nullable String error) {
	}

	private static long cooldownLeft(ServerPlayer player) {
		// Gamemasters never have a cooldown.
		if (player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
			return 0L;
		}
		Long last = LAST_SHOT.get(player.getUUID());
		long cooldown = ChatConfig.get().screenshots.cooldownSeconds * 1000L;
		if (last == null) {
			return 0;
		}
		long left = cooldown - (System.currentTimeMillis() - last);
		// Rounds up to whole seconds. 1500 ms left gives 2, and 1 ms gives 1.
		return left <= 0 ? 0 : (left + 999) / 1000;
	}

	/**
	 * Valida la imagen recibida y la re-codifica como JPEG con calidad decreciente hasta caber en {@code maxBytes}.
	 * Null si no se puede decodificar, es un tamaño raro o no cabe ni con la calidad mas baja.
	 */
	@Nullable
	static byte[] reencode(byte[] data, int maxBytes) {
		try {
			// Anything SafeImages returns outside 16 to 4096 px on either side is refused.
			var img = SafeImages.read(data, maxBytes, 4096, 16777216L, null);
			if (img == null || img.getWidth() < 16 || img.getHeight() < 16
					|| img.getWidth() > 4096 || img.getHeight() > 4096) {
				return null;
			}
			int w = img.getWidth();
			int h = img.getHeight();
			// Scales by the longer side, keeping the aspect ratio. 2560x1440 becomes 1280x720.
			if (w > MAX_SIDE || h > MAX_SIDE) {
				double s = (double) MAX_SIDE / Math.max(w, h);
				w = (int) Math.round(w * s);
				h = (int) Math.round(h * s);
			}
			// JPEG no lleva transparencia: se dibuja sobre una imagen RGB sin canal alfa.
			var rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = rgb.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(img, 0, 0, w, h, null);
			g.dispose();
			// Se usa la calidad mas alta que quepa en el limite.
			for (float q : new float[]{0.85f, 0.7f, 0.5f}) {
				byte[] out = jpeg(rgb, q);
				if (out.length <= maxBytes) {
					return out;
				}
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	/** JPEG a la calidad dada. */
	public static byte[] jpeg(BufferedImage img, float quality) throws IOException {
		var writer = ImageIO.getImageWritersByFormatName("jpg").next();
		var bytes = new ByteArrayOutputStream();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
			writer.setOutput(out);
			var param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(quality);
			writer.write(null, new IIOImage(img, null, null), param);
		} finally {
			// The writer is disposed even if writing fails.
			writer.dispose();
		}
		return bytes.toByteArray();
	}

	private static void publish(MinecraftServer server, UUID owner, String ownerName, byte[] jpeg,
			@Nullable String targetName) {
		ServerPlayer sender = server.getPlayerList().getPlayer(owner);
		// A null or empty name means a public shot.
		ServerPlayer target = targetName == null || targetName.isEmpty() ? null
				: server.getPlayerList().getPlayerByName(targetName);
		// Una privada a alguien que ya se ha ido no tiene destino: se avisa al que la envia y se descarta.
		if (target == null && targetName != null && !targetName.isEmpty()) {
			if (sender != null) {
				sender.sendSystemMessage(Lang.tr("dm.offline", targetName).withStyle(ChatFormatting.RED));
			}
			// No salio: no consume cooldown.
			LAST_SHOT.remove(owner);
			return;
		}
		String id = newId();
		var shot = new Shot(id, owner, ownerName, jpeg, System.currentTimeMillis(), ConcurrentHashMap.newKeySet(),
				target == null ? null : target.getUUID());
		SHOTS.put(id, shot);
		// Registro de moderacion: quien, el destinatario (si lo hay) y el tamaño.
		log("Captura " + id + " de " + ownerName
				+ (target == null ? "" : " (privada para " + targetName + ")") + " (" + jpeg.length / 1024 + " KB)");
		// The sender may have left while the shot was being validated; the stored name is used
		// instead.
		Component name = sender != null ? sender.getDisplayName() : Component.literal(ownerName);
		if (target == null) {
			// Publica: cada jugador recibe el aviso con el texto de ayuda segun tenga el mod o no.
			for (ServerPlayer p : server.getPlayerList().getPlayers()) {
				p.sendSystemMessage(message(p, id, name));
			}
		} else {
			// En privado: aviso al que la envia y al destinatario, con aspecto de mensaje privado.
			if (sender != null) {
				sender.sendSystemMessage(privateMessage(sender, id,
						Lang.tr("dm.shot_out", target.getDisplayName()), target));
			}
			// A shot sent to oneself produces only the sender's notice.
			if (target != sender) {
				target.sendSystemMessage(privateMessage(target, id, Lang.tr("dm.shot_in", name), sender));
				if (sender != null) {
					// Skipped when the sender is offline, because ping needs the sender.
					Mentions.ping(target, sender);
				}
			}
		}
		ChaosChatPlus.LOGGER.info("[ChatPlus] {} envió una captura ({}){}", ownerName, id,
				target == null ? "" : " en privado a " + targetName);
	}

	/** Aviso de una captura privada, con el mismo aspecto que un mensaje privado y el botón "Ver". */
	private static Component privateMessage(ServerPlayer viewer, String id, Component text,
			@Nullable ServerPlayer other) {
		var view = Lang.tr("shot.view").withStyle(s -> s.withColor(0x7AD7FF).withUnderlined(true)
				.withClickEvent(new net.minecraft.network.chat.ClickEvent.RunCommand(VIEW_COMMAND + id))
				.withHoverEvent(new net.minecraft.network.chat.HoverEvent.ShowText(
						Lang.tr(ChatServer.isModded(viewer) ? "shot.hover" : "shot.hover_vanilla"))));
		// Con shift+clic se prepara un /msg al otro jugador.
		return Component.literal("✉ ").append(text).append(" ").append(view)
				.withStyle(s -> s.withColor(GifServer.PRIVATE_COLOR)
						.withInsertion(other == null ? null : "/msg "
								+ other.getGameProfile().name() + " "));
	}

	/** Aviso de una captura publica, con su botón "Ver". */
	private static Component message(ServerPlayer viewer, String id, Component name) {
		var view = Lang.tr("shot.view").withStyle(s -> s.withColor(0x7AD7FF).withUnderlined(true)
				.withClickEvent(new net.minecraft.network.chat.ClickEvent.RunCommand(VIEW_COMMAND + id))
				.withHoverEvent(new net.minecraft.network.chat.HoverEvent.ShowText(
						Lang.tr(ChatServer.isModded(viewer) ? "shot.hover" : "shot.hover_vanilla"))));
		return Component.empty()
				.append(Lang.tr("shot.sent", name, ChatTransform.icon(viewer, "camara"))).append(" ").append(view);
	}

	private static String newId() {
		String chars = "abcdefghijkmnpqrstuvwxyz23456789"; // sin caracteres que se confundan (l, o, 0, 1)
		var sb = new StringBuilder();
		var r = new java.util.Random();
		// Retries until the id is not in use by any stored shot. There are 32^8 possible ids.
		do {
			sb.setLength(0);
			for (int i = 0; i < 8; i++) {
				sb.append(chars.charAt(r.nextInt(chars.length())));
			}
		} while (SHOTS.containsKey(sb.toString()));
		return sb.toString();
	}

	/** Cliente con el mod: le manda la imagen. Sin el mod: se le avisa de que lo necesita. */
	public static void view(ServerPlayer player, String id) {
		if (ChatServer.isModded(player)) {
			send(player, id);
		} else {
			player.sendSystemMessage(Lang.tr("shot.need_mod").withStyle(ChatFormatting.YELLOW));
		}
	}

	/** Envia la imagen al cliente con el mod, o una vacia si no puede verla. */
	public static void send(ServerPlayer player, String id) {
		var shot = SHOTS.get(id);
		// Las privadas solo las ve el que las envia, el destinatario y los moderadores. A los demas
		// les llega vacia, igual que una borrada.
		boolean outsider = shot != null && !ShotAccess.canView(shot.owner(), shot.target(), player.getUUID(),
				player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER));
		// Hidden shots stay visible to gamemasters only.
		if (shot == null || outsider || (HIDDEN.contains(id) && !player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))) {
			// An empty name and empty image look the same as a deleted shot, so the client cannot
			// tell the cases apart.
			ServerNetwork.send(player, new ChatPayloads.ShotData(id, "", new byte[0]));
			return;
		}
		ServerNetwork.send(player, new ChatPayloads.ShotData(id, shot.ownerName(), shot.jpeg()));
	}

	/** Revision para moderadores: datos y reportes de la captura, con boton de borrar. */
	public static void review(ServerPlayer player, String id) {
		var shot = SHOTS.get(id);
		if (shot == null) {
			player.sendSystemMessage(Lang.tr("shot.not_found", id).withStyle(ChatFormatting.RED));
			return;
		}
		// Solo los clientes con el mod pueden mostrar la imagen.
		if (ChatServer.isModded(player)) {
			// send applies the same visibility rules as for any viewer.
			send(player, id);
		}
		player.sendSystemMessage(Lang.tr("shot.review_text", id, shot.ownerName(), shot.reporters().size())
				.withStyle(ChatFormatting.GOLD)
				.append(" ").append(Lang.tr("shot.delete_button")
						.withStyle(s -> s.withColor(ChatFormatting.RED)
								.withClickEvent(new net.minecraft.network.chat.ClickEvent.RunCommand(
										"/chatplus shot delete " + id)))));
	}

	// --- Reportes ------------------------------------------------------------------------------

	/** Reporte de un jugador. Cada jugador cuenta una sola vez. */
	public static void report(ServerPlayer reporter, String id) {
		var shot = SHOTS.get(id);
		if (shot == null || !ShotAccess.canReport(shot.owner(), shot.target(), reporter.getUUID(),
				reporter.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
				|| !shot.reporters().add(reporter.getUUID())) {
			return;
		}
		String who = reporter.getGameProfile().name();
		log("REPORTE de " + who + ": captura " + id + " de " + shot.ownerName()
				+ " (" + shot.reporters().size() + " reportes)");
		reporter.sendSystemMessage(Lang.tr("shot.reported").withStyle(ChatFormatting.GREEN));
		var note = Lang.tr("shot.report_staff", who, shot.ownerName(), id)
				.withStyle(s -> s.withColor(ChatFormatting.GOLD)
						.withClickEvent(new net.minecraft.network.chat.ClickEvent.RunCommand(REVIEW_COMMAND + id)));
		for (ServerPlayer p : reporter.level().getServer().getPlayerList().getPlayers()) {
			if (p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
				p.sendSystemMessage(note);
			}
		}
		// Autoocultado: deja de verla la gente normal, pero se conserva para revisarla.
		int limit = ChatConfig.get().screenshots.autoHideReports;
		// A limit of 0 or below turns auto-hide off. With >=, every further report hides and logs
		// the shot again.
		if (limit > 0 && shot.reporters().size() >= limit) {
			hide(reporter.level().getServer(), id);
			log("Captura " + id + " ocultada automáticamente por reportes");
		}
	}

	// --- Borrado -------------------------------------------------------------------------------

	/** Borra la captura y la retira de los clientes con el mod. */
	public static boolean delete(MinecraftServer server, String id) {
		if (SHOTS.remove(id) == null) {
			return false;
		}
		// Clears the hidden mark so a deleted id leaves no state behind.
		HIDDEN.remove(id);
		revoke(server, id);
		log("Captura " + id + " borrada");
		return true;
	}

	/** Deja de mostrarla a la gente normal (los moderadores la siguen viendo). */
	private static void hide(MinecraftServer server, String id) {
		HIDDEN.add(id);
		revoke(server, id);
	}

	private static void revoke(MinecraftServer server, String id) {
		for (ServerPlayer p : server.getPlayerList().getPlayers()) {
			if (ChatServer.isModded(p)) {
				// An empty payload tells a modded client to drop its copy. Vanilla clients never
				// got the image.
				ServerNetwork.send(p, new ChatPayloads.ShotData(id, "", new byte[0]));
			}
		}
	}

	// --- Ciclo ---------------------------------------------------------------------------------

	public static void tick(MinecraftServer server) {
		long expire = ChatConfig.get().screenshots.expireMinutes * 60_000L;
		long now = System.currentTimeMillis();
		var gone = new ArrayList<String>();
		for (Shot s : SHOTS.values()) {
			// Removal while iterating is allowed on ConcurrentHashMap. Revoking happens after the
			// loop.
			if (now - s.created() > expire) {
				SHOTS.remove(s.id());
				gone.add(s.id());
			}
		}
		gone.forEach(id -> {
			HIDDEN.remove(id);
			revoke(server, id);
		});
		// Subidas abandonadas a medias.
		UPLOADS.entrySet().removeIf(e -> now - e.getValue().started > 60_000);
	}

	/** Olvida la subida a medias de un jugador. */
	public static void forget(ServerPlayer player) {
		UPLOADS.remove(player.getUUID());
	}

	/** Vacia todo el estado de capturas. */
	public static void clear() {
		SHOTS.clear();
		HIDDEN.clear();
		UPLOADS.clear();
		LAST_SHOT.clear();
		PROCESSING.clear();
	}

	public static Set<String> ids() {
		// Returns a copy, so callers do not see later changes.
		return new HashSet<>(SHOTS.keySet());
	}

	/** Registro para revisar a posteriori: quien, cuando y de quien (o para quien) es. Nunca lanza. */
	private static final DateTimeFormatter LOG_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private static void log(String line) {
		try {
			// Creates the directory on every call, so the log survives it being removed. I/O
			// errors are only logged.
			java.nio.file.Files.createDirectories(ChatConfig.dir());
			java.nio.file.Files.writeString(ChatConfig.dir().resolve("reports.log"),
					"[" + java.time.LocalDateTime.now().format(LOG_TIME) + "] " + line + System.lineSeparator(),
					StandardCharsets.UTF_8,
					java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
		} catch (IOException e) {
			ChaosChatPlus.LOGGER.warn("No se pudo escribir reports.log", e);
		}
	}
}
