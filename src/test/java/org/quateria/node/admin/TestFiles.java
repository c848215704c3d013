package org.quateria.node.admin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Properties files on free loopback ports, and waiting for the files the Client writes.
 */
final class TestFiles {

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** A FILES_PATH under dir/name with its files/ and events/ folders, and its properties file. */
	static String properties(Path dir, String name, String... lines) throws IOException {
		Path filesPath = dir.resolve(name);
		Files.createDirectories(filesPath.resolve("files"));
		Files.createDirectories(filesPath.resolve("events"));
		Path file = dir.resolve(name + ".properties");
		Files.writeString(file, "FILES_PATH=" + filesPath + "/\n" + String.join("\n", lines) + "\n");
		return file.toString();
	}

	static String waitFor(Path file) throws Exception {
		for (int i = 0; i < 300 && !Files.exists(file); i++) {
			Thread.sleep(100);
		}
		return Files.readString(file);
	}

	/** Writes one line to a FIFO that the Client reads. */
	static void send(Path fifo, String line) throws Exception {
		for (int i = 0; i < 100 && !Files.exists(fifo); i++) {
			Thread.sleep(100);
		}
		// with no reader on the pipe, the write would block for good
		CompletableFuture.runAsync(() -> {
			try {
				Files.writeString(fifo, line + "\n");
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}).get(10, TimeUnit.SECONDS);
	}
}
