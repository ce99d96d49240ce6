package dev.jalsatro.poker;

import static host.Launch.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launch;

import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The poker table's jobs from placing it to the payout, through the launcher from the README's start command (seed 1,
 * fast bots). The table stands at 0 64 -3 facing north: parts x -1..2, z -3..-4; chairs x -1..2 at z -2 (seats 4..1),
 * 3 64 -3 (seat 0) and -2 64 -3 (seat 5). Screen clicks are in GUI pixels on the 640x360 screen.
 */
class PokerJobsTest {
	private static final String PLACE = "place poker_masasi 0 64 -3 north";
	/** Lobby buttons. */
	private static final String START = "click 200 290", BLACKJACK = "click 408 157", POKER = "click 308 157",
			DIAMOND = "click 408 179", BUYIN_UP = "click 446 201", BLINDS = "click 350 223";
	/** The villager seat buttons of seats 0, 1, 2, 4 and 5. */
	private static final String[] SEAT_BTNS = {"click 438 102", "click 424 130", "click 355 130", "click 217 130", "click 202 102"};
	/** Play buttons. */
	private static final String FOLD = "click 220 340", CALL = "click 320 340", RAISE = "click 420 340", MINUS = "click 197 316",
			PLUS = "click 245 316", ALL_IN = "click 440 316";

	/** The player with 20 emeralds sits at the table and starts poker with five villagers. */
	private static final String[] STARTED = {"give emerald 20", PLACE, "use 0 64 -3", "tick 2", START};

	private static String[] with(String[] first, String... more) {
		String[] all = new String[first.length + more.length];
		System.arraycopy(first, 0, all, 0, first.length);
		System.arraycopy(more, 0, all, first.length, more.length);
		return all;
	}

	/** The output from the first line equal to {@code from} (a marker command's error line) on. */
	private static String after(String out, String marker) {
		int i = out.indexOf("[error] unknown command: " + marker + "\n");
		assertTrue(i >= 0, out);
		return out.substring(i);
	}

	private static String between(String out, String from, String to) {
		String rest = after(out, from);
		return rest.substring(0, rest.indexOf("[error] unknown command: " + to + "\n"));
	}

	@Test
	void placeTheTable() {
		String out = Launch.run(PLACE, "place poker_masasi 3 64 -4 north", "use 3 64 -3", "as Bob use -2 64 -3",
				"as Cem use 2 64 -2", "tick", "look");
		// the second table would need the cell 2 64 -4, part 7 of the first
		has(out, "[overlay] Not enough room for the table here.\n", "[overlay] You sat down — you are the host.\n",
				"[seated] jalsatro:oturak at 3 64 -3, facing west", "[overlay] (Bob) You sat down.\n", "[overlay] (Cem) You sat down.\n");
	}

	@Test
	void breakTheTable() {
		String out = Launch.run(with(STARTED, "tick 200", CALL, "tick 2", "break 2 64 -4", "tick", "look", "break 0 64 -2",
				"break -2 64 -3", "break 0 64 -3"));
		// one item for the whole table, all chips back as emeralds (the 10 called into the pot too), no seat, no chairs, no parts
		assertTrue(out.split("\\[drop]", -1).length == 2, out);
		has(out, "[drop] jalsatro:poker_masasi x1\n", "[chat] Cashed 100 chips → 10 emeralds.\n", "[inventory] minecraft:emerald x20\n",
				"[error] nothing to break at BlockPos{x=0, y=64, z=-2}", "[error] nothing to break at BlockPos{x=-2, y=64, z=-3}",
				"[error] nothing to break at BlockPos{x=0, y=64, z=-3}");
		assertFalse(out.contains("[seated]"), out);
		// blackjack, broken mid-round after a split and a double: the 30 on the hands come back
		out = Launch.run(List.of("-Dhost.seed=13"), BlackjackJobsTest.cmds("give diamond 20", PLACE, "use 0 64 -3, tick 2", BLACKJACK,
				"tick 2", DIAMOND, "tick 2, blackjackStart, tick 5, key h, tick 65",
				"chip10, tick 1, deal, tick 45, split, tick 20, double, tick 2, break 0 64 -3, look"));
		has(out, "[chat] Cashed 100 chips → 10 diamonds.\n", "[inventory] minecraft:diamond x20\n");
	}

