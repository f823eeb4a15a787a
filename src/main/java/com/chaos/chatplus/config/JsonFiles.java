package com.chaos.chatplus.config;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Supplier;

/** Lectura y escritura de los JSON de la configuración. */
public final class JsonFiles {

	private JsonFiles() {
	}

	/**
	 * Lee {@code file}; si no existe (o está vacío) devuelve {@code fallback}. Un JSON mal formado
	 * lanza IOException, así quien llama conserva el archivo y lo que tenía cargado.
	 */
	public static <T> T read(Path file, Gson gson, Class<T> type, Supplier<T> fallback) throws IOException {
		if (!Files.exists(file)) {
			return fallback.get();
		}
		try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			T value = gson.fromJson(in, type);
			// Gson gives null for an empty file.
			return value != null ? value : fallback.get();
		} catch (JsonParseException e) {
			throw new IOException("JSON no válido en " + file, e);
		}
	}

	/** Escribe {@code value} en un temporal y lo mueve encima: nunca queda un archivo a medias. */
	public static void write(Path file, Gson gson, Object value) throws IOException {
		Path dir = file.toAbsolutePath().getParent();
		Files.createDirectories(dir);
		Path tmp = Files.createTempFile(dir, file.getFileName().toString(), ".tmp");
		try {
			Files.writeString(tmp, gson.toJson(value), StandardCharsets.UTF_8);
			try {
				Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException e) {
				Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
			}
		} finally {
			// Only left behind when writing or moving failed.
			Files.deleteIfExists(tmp);
		}
	}
}
