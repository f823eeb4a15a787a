package com.chaos.chatplus.server;

import com.chaos.chatplus.ChaosChatPlus;
import com.chaos.chatplus.config.ChatConfig;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

/**
 * Filtro de capturas con el servicio de moderacion configurado ({@code screenshots.moderation}).
 *
 * <p>Peticion: {@code POST <url>} con el JPEG crudo como cuerpo, {@code Content-Type: image/jpeg} y
 * {@code Authorization: Basic base64(apiUser:apiSecret)}. Respuesta: 200 con JSON
 * {@code {"score": 0.0-1.0}}. La url sale de la propiedad {@code chaoschatplus.moderation.url}
 * (por defecto {@code https://api.<provider>.com/check}).
 */
public final class Moderation {
	private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

	private Moderation() {
	}

	/**
	 * True se publica, false la rechaza el filtro, null no se pudo verificar. Nunca falla: los
	 * errores dan null.
	 */
	public static CompletableFuture<Boolean> check(byte[] jpeg) {
		var cfg = ChatConfig.get().screenshots.moderation;
		if ("none".equalsIgnoreCase(cfg.provider)) {
			return CompletableFuture.completedFuture(true);
		}
		double threshold = cfg.threshold;
		CompletableFuture<HttpResponse<String>> sent;
		try {
			String url = System.getProperty("chaoschatplus.moderation.url", "https://api." + cfg.provider + ".com/check");
			String auth = Base64.getEncoder().encodeToString((cfg.apiUser + ":" + cfg.apiSecret).getBytes(StandardCharsets.UTF_8));
			var request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(20))
					.header("Content-Type", "image/jpeg").header("Authorization", "Basic " + auth)
					.POST(HttpRequest.BodyPublishers.ofByteArray(jpeg)).build();
			sent = HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString());
		} catch (Exception e) {
			// A url that cannot be used fails like the service would.
			sent = CompletableFuture.failedFuture(e);
		}
		return sent.handle((response, error) -> {
			try {
				if (error != null || response.statusCode() != 200) {
					throw new IllegalStateException(error != null ? error.toString() : "HTTP " + response.statusCode());
				}
				double score = JsonParser.parseString(response.body()).getAsJsonObject().get("score").getAsDouble();
				// At or above the threshold it is refused; Shots writes the refusal to reports.log.
				return score < threshold;
			} catch (Exception e) {
				ChaosChatPlus.LOGGER.warn("No se pudo verificar la captura con {}: {}", cfg.provider, e.toString());
				return null;
			}
		});
	}
}