	@Test
	void sitDownAndTakeOverABotChair() {
		String out = Launch.run("give emerald 10", PLACE, "use 3 64 -3", "tick", "as Bob use 3 64 -3", "as Bob give emerald 10",
				START, "tick 40", "as Bob use 0 64 -3", "tick", "look");
		has(out, "[seated] jalsatro:oturak at 3 64 -3", "[overlay] (Bob) That seat is taken.\n",
				"[overlay] Bob took villager Hatice Teyze's seat.\n", "[chat] (Bob) Paid 10 emeralds → 100 chips.\n", "[text] Bob  100\n");
		assertFalse(out.contains("[text] Hatice Teyze"), out);
	}

	@Test
	void joiningAndLeavingAreNoticed() {
		String out = Launch.run(PLACE, "give emerald 10", "as Bob give emerald 10", "as Bob use 0 64 -3", "tick", "use 0 64 -3",
				"tick", "m joined", "look", "as Bob sneak on", "tick", "as Bob sneak off", "m left", "look", "as Bob use 0 64 -3", "tick",
				START, "tick 60", "as Bob sneak on", "tick");
		has(between(out, "m joined", "m left"), "[button] Start 184,283 120x20 inactive", "[text] Waiting for the host, Bob, to start…");
		// Bob stood up: the host passes to the player
		has(after(out, "m left"), "[button] ★ Player ", "[button] Start 184,283 120x20 active", "[overlay] (Bob) You sat down.\n",
				"[chat] (Bob) Paid 10 emeralds", "[chat] (Bob) Cashed 100 chips → 10 emeralds.\n", "[overlay] Bob left the table.\n");
	}

	@Test
	void thePokerScreenOpens() {
		String out = Launch.run("give emerald 10", PLACE, "use 0 64 -3", "tick", "m sat", "look", "key esc", "tick", "m esc", "look",
				"key h", "tick", "m h", "look", "key h", "tick", "m h again", "look", "key h", "tick", START, "tick 60", "m deal", "look",
				"m turn", "tick 140", "look");
		has(between(out, "m sat", "m esc"), "[screen] Poker Table\n[button] » Poker « ");
		has(between(out, "m esc", "m h"), "[screen] none\n");
		has(between(out, "m h", "m h again"), "[screen] Poker Table\n");
		has(between(out, "m h again", "m deal"), "[screen] none\n");
		has(between(out, "m deal", "m turn"), "[screen] none\n");
		has(after(out, "m turn"), "[overlay] Your turn!\n", "[screen] Poker Table\n", "[button] Fold 172,330 96x20 active");
	}

	@Test
	void theHostSetsUpTheLobby() {
		String out = Launch.run(PLACE, "use 0 64 -3", "tick", BLACKJACK, "tick", BLINDS, BUYIN_UP, DIAMOND, SEAT_BTNS[0], "tick",
				"m bj", "look", POKER, "tick", BLINDS, "tick", "m poker", "look", "as Bob use 0 64 -3", "tick", "move 5 64 0", "tick",
				"use 0 64 -3", "tick", BLACKJACK, "tick", "m guest", "look");
		has(between(out, "m bj", "m poker"), "[button] » Blackjack « ", "[button] » Diamond « ", "[button] 16 diamonds (160 chips) ",
				"[button] Bets 20–200 ", "[button] Empty 414,93 48x18 active", "[text] 4 villagers will play\n");
		has(between(out, "m poker", "m guest"), "[button] » Poker « ", "[button] Blinds 10/20 ");
		// Bob is the host now; the player's setup buttons are greyed and a click on them changes nothing
		has(after(out, "m guest"), "[text] Waiting for the host, Bob, to start…", "[button] » Poker « 260,147 96x20 inactive",
				"[button] Blackjack 360,147 96x20 inactive");
	}

	@Test
	void startAGameWithBots() {
		String out = Launch.run("give emerald 5", PLACE, "use 0 64 -3", "tick", SEAT_BTNS[0], SEAT_BTNS[1], SEAT_BTNS[2],
				SEAT_BTNS[3], SEAT_BTNS[4], "tick", START, "tick", "m alone", "key h", "tick", SEAT_BTNS[0], "tick", START, "tick",
				"key h", "tick", DIAMOND, "give diamond 12", "tick", "m paid", START, "tick 40", "look");
		// alone at poker: refused before anyone pays; then short of emeralds: nobody pays, still the lobby
		has(out.substring(0, out.indexOf("m alone")), "[overlay] At least two players are needed.\n");
		has(between(out, "m alone", "m paid"), "[chat] You need 10 emeralds to buy in.\n", "[overlay] Nobody bought in.\n");
		has(after(out, "m paid"), "[chat] Paid 10 diamonds → 100 chips.\n", "[chat] Poker started: buy-in 10 diamonds, blinds 5/10.\n",
				"[inventory] minecraft:emerald x5, minecraft:diamond x2\n", "[text] = 9 diamonds\n");
	}

