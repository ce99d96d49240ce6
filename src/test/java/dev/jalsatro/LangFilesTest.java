package dev.jalsatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** The two language files hold the same keys, and each key's texts take the same number of format arguments. */
class LangFilesTest {

	/** A format specifier as java.util.Formatter reads it; group 1 = explicit index, 2 = relative index, 3 = conversion. */
	private static final Pattern SPEC = Pattern.compile("%(?:(\\d+)\\$|(<))?[-#+ 0,(]*\\d*(?:\\.\\d+)?[tT]?([a-zA-Z%])");

	@Test
	void sameKeysAndArgumentCounts() throws IOException {
		Map<String, String> en = load("en_us"), tr = load("tr_tr");
		TreeSet<String> onlyEn = new TreeSet<>(en.keySet()), onlyTr = new TreeSet<>(tr.keySet());
		onlyEn.removeAll(tr.keySet());
		onlyTr.removeAll(en.keySet());
		assertEquals("[] []", onlyEn + " " + onlyTr, "keys only in en_us / only in tr_tr");
		for (Map.Entry<String, String> e : en.entrySet())
			assertEquals(args(e.getValue()), args(tr.get(e.getKey())), "format arguments of " + e.getKey());
	}

	private static Map<String, String> load(String code) throws IOException {
		try (InputStream in = LangFilesTest.class.getResourceAsStream("/assets/jalsatro/lang/" + code + ".json")) {
			assertNotNull(in, code + ".json");
			Map<String, String> out = new LinkedHashMap<>();
			for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
					.getAsJsonObject().entrySet())
				out.put(e.getKey(), e.getValue().getAsString());
			return out;
		}
	}

	/** How many arguments the formatter consumes: one per ordinary specifier, or up to the highest explicit index. */
	static int args(String text) {
		int next = 0, max = 0;
		Matcher m = SPEC.matcher(text);
		while (m.find()) {
			String conv = m.group(3);
			if (m.group(2) != null || conv.equals("%") || conv.equals("n")) continue;
			max = Math.max(max, m.group(1) != null ? Integer.parseInt(m.group(1)) : ++next);
		}
		return max;
	}
}
