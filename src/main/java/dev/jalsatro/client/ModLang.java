package dev.jalsatro.client;

import dev.jalsatro.Jalsatro;

import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;

import org.jspecify.annotations.Nullable;

/**
 * Istemci ayarlari ve mod dili. Kendi ceviri tablolarini
 * (assets/jalsatro/lang/{tr_tr,en_us}.json) tutar; dil secimi
 * jalsatro-client.properties dosyasindaki "language" anahtarinda
 * (auto | tr_tr | en_us) saklanir. "auto" oyun dilini izler.
 */
public final class ModLang {
	public static final String TR = "tr_tr";
	public static final String EN = "en_us";
	/** Varsayilan: oyun dilini izler. */
	public static final String AUTO = "auto";

	private static final String KEY = "language";
	/** Suanki ayar: "auto" | TR | EN. */
	private static String lang = AUTO;

	/** Ceviri tablolari: dil -> (anahtar -> deger). Ilk kullanimda bir kez yuklenir. */
	private static final Map<String, Map<String, String>> TABLES = new ConcurrentHashMap<>();

	private static final Properties CONFIG = new Properties();

	private ModLang() {
	}

	/** Secili ayar: auto | tr_tr | en_us. */
	public static String setting() {
		return lang;
	}

	/** Fiili dil: setting() TR/EN ise o; auto ise oyun dilinden (Türkçe → TR, yoksa EN). */
	public static String lang() {
		if (!AUTO.equals(lang))
			return lang;
		try {
			Minecraft mc = Minecraft.getInstance();
			String code = mc != null && mc.options != null ? mc.options.languageCode : null;
			// Locale.ROOT keeps the lowercasing independent of the system locale. For example,
			// "tr_tr" gives TR and "de_de" gives EN.
			return code != null && code.toLowerCase(Locale.ROOT).startsWith("tr") ? TR : EN;
		} catch (Throwable t) {
			return EN; // istemci/oyun hazir degilse guvenli varsayilan
		}
	}

	public static void setLang(String l) {
		// Only an exact "en_us" or "tr_tr" is kept. Anything else, null included, becomes AUTO,
		// and the change is saved at once.
		lang = EN.equals(l) ? EN : TR.equals(l) ? TR : AUTO;
		CONFIG.setProperty(KEY, lang);
		save();
	}

	/**
	 * Anahtarin fiili dildeki cevirisini dondurur (eksikse ingilizce yedek), yoksa null.
	 * Yalniz "jalsatro" iceren anahtarlar ele alinir; digerleri icin null doner.
	 */
	public static @Nullable String translate(String key) {
		if (!key.contains("jalsatro"))
			return null;
		String l = lang();
		String v = table(l).get(key);
		// English is tried as a fallback only when it was not already the language looked up.
		if (v == null && !l.equals(EN))
			v = table(EN).get(key);
		return v;
	}

	/** Bir dilin ceviri tablosu; ilk istekte kaynaktan bir kez yuklenir. */
	private static Map<String, String> table(String l) {
		// A missing or unreadable file still caches an empty map, so a failed load is never
		// retried.
		return TABLES.computeIfAbsent(l, k -> {
			Map<String, String> m = new HashMap<>();
			try (InputStream in = ModLang.class.getResourceAsStream("/assets/jalsatro/lang/" + k + ".json")) {
				if (in != null)
					Language.loadFromJson(in, m::put);
			} catch (Exception e) {
				Jalsatro.LOGGER.warn("Dil dosyası okunamadı: {} ({})", k, e.toString());
			}
			return m;
		});
	}

	private static Path file() {
		return FabricLoader.getInstance().getConfigDir().resolve("jalsatro-client.properties");
	}

	public static void load() {
		try {
			Path f = file();
			if (Files.exists(f)) {
				try (Reader r = Files.newBufferedReader(f)) {
					CONFIG.load(r);
				}
			}
		} catch (Exception e) {
			Jalsatro.LOGGER.warn("Jalsatro ayarları okunamadı: {}", e.toString());
		}
		String v = CONFIG.getProperty(KEY, AUTO);
		lang = EN.equals(v) ? EN : TR.equals(v) ? TR : AUTO;
		// Eski "lang" anahtarini temizle.
		CONFIG.remove("lang");
		table(TR); // tablolari onceden yukle
		table(EN);
	}

	public static boolean flag(String key, boolean def) {
		String v = CONFIG.getProperty(key);
		// parseBoolean turns any value other than "true" (in any case) into false, so a malformed
		// value gives false, not def.
		return v == null ? def : Boolean.parseBoolean(v);
	}

	public static void setFlag(String key, boolean v) {
		CONFIG.setProperty(key, String.valueOf(v));
		save();
	}

	private static void save() {
		try {
			Path f = file();
			// The whole file is rewritten each time. A failed write is only logged, and the
			// in-memory setting stays.
			Files.createDirectories(f.getParent());
			try (Writer w = Files.newBufferedWriter(f)) {
				CONFIG.store(w, "Jalsatro istemci ayarlari (language: auto / tr_tr / en_us)");
			}
		} catch (Exception e) {
			Jalsatro.LOGGER.warn("Jalsatro ayarları kaydedilemedi: {}", e.toString());
		}
	}
}