	@Test
	void dealAPokerHand() {
		String out = Launch.run(with(STARTED, "tick 60", "look"));
		// blinds posted, the player's own two cards arrived (its hand is named), nobody else's hand is shown
		has(out, "[text] Poker · Dealing · Pot: 15\n", "[text] SB 5\n", "[text] BB 10\n", "[text] Your hand: Pair\n",
				"[text] Hatice Teyze  90\n", "[text] Zehra Nine  95\n");
		assertFalse(Pattern.compile("\\[text] (High card|Pair|Two pair)\n").matcher(out).find(), out);
	}

	@Test
	void foldCheckCallRaiseAndAllIn() {
		String out = Launch.run(with(STARTED, "tick 200", PLUS, PLUS, MINUS, "tick", "m raise", "look", RAISE, "tick", "m raised", "look",
				"tick 200", "m fold", "look", FOLD, "tick", "m folded", "look", "tick 310", "m call", "look", CALL, "tick 150", "m check",
				"look", CALL, "tick 100", "m allin", "look", ALL_IN, "tick 200"));
		has(between(out, "m raise", "m raised"), "[button] Raise to 30 372,330 96x20 active");
		has(between(out, "m raised", "m fold"), "[text] Raise 30\n", "[text] Player  70\n");
		has(between(out, "m fold", "m folded"), "[button] Fold 172,330 96x20 active", "[text] To call: 70\n");
		has(between(out, "m folded", "m call"), "[text] Folded\n");
		has(between(out, "m call", "m check"), "[button] Call 10 272,330 96x20 active");
		has(between(out, "m check", "m allin"), "[button] Check 272,330 96x20 active", "[text] Your hand: Two pair\n");
		has(after(out, "m allin"), "[button] All-in 415,306 50x20 active", "[overlay] Player is all-in!\n",
				"[chat] Player wins the main pot of 150 with Two pair.\n");
		assertFalse(out.contains("[overlay] You can't do that now."), out);
	}

	@Test
	void botsDecideTheirPokerMoves() {
		String out = Launch.run(with(STARTED, "tick 200", "look"));
		// before the player's first turn the villagers after the big blind folded and called on their own
		has(out, "[text] Poker · Your turn · Pot: 25\n", "[text] Fold\n", "[text] Call 10\n");
	}

	@Test
	void theTurnClockTauntsHurriesAndTimesOut() {
		String out = Launch.run(with(STARTED, "tick 200", "key esc", "tick 600", "look"));
		// two slow-play taunts in chat, the hurry notice between them, then the timeout folds the player
		String clock = out.substring(out.indexOf("[overlay] Your turn!"), out.indexOf("[overlay] Player ran out of time."));
		assertTrue(Pattern.compile("\\[chat] [^\\n]+: [^\\n]+\\n(.*\\n)*\\[overlay] Hurry up!\\n(.*\\n)*\\[chat] [^\\n]+: ")
				.matcher(clock).find(), out);
		has(out, "[text] Player  100\n", "[text] Fold\n");
	}

	@Test
	void showdownPaysThePotsAfterTheRunout() {
		String out = Launch.run(List.of("-Djalsatro.tavlaauto=true"), with(STARTED, "tick 330", "m runout", "look", "m paid", "tick 60",
				"look", "tick 2600"));
		// the player (played by the bot logic) went all-in: its winnings show only at the payout, with the hand's name
		has(between(out, "m runout", "m paid"), "[text] Poker · Showdown · Pot: 235\n", "[text] Player  0\n");
		has(after(out, "m paid"), "[chat] Player wins the main pot of 235 with Two pair.\n", "[text] Player  235\n");
		assertTrue(Pattern.compile("\\[chat] [^\\n]+ wins a side pot of \\d+ with (High card|Pair|Two pair|Three of a kind|Straight|Flush"
				+ "|Full house)\\.\n").matcher(out).find(), out);
	}
}
