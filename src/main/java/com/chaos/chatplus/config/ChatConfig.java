package com.chaos.chatplus.config;

import com.chaos.chatplus.ChaosChatPlus;
import com.chaos.chatplus.Lang;
import com.chaos.chatplus.platform.Platform;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Configuración unificada de Chat Plus ({@code config/chaoschatplus/config.json}).
 */
public final class ChatConfig {

	/** Una capacidad restringible: interruptor + nivel de permiso de servidor (vanilla 0-4) + rangos. */
	public static class Access {

		public boolean enabled = true;
		public int opLevel;
		/** Ids de rango de Chaos Ranks con acceso, en minúsculas. */
		public List<String> allowedRanks = new ArrayList<>();

		public Access() {
		}

		Access(int opLevel) {
			this.opLevel = opLevel;
		}

		void sanitize() {
			// Clamps to 0..4, for example 7 becomes 4 and -1 becomes 0.
			this.opLevel = Math.max(0, Math.min(4, opLevel));
			if (this.allowedRanks == null) {
				this.allowedRanks = new ArrayList<>();
			}
			// Null entries become empty and " Admin " becomes "admin". This must run before
			// removeIf so that nulls and entries that are blank after stripping are both dropped.
			this.allowedRanks.replaceAll(s -> s == null ? "" : s.toLowerCase(Locale.ROOT).strip());
			this.allowedRanks.removeIf(String::isEmpty);
		}
	}

	public static class Emojis {

		public boolean enabled = true;
		public boolean convertUnicode = true;
		/** Quién puede subir emojis. */
		public Access upload = new Access(2);
		/** Si los emojis subidos quedan pendientes de aprobación. */
		public boolean requireApproval = true;
		/** Límites de emojis propios y pendientes. */
		public int maxCustom = 500;
		public int maxPending = 100;
		public int maxPendingPerPlayer = 5;
		/** Espera mínima entre subidas, en segundos. */
		public int uploadCooldownSeconds = 30;
	}

	public static class Mentions {

		public boolean enabled = true;
		/** Hex RGB del resaltado de {@code @jugador}. */
		public String color = "#7AA2FF";
		public String sound = "minecraft:block.note_block.bell";
		public float volume = 1.0F;
		public float pitch = 1.3F;
		/** Se avisa al mencionado en la barra de acciones. */
		public boolean actionBar = true;
		public Access everyone = new Access(2);
		public Access ranks = new Access(2);
	}

	/**
	 * Compartir ítems en el chat, con su propia capacidad (cualquiera por defecto).
	 */
	public static class Items {

		public Access access = new Access(0);
		/** Permite la marca de ítem en el texto del chat. */
		public boolean chatToken = true;
		/** Espera mínima entre ítems compartidos por jugador, en segundos. */
		public int cooldownSeconds = 5;
	}

	public static class Moderation {

		/** Proveedor de moderación; {@code "none"} por defecto. */
		public String provider = "none";
		public String apiUser = "";
		public String apiSecret = "";
		/** Umbral 0–1 de la moderación. */
		public double threshold = 0.5;
	}

	public static class Screenshots {

		/** Quién puede compartir capturas. */
		public Access access = new Access(0);
		public int cooldownSeconds = 60;
		/** Minutos de juego necesarios antes de poder compartir capturas. */
		public int minPlayMinutes = 0;
		public int maxKilobytes = 512;
		public int expireMinutes = 30;
		public boolean blurUntilClick = false;
		/** Denuncias a partir de las que una captura se oculta. */
		public int autoHideReports = 3;
		public Moderation moderation = new Moderation();
	}

	public static class Messages {

		/** Mensajes de muerte. */
		public boolean deaths = true;
		/** Mensajes "entró / salió al mundo" con estilo. */
		public boolean joinLeave = true;
	}

	/**
	 * Buscador de GIFs del panel, con Klipy.
	 */
	public static class Gifs {

		public Access access = new Access(0);
		public int cooldownSeconds = 5;
		/** Texto de ayuda para quien lea el config; se reescribe siempre desde {@link #HELP}. */
		public String klipyHelp = HELP;

		/** Instrucciones de Klipy que se escriben en el config. */
		static final String HELP = "Clave gratis de Klipy en https://partner.klipy.com/api-keys "
				+ "(la de prueba da 100 busquedas por hora; para un servidor real pide la de produccion "
				+ "en ese panel). El filtro de contenido y las palabras bloqueadas se configuran en ese "
				+ "mismo panel. Cada jugador busca en Klipy desde su juego con esta clave (asi lo pide "
				+ "Klipy) y los GIFs no se guardan en disco.";
		/** Clave de Klipy. */
		public String klipyKey = "";
		public int maxKilobytes = 10240;
	}

	public String language = "es_es";
	public Emojis emojis = new Emojis();
	public Mentions mentions = new Mentions();
	public Items items = new Items();
	public Screenshots screenshots = new Screenshots();
	public Messages messages = new Messages();
	public Gifs gifs = new Gifs();

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
	/** Config vigente; volatile porque se reemplaza entera desde otro hilo. */
	private static volatile ChatConfig current = new ChatConfig();

	public static ChatConfig get() {
		return current;
	}

	public static Path dir() {
		return Platform.get().configDir().resolve("chaoschatplus");
	}

