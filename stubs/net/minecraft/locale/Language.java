// Stand-in for the game's Language (net.minecraft.locale): the current translation table and the lang-file reader.
package net.minecraft.locale;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public abstract class Language {
	private static final Pattern INT_FORMAT = Pattern.compile("%(\\d+\\$)?d");

	/** Until the client injects its language: no translations, every key answers with its default. */
	private static volatile Language instance = new Language() {
		@Override
		public String getOrDefault(String key, String defaultValue) {
			return defaultValue;
		}

		@Override
		public boolean has(String key) {
			return false;
		}
	};

	public static Language getInstance() {
		return instance;
	}

	/** Stand-in: the game sets the language this way when its resources load. */
	public static void inject(Language language) {
		instance = language;
	}

	public abstract String getOrDefault(String key, String defaultValue);

	public abstract boolean has(String key);

	public String getOrDefault(String key) {
		return getOrDefault(key, key);
	}

	/** A flat JSON object of strings; integer placeholders (%d, %1$d) become %s forms. */
	public static void loadFromJson(InputStream in, BiConsumer<String, String> output) {
		JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		for (Map.Entry<String, JsonElement> e : o.entrySet()) {
			output.accept(e.getKey(), INT_FORMAT.matcher(e.getValue().getAsString()).replaceAll("%$1s"));
		}
	}
}
