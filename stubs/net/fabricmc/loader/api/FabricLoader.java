// Stand-in for Fabric Loader's FabricLoader (net.fabricmc.loader.api): the config directory under the game directory.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public interface FabricLoader {
	static FabricLoader getInstance() {
		return () -> {
			Path dir = Path.of(System.getProperty("host.gameDir", "run")).resolve("config");
			try {
				return Files.createDirectories(dir);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		};
	}

	/** host.gameDir (default "run") + "/config", created if missing. */
	Path getConfigDir();
}