	/**
	 * Carga {@code config.json}, lo sanea y lo reescribe. Si algo falla se conserva la
	 * configuración vigente.
	 */
	public static boolean load() {
		Path file = dir().resolve("config.json");
		try {
			ChatConfig loaded = JsonFiles.read(file, GSON, ChatConfig.class, ChatConfig::new);
			loaded.sanitize();
			// Writing back fills in missing keys and stores the clamped values. If the write
			// throws, current is not replaced.
			JsonFiles.write(file, GSON, loaded);
			current = loaded;
			// Runs after the swap, so the language comes from the sanitized config.
			Lang.setServerLanguage(current.language);
			return true;
		} catch (Exception e) {
			ChaosChatPlus.LOGGER.error("No se pudo cargar {}; se conserva el archivo y la configuración anterior", file, e);
			return false;
		}
	}

	/** Color {@code @jugador} como entero RGB. */
	public int mentionRgb() {
		// The fallback matches the default "#7AA2FF".
		return parseColor(mentions.color, 0x7AA2FF);
	}

	private void sanitize() {
		if (emojis == null) {
			emojis = new Emojis();
		}
		if (emojis.upload == null) {
			emojis.upload = new Access(2);
		}
		emojis.upload.sanitize();
		// Límites de emojis acotados a rangos válidos.
		emojis.maxCustom = Math.max(0, Math.min(4352, emojis.maxCustom));
		emojis.maxPending = Math.max(0, Math.min(1000, emojis.maxPending));
		// Clamped after maxPending, so the per-player limit never exceeds the global one:
		// maxPending 3 with perPlayer 5 gives 3.
		emojis.maxPendingPerPlayer = Math.max(0, Math.min(emojis.maxPending, emojis.maxPendingPerPlayer));
		emojis.uploadCooldownSeconds = Math.max(0, Math.min(3600, emojis.uploadCooldownSeconds));
		if (mentions == null) {
			mentions = new Mentions();
		}
		if (mentions.everyone == null) {
			mentions.everyone = new Access(2);
		}
		if (mentions.ranks == null) {
			mentions.ranks = new Access(2);
		}
		mentions.everyone.sanitize();
		mentions.ranks.sanitize();
		if (mentions.sound == null) {
			mentions.sound = "";
		}
		if (items == null) {
			items = new Items();
		}
		if (items.access == null) {
			items.access = new Access(0);
		}
		items.access.sanitize();
		items.cooldownSeconds = Math.max(0, items.cooldownSeconds);
		if (screenshots == null) {
			screenshots = new Screenshots();
		}
		if (screenshots.access == null) {
			screenshots.access = new Access(0);
		}
		screenshots.access.sanitize();
		if (screenshots.moderation == null) {
			screenshots.moderation = new Moderation();
		}
		if (screenshots.moderation.provider == null) {
			screenshots.moderation.provider = "none";
		}
		if (screenshots.moderation.apiUser == null) {
			screenshots.moderation.apiUser = "";
		}
		if (screenshots.moderation.apiSecret == null) {
			screenshots.moderation.apiSecret = "";
		}
		// Math.max and Math.min pass NaN through, so NaN must be replaced before clamping or it
		// would survive.
		if (!Double.isFinite(screenshots.moderation.threshold)) {
			screenshots.moderation.threshold = 0.5;
		}
		screenshots.moderation.threshold = Math.max(0.0D, Math.min(1.0D, screenshots.moderation.threshold));
		screenshots.cooldownSeconds = Math.max(0, screenshots.cooldownSeconds);
		screenshots.minPlayMinutes = Math.max(0, screenshots.minPlayMinutes);
		// Range 32..900, for example 2000 becomes 900 and 10 becomes 32.
		screenshots.maxKilobytes = Math.max(32, Math.min(900, screenshots.maxKilobytes));
		screenshots.expireMinutes = Math.max(1, screenshots.expireMinutes);
		screenshots.autoHideReports = Math.max(0, screenshots.autoHideReports);
		if (language == null) {
			// Only an explicit null reaches this line; an absent key keeps the field's initializer
			// value.
			language = "en_us";
		}
		if (messages == null) {
			messages = new Messages();
		}
		if (gifs == null) {
			gifs = new Gifs();
		}
		if (gifs.access == null) {
			gifs.access = new Access(0);
		}
		gifs.access.sanitize();
		if (gifs.klipyKey == null) {
			gifs.klipyKey = "";
		}
		gifs.cooldownSeconds = Math.max(0, gifs.cooldownSeconds);
		// Siempre el texto de ayuda actual, sea cual sea el del archivo.
		gifs.klipyHelp = Gifs.HELP;
		// Range 64..51200 KB (50 * 1024).
		gifs.maxKilobytes = Math.max(64, Math.min(50 * 1024, gifs.maxKilobytes));
	}

	/** Hex {@code #RRGGBB} a RGB, o {@code fallback} si no se puede leer. */
	public static int parseColor(String s, int fallback) {
		// Null or unparsable input returns fallback.
		if (s == null) {
			return fallback;
		}
		String hex = s.strip();
		if (hex.startsWith("#")) {
			hex = hex.substring(1);
		}
		try {
			// Short forms are not expanded: "abc" gives 0x000ABC. An eight-digit value such as
			// "FF7AA2FF" exceeds int and falls back. The mask keeps the low 24 bits, so "1FFFFFFF"
			// gives 0xFFFFFF.
			return Integer.parseInt(hex, 16) & 0xFFFFFF;
		} catch (NumberFormatException e) {
			return fallback;
		}
	}
}
