package dev.jalsatro.tavla;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import host.Launch;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The Tavla jobs from the start command. The table stands at 0 64 -5 facing north, so board x = world x and board
 * z = world z + 5 (white's side, points 1-12, is the south half, where the player stands).
 */
class TavlaJobsTest {
	private static final String TABLE = "place tavla_masasi 0 64 -5 north", CLICK = "use 0 64 -5";

	/**
	 * A whole game Player (white) against Ali (black), stake 18 each, played by taps. Tokens: W/B the player clicks to
	 * roll, b Ali acts without rolling; a point 1-24, bar or off: a tap there; u: sneak-click; R: reload;
	 * L: 30 ticks, then look. The dice come from seed 1: Ali opens 4-5, taps an empty point, chains both dice from 12
	 * to 21; Player rolls 5-5, taps a blocked target, moves, undoes, chains 13 to 3; Ali hits the blot on 3 with his
	 * last die; Player rolls 1-1 and enters from the bar; reload; the rest plays to a mars for white, borne off on the tray
	 * (worked out once against these dice: white's moves are TavlaBot's best line, black's random legal ones).
	 */
	private static final String GAME = "L b 3 12 21 W 13 12 8 13 8 8 3 u 13 3 13 8 13 8 B 12 16 1 3 W L 24 L R L 24 23 23 22 22 21 B 5 16 22 "
			+ "W 6 2 8 2 B 17 18 12 17 W 6 5 5 1 B 4 W 24 23 23 18 B 3 4 W 24 22 21 18 B 5 17 21 W 6 1 8 2 B 19 21 19 24 "
			+ "W 8 6 22 18 B 4 5 17 23 W 6 4 8 2 B 3 12 17 W 8 6 4 1 B 3 5 23 24 W 18 14 18 14 18 14 6 2 "
			+ "B 17 23 17 23 12 18 18 24 W 13 8 14 8 B 19 24 19 22 W 13 11 11 8 B 21 23 19 22 W 2 1 8 4 B 5 10 5 9 "
			+ "W 4 2 14 9 B W 9 6 14 8 B 4 10 12 W 6 5 8 5 B W 8 4 8 2 L B W 1 off 4 off B W 6 off 6 off 5 off 5 off "
			+ "B 4 W 2 off 2 off B 4 22 23 W 2 off 2 off B 12 15 4 8 W 2 off 2 off B 3 8 3 6 W 1 off 1 off B 15 19 8 13 W 1 off";

	private static String game;

	private static synchronized String game() {
		if (game != null) return game;
		List<String> c = new ArrayList<>(List.of("give tavla_masasi", TABLE, "tick", "look",
				"give emerald_block 2", "give emerald 1", CLICK, CLICK, CLICK, "tick", "look",
				"as Ali " + CLICK, "as Ali give emerald 30", "as Ali " + CLICK, CLICK, "as Eve " + CLICK));
		String who = "";
		for (String t : GAME.split(" ")) {
			switch (t) {
				case "W", "B", "b" -> {
					who = t.equals("W") ? "" : "as Ali ";
					if (!t.equals("b")) c.add(who + CLICK);
				}
				case "u" -> c.addAll(List.of(who + "sneak on", who + CLICK, who + "sneak off"));
				case "R" -> c.add("reload");
				case "L" -> c.addAll(List.of("tick 30", "look"));
				default -> c.add(who + tap(t));
			}
		}
		c.addAll(List.of("tick", "look", CLICK, "tick 120", "look"));
		return game = Launch.run(c.toArray(String[]::new));
	}

	/** A right click on the table top over a point, the bar or the tray (points 1-12 on the south half). */
	private static String tap(String at) {
		double w = 0.85 / 6, x = 1.93, z = 0.5;
		if (at.equals("bar")) x = 0.96;
		else if (!at.equals("off")) {
			int p = Integer.parseInt(at);
			x = (p <= 6 ? 1.01 + (6 - p) * w : p <= 12 ? 0.06 + (12 - p) * w : p <= 18 ? 0.06 + (p - 13) * w : 1.01 + (p - 19) * w) + w / 2;
			z = p <= 12 ? 0.8 : 0.2;
		}
		return String.format(Locale.ROOT, "use %d 64 -5 %.3f 64.8125 %.3f", x < 1 ? 0 : 1, x, z - 5);
	}

	/** The output from each look on (element 0 is what came before the first). */
	private static String[] looks(String out) {
		return out.split("\\[screen] none\n");
	}

	private static int count(String out, String s) {
		return out.split(Pattern.quote(s), -1).length - 1;
	}

	private static void has(String out, String... lines) {
		for (String l : lines) assertTrue(out.contains(l + "\n"), l + " missing in:\n" + out);
	}

	private static List<String> talk(String cat) {
		JsonObject lang = JsonParser.parseReader(new InputStreamReader(TavlaJobsTest.class.getResourceAsStream("/assets/jalsatro/lang/en_us.json"),
				StandardCharsets.UTF_8)).getAsJsonObject();
		List<String> l = new ArrayList<>();
		for (int i = 0; lang.has("jalsatro.tavla.talk." + cat + "." + i); i++) l.add(lang.get("jalsatro.tavla.talk." + cat + "." + i).getAsString());
		return l;
	}

	@Test
	void placeTheTable() {
		String out = game();
		assertFalse(out.contains("[error]"), out);
		// the empty board: tag and frame caption say so, the tray is labelled on both halves
		assertTrue(looks(out)[1].startsWith("[text] Free table\n[text] BORNE OFF\n[text] BORNE OFF\n[text] Free table\n[inventory] empty\n"), out);
	}

	@Test
	void sitAsHostAndStake() {
		String out = game();
		has(out, "[overlay] Stake: 9 emeralds", "[overlay] You sit as white. Waiting for an opponent.", "[overlay] Stake: 18 emeralds");
		has(looks(out)[2], "[text] Player is waiting for an opponent", "[text] Pot: 18 emeralds", "[text] Waiting for an opponent…   Pot: 18 emeralds",
				"[inventory] minecraft:emerald x1");
		// the cap: 5 emeralds and 63 blocks make 572; the 64th block would pass 576 and stays in the hand
		String cap = stakes();
		has(cap, "[overlay] Stake: 572 emeralds", "[overlay] The stake limit is 576 emeralds.");
		has(looks(cap)[2], "[text] Pot: 572 emeralds", "[inventory] minecraft:emerald_block x1");
	}

	private static String stakes;

	/** Host stakes 5 and leaves; sits again and stakes up to the cap; Ali joins paying 572; Player breaks the other half. */
	private static synchronized String stakes() {
		if (stakes != null) return stakes;
		List<String> c = new ArrayList<>(List.of(TABLE, "give emerald 5"));
		c.addAll(Collections.nCopies(5, CLICK));
		c.addAll(List.of("sneak on", CLICK, "sneak off", "tick", "look"));
		c.addAll(Collections.nCopies(5, CLICK));
		c.add("give emerald_block 64");
		c.addAll(Collections.nCopies(64, CLICK));
		c.addAll(List.of("tick", "look", "as Ali give emerald 571", "as Ali " + CLICK, "as Ali give emerald 1", "as Ali " + CLICK,
				"break 1 64 -5", "tick", "look"));
		return stakes = Launch.run(c.toArray(String[]::new));
	}

	@Test
	void hostLeavesBeforeTheStart() {
		String[] l = looks(stakes());
		has(l[0], "[overlay] Stake: 5 emeralds", "[overlay] Table closed; the stake was refunded.");
		has(l[1], "[text] Free table", "[inventory] minecraft:emerald x5");
	}

	@Test
	void secondPlayerJoinsAndTheMatchStarts() {
		String out = game();
		// without emeralds enough Ali is refused; with them, he pays and the opening dice decide
		has(out, "[overlay] (Ali) You need 18 emeralds to match the stake.", "[chat] Player vs Ali — opening roll 4-5, Ali starts!",
				"[chat] (Ali) Player vs Ali — opening roll 4-5, Ali starts!", "[overlay] (Ali) Your move.");
		has(looks(out)[3], "[text] Player  |  Ali  |  Pot: 36 emeralds", "[text] Ali to move (4-5)");
		has(stakes(), "[overlay] (Ali) You need 572 emeralds to match the stake.", "[chat] (Ali) Player vs Ali — opening roll 4-5, Ali starts!");
	}

	private static String bot;

	/** A villager game: Player stakes a block (refunded), plays one turn, is slow, reloads, resigns. */
	private static synchronized String bot() {
		if (bot != null) return bot;
		// the refund joins the emerald in slot 2, so the hand is empty for the sneak-clicks
		return bot = Launch.run(TABLE, "give emerald_block 1", "give emerald 1", CLICK, CLICK, CLICK, "tick 20", "look", "tick 22", "look",
				"tick 40", "look", CLICK, tap("8"), tap("3"), tap("6"), tap("3"), "tick 200", "look", "tick 720", "look",
				"reload", "tick", "look", "sneak on", CLICK, CLICK, "sneak off", "tick 20", "look");
	}

	@Test
	void hostPlaysAVillager() {
		String[] l = looks(bot());
		has(l[0], "[overlay] Click again within 5 seconds to play a villager.", "[overlay] Villager games have no stake; refunded.",
				"[particle] minecraft:poof");
		Matcher m = Pattern.compile("\\[chat] Player vs (.+) — opening roll 4-5, \\1 starts!\n").matcher(l[0]);
		assertTrue(m.find(), l[0]);
		String name = m.group(1);
		has(l[1], "[inventory] minecraft:emerald x10");
		// the bot wakes 30 ticks after the start (tick 30, in l[1]) and plays one checker per wake, the next 13-20 ticks later
		assertEquals(1, count(l[1], "cherry_wood.place"), l[1]);
		assertEquals(1, count(l[2], "cherry_wood.place"), l[2]);
		has(l[2], "[overlay] Your turn — roll the dice!");
		// after Player's 5-3 (8-3, 6-3) the bot rolls and moves by itself, then it is Player's roll again
		has(l[3], "[overlay] Player rolled 5-3.");
		assertTrue(Pattern.compile("\\[overlay] " + Pattern.quote(name) + " rolled \\d-\\d\\.\n(.*\n)*\\[overlay] Your turn — roll the dice!\n")
				.matcher(l[3]).find(), l[3]);
		has(l[4], "[text] Player to roll");
	}

	@Test
	void rollTheDice() {
		String out = game();
		has(out, "[overlay] Player rolled 5-5.", "[overlay] (Ali) Player rolled 5-5.", "[sound] minecraft:block.bone_block.hit");
		// no legal move: the turn passes at once to the other player
		has(out, "[overlay] Ali rolled 6-6: no legal move.\n[overlay] (Ali) Ali rolled 6-6: no legal move.\n[overlay] Your turn — roll the dice!");
	}

	@Test
	void moveCheckers() {
		String out = game();
		// mistakes: an empty point, a target held by the other side
		has(out, "[overlay] (Ali) That checker can't move.", "[overlay] You can't move there.");
		// Ali's tap on 21 plays both dice from 12 and passes the turn
		has(out, "[overlay] (Ali) That checker can't move.\n[sound] minecraft:ui.button.click\n[sound] minecraft:block.cherry_wood.place\n"
				+ "[overlay] Your turn — roll the dice!");
		// the hit with Ali's last die still tells both players (S1), then the turn passes
		has(out, "[sound] minecraft:block.cherry_wood.break\n[overlay] Ali hit a checker!\n[overlay] (Ali) Ali hit a checker!\n"
				+ "[sound] minecraft:block.cherry_wood.place\n[overlay] Your turn — roll the dice!");
		assertEquals(9, count(out, "[overlay] (Ali) Player hit a checker!"), out);
		// Player's checker on the bar is picked already: the caption asks for the target; after the entry, a source
		String[] l = looks(out);
		has(l[4], "[text] Player to move (1-1)", "[text] Pick where it goes");
		has(l[5], "[text] Your move: pick a checker   Pot: 36 emeralds");
		// all 15 white checkers went to the tray by taps on it: the game is won
		has(out, "[chat] Player wins with a mars (gammon)!");
	}

	@Test
	void undoThisTurn() {
		has(game(), "[overlay] Move undone.\n[sound] minecraft:block.cherry_wood.hit");
	}

	@Test
	void resign() {
		String[] l = looks(bot());
		has(l[6], "[overlay] Sneak-click again within 5 seconds to resign.", "[chat] Player resigned.");
		Matcher m = Pattern.compile("\\[chat] (.+) wins!\n").matcher(l[6]);
		assertTrue(m.find(), l[6]);
		assertFalse(l[6].contains("takes the pot"), l[6]);
		assertTrue(l[7].startsWith("[text] " + m.group(1) + " won\n"), l[7]);
	}

	@Test
	void winAndMars() {
		String out = game();
		has(out, "[chat] Player wins with a mars (gammon)!", "[chat] (Ali) Player wins with a mars (gammon)!",
				"[chat] Player takes the pot: 36 emeralds.", "[sound] minecraft:entity.player.levelup", "[particle] minecraft:totem_of_undying");
		String[] l = looks(out);
		// the pot joins the emerald Player kept: 1 + 36
		has(l[l.length - 2], "[text] Player won with a mars", "[inventory] minecraft:emerald x37");
	}

	@Test
	void anAbsentPlayer() {
		String out = Launch.run(TABLE, "give emerald 2", CLICK, CLICK, "move 0 64 20", "tick 580", "look", "tick 40", "look",
				"move 0 64 0", CLICK, CLICK, "as Ali give emerald 2", "as Ali " + CLICK, "as Ali move 0 64 30", "tick 20", "look", "tick 600", "look");
		String[] l = looks(out);
		// a waiting table is closed after 30 s away, the stake refunded
		assertFalse(l[0].contains("Table closed"), l[0]);
		has(l[1], "[chat] Table closed; the stake was refunded.");
		// in a game: the opponent is told once, then the absent player forfeits and the pot is paid
		has(l[2], "[inventory] minecraft:emerald x2", "[overlay] Ali left the table — they forfeit if they don't come back.");
		assertEquals(1, count(out, "left the table"), out);
		has(l[3], "[chat] Ali stayed away and forfeits.", "[chat] Player wins!", "[chat] Player takes the pot: 4 emeralds.");
		has(l[4], "[text] Player won", "[inventory] minecraft:emerald x4");
	}

	@Test
	void breakTheTable() {
		String[] l = looks(stakes());
		has(l[2], "[chat] The table was broken; stakes refunded.", "[chat] (Ali) The table was broken; stakes refunded.");
		assertEquals(1, count(l[2], "[drop]"), l[2]);
		has(l[2], "[drop] jalsatro:tavla_masasi x1");
		// Player's 572 back in stacks of 64; the table is gone (nothing drawn)
		has(l[3], "[inventory] minecraft:emerald_block x1, " + "minecraft:emerald x64, ".repeat(8) + "minecraft:emerald x60");
		assertFalse(l[3].contains("[text]"), l[3]);
	}

	@Test
	void theBotTalks() {
		String[] l = looks(bot());
		// the greeting in a speech bubble, between the tag and the tray captions
		Matcher m = Pattern.compile("to move \\(4-5\\)\n((\\[text] .*\n)+?)\\[text] BORNE OFF\n").matcher(l[1]);
		assertTrue(m.find(), l[1]);
		assertTrue(talk("greet").contains(m.group(1).replace("[text] ", "").trim().replace("\n", " ")), m.group(1));
		// Player is slow to roll: two taunts, in chat
		List<String> slow = talk("slow");
		Matcher t = Pattern.compile("\\[chat] .+: (.+)\n").matcher(l[4]);
		int n = 0;
		while (t.find()) {
			assertTrue(slow.contains(t.group(1)), t.group());
			n++;
		}
		assertEquals(2, n, l[4]);
	}

	@Test
	void textForEveryone() {
		String out = game();
		String[] l = looks(out);
		// name tag (players, pot; whose move), tray captions, frame caption for a player who waits
		assertTrue(l[3].startsWith("[text] Player  |  Ali  |  Pot: 36 emeralds\n[text] Ali to move (4-5)\n[text] BORNE OFF\n[text] BORNE OFF\n"
				+ "[text] Ali is moving   Pot: 36 emeralds\n"), l[3]);
		// a stack of more than five shows its count
		has(l[l.length - 3], "[text] 6");
		has(out, "[overlay] It's not your turn.", "[overlay] (Eve) Player vs Ali in progress.");
		// a click on the finished board, then the board resets
		has(l[l.length - 2], "[overlay] The game is over — the board resets in a moment.");
		has(l[l.length - 1], "[text] Free table");
	}

	@Test
	void reloadKeepsTheGame() {
		String[] l = looks(game());
		// before and after the reload the same board text; the game then goes on to its end
		assertEquals(l[5].replaceAll("(?s)\\[inventory].*", ""), l[6].replaceAll("(?s)\\[inventory].*", ""));
		has(l[6], "[text] Player  |  Ali  |  Pot: 36 emeralds", "[text] Player to move (1-1)");
		has(game(), "[chat] Player wins with a mars (gammon)!");
		// the villager game too: same players, Player to roll
		String[] b = looks(bot());
		String tag = b[5].substring(0, b[5].indexOf("\n[text] Player to roll\n"));
		assertTrue(b[6].startsWith(tag + "\n[text] Player to roll\n"), b[6]);
	}
}
