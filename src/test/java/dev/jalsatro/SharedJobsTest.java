package dev.jalsatro;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import host.Launch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The shared jobs (common.md §1), each from the launcher as a user runs it, with one harmless mistake. */
class SharedJobsTest {
	/** An Okey table north of the player; the player sits on its south chair (the menu opens). */
	private static final String[] SIT_AT_OKEY = {"place okey_masasi 0 64 -3 north", "use 0 64 -2", "tick"};
	/** The Okey menu's Start button, and the buttons of the settings screen (launcher GUI pixels). */
	private static final String START = "click 259 265", SETTINGS = "click 405 85", ENGLISH = "click 420 89",
			SCREEN_KEY = "click 400 126", BUBBLES = "click 300 245", RESET_KEYS = "click 250 271", DONE = "click 380 271";

	private static String[] cmds(Object... parts) {
		List<String> out = new ArrayList<>();
		for (Object p : parts) {
			if (p instanceof String[] a) out.addAll(Arrays.asList(a));
			else out.add((String) p);
		}
		return out.toArray(String[]::new);
	}

	/** What each `look` printed, in order (from its [screen] line to the next look). */
	private static String[] looks(String out) {
		String[] parts = out.split("\n(?=\\[screen] )");
		return Arrays.copyOfRange(parts, 1, parts.length);
	}

	@Test
	void modStartRegistersBlocksItemsEntitiesSeatAndSounds() {
		String[] ticks = new String[25];
		Arrays.fill(ticks, "tick 3");
		String out = Launch.run(cmds("place okey_masasi 0 64 -10 north",
				// mistake: a poker table that would overlap the Okey table's south chair
				"place poker_masasi 1 64 -8 north", "place tavla_masasi 4 64 -2 north",
				"give emerald 10", "place poker_masasi 0 64 -3 north", "use 0 64 -3", "tick", "click 244 293", ticks, "look"));
		assertTrue(out.contains("Jalsatro yüklendi."), out);
		assertTrue(out.contains("[tab] jalsatro:tavla_masasi jalsatro:okey_masasi jalsatro:poker_masasi\n"), out);
		assertTrue(out.contains("[overlay] Not enough room for the table here.\n"), out);
		// the three block entities are drawn by their renderers (Okey's empty seats, Tavla's tag), the HUD by the client's
		String look = looks(out)[0];
		assertTrue(look.contains("[text] —\n") && look.contains("[text] Free table\n") && look.contains("[text] Poker · "), look);
		assertTrue(look.contains("[seated] jalsatro:oturak at 0 64 -2, facing north"), look);
		for (String sound : List.of("shuffle", "card", "chip", "chip_soft")) {
			assertTrue(out.contains("[sound] jalsatro:poker." + sound + "\n"), sound + "\n" + out);
		}
		assertFalse(out.contains("[error]"), out);
	}

	@Test
	void chairSeatsFacingTheTableLimitsTheHeadAndDropsBehind() {
		String out = Launch.run("place okey_masasi 0 64 -3 north", "as Bob use 0 64 -2",
				// mistake: the south chair is Bob's
				"use 0 64 -2", "use 1 64 -3", "tick", "key esc",
				// looking straight back (east) turns the head only 110° off the seat's west
				"aim 4 64 -3", "tick", "look", "sneak on", "tick", "sneak off", "look");
		assertTrue(out.contains("[overlay] That seat is taken.\n"), out);
		String[] looks = looks(out);
		assertTrue(looks[0].contains("[seated] jalsatro:oturak at 1 64 -3, facing west, looking -20\n"), looks[0]);
		assertTrue(looks[1].contains("[standing] 2.50 64.00 -2.50\n"), looks[1]);
	}

	@Test
	void languageFollowsTheGameOrTheSettingAndIsReadAtTheNextStart(@TempDir Path dir) throws IOException {
		Path config = dir.resolve("config/jalsatro-client.properties");
		Files.createDirectories(config.getParent());
		// mistake: a config file that is not text
		Files.write(config, new byte[] {(byte) 0xC3, 0x28, (byte) 0xFF});
		String first = Launch.run(dir, cmds(SIT_AT_OKEY, "look", "lang tr_tr", "tick", "look", SETTINGS, ENGLISH, "tick", "look"));
		assertTrue(first.contains("Jalsatro ayarları okunamadı"), first);
		String[] looks = looks(first);
		assertTrue(looks[0].startsWith("[screen] Okey Table\n"), looks[0]);
		assertTrue(looks[1].startsWith("[screen] Okey Masası\n"), looks[1]);
		assertTrue(looks[2].startsWith("[screen] Settings\n") && looks[2].contains("[button] Done "), looks[2]);
		assertTrue(Files.readString(config).contains("language=en_us"), Files.readString(config));
		String second = Launch.run(dir, cmds("lang tr_tr", SIT_AT_OKEY, "look"));
		assertTrue(looks(second)[0].startsWith("[screen] Okey Table\n"), second);
	}

