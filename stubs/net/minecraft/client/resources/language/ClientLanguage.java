// Stand-in for the game's ClientLanguage (net.minecraft.client.resources.language): every assets/*/lang/<code>.json over en_us.
package net.minecraft.client.resources.language;

import java.io.File;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.locale.Language;

public class ClientLanguage extends Language {
	private final Map<String, String> storage;

	private ClientLanguage(Map<String, String> storage) {
		this.storage = storage;
	}

	/** en_us first, then the chosen language over it. */
	public static ClientLanguage loadFrom(String code) {
		Map<String, String> storage = new HashMap<>();
		for (String c : code.equals("en_us") ? List.of("en_us") : List.of("en_us", code)) {
			Pattern file = Pattern.compile("assets/[a-z0-9_.-]+/lang/" + Pattern.quote(c) + "\\.json");
			try {
				ClassLoader loader = ClientLanguage.class.getClassLoader();
				// Unlike the game, which reads lang files through the resource manager in pack
				// order, this scans every classpath assets folder, so for files of one language
				// the classpath order decides which value wins.
				for (Enumeration<URL> roots = loader.getResources("assets"); roots.hasMoreElements(); ) {
					for (String name : list(roots.nextElement())) {
						if (!file.matcher(name).matches()) continue;
						try (InputStream in = loader.getResourceAsStream(name)) {
							if (in != null) Language.loadFromJson(in, storage::put);
						}
					}
				}
			} catch (Exception e) {
				host.Out.line("error", "language " + c + ": " + e);
			}
		}
		return new ClientLanguage(storage);
	}

	/** Names (assets/...) of the files under one classpath "assets" folder, in a directory or a jar. */
	private static List<String> list(URL assets) throws Exception {
		if (assets.getProtocol().equals("jar")) {
			JarURLConnection conn = (JarURLConnection) assets.openConnection();
			conn.setUseCaches(false);
			try (JarFile jar = conn.getJarFile()) {
				return jar.stream().map(JarEntry::getName).toList();
			}
		}
		Path root = Path.of(assets.toURI());
		try (Stream<Path> files = Files.walk(root)) {
			return files.map(p -> "assets/" + root.relativize(p).toString().replace(File.separatorChar, '/')).toList();
		}
	}

	@Override
	public String getOrDefault(String key, String defaultValue) {
		return storage.getOrDefault(key, defaultValue);
	}

	@Override
	public boolean has(String key) {
		return storage.containsKey(key);
	}
}