	@Test
	void settingsScreenRebindsKeysSwitchesBubblesAndReturns() {
		String out = Launch.run(cmds(SIT_AT_OKEY, SETTINGS, SCREEN_KEY, "look", "key esc", "look", SCREEN_KEY, "key g", BUBBLES, "look",
				DONE, "look", START, "tick 40", "key h", "tick", "look", "key g", "tick", "look", "click 540 15", RESET_KEYS, "look"));
		String[] looks = looks(out);
		assertTrue(looks[0].contains("[button] Press a key… "), looks[0]);
		// Esc cancels: still H, and the screen stays
		assertTrue(looks[1].startsWith("[screen] Settings\n") && looks[1].contains("[button] H 354,116 "), looks[1]);
		assertTrue(looks[2].contains("[button] G 354,116 ") && looks[2].contains("[button] Speech bubbles: Off "), looks[2]);
		assertTrue(looks[3].startsWith("[screen] Okey Table\n"), looks[3]);
		// in the match the greeting bubbles stay off, H does nothing, G opens the menu
		assertTrue(looks[4].startsWith("[screen] none\n"), looks[4]);
		assertFalse(Stream.of(looks[4].split("\n")).anyMatch(SharedJobsTest::isTalk), looks[4]);
		assertTrue(looks[5].startsWith("[screen] Okey Table\n"), looks[5]);
		// from the match's menu (its Settings button is at the top), reset keys: H again
		assertTrue(looks[6].contains("[button] H 354,116 "), looks[6]);
	}

	@Test
	void villagersAndDealerAreDrawnWithLooksAndBubbles() {
		String out = Launch.run(cmds(SIT_AT_OKEY, "place poker_masasi 0 64 6 south", START, "as Bob use 0 64 6", "tick 40", "look",
				// mistake: watching from too far away
				"move 0 64 25", "tick", "look", "move 0 64 0", "tick", "look"));
		String[] looks = looks(out);
		String seated = looks[0];
		assertTrue(seated.contains("[model] entity_cutout minecraft:textures/entity/villager/villager.png\n"), seated);
		assertTrue(seated.contains("[model] entity_cutout minecraft:textures/entity/villager/type/"), seated);
		assertTrue(seated.contains("[model] entity_cutout minecraft:textures/entity/villager/profession/"), seated);
		assertTrue(seated.contains("[text] Dealer\n"), seated);
		assertTrue(Stream.of(seated.split("\n")).anyMatch(SharedJobsTest::isTalk), seated);
		assertFalse(Stream.of(looks[1].split("\n")).anyMatch(SharedJobsTest::isTalk), looks[1]);
		assertFalse(looks[1].contains("[text] Dealer\n"), looks[1]);
		// close by and standing: the bots' name tags, and the bubble again
		assertTrue(looks[2].contains("[text] Hatice Teyze\n"), looks[2]);
		assertTrue(Stream.of(looks[2].split("\n")).anyMatch(SharedJobsTest::isTalk), looks[2]);
	}

	@Test
	void hudLayersOnlyWhileSeatedAtTheirTable() {
		String out = Launch.run(cmds("place poker_masasi 0 64 6 south",
				// mistake: the menu key while standing
				"key h", "tick", "look", SIT_AT_OKEY, "key esc", "tick", "look", "move 0 64 0", "use 0 64 6", "tick", "key esc", "tick", "look"));
		String[] looks = looks(out);
		assertTrue(looks[0].startsWith("[screen] none\n") && !looks[0].contains("Lobby") && !looks[0].contains("Poker · "), looks[0]);
		assertTrue(looks[1].contains("[text] Lobby — press H for the table menu\n") && !looks[1].contains("Poker · "), looks[1]);
		assertTrue(looks[2].contains("[text] Poker · Lobby\n") && !looks[2].contains("Lobby — press"), looks[2]);
	}

	/** Whether a line of drawn text is (the start of) a villager's talk line. */
	private static boolean isTalk(String line) {
		if (!line.startsWith("[text] ")) return false;
		String t = line.substring(7);
		return TALK.stream().anyMatch(s -> s.startsWith(t) && t.length() > 3);
	}

	private static final List<String> TALK = talk();

	private static List<String> talk() {
		try (InputStream in = SharedJobsTest.class.getResourceAsStream("/assets/jalsatro/lang/en_us.json")) {
			List<String> out = new ArrayList<>();
			for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
				if (e.getKey().contains(".talk.")) out.add(e.getValue().getAsString());
			}
			return out;
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
}
