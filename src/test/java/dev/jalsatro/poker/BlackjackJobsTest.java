package dev.jalsatro.poker;

import static host.Launch.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launch;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The blackjack table's jobs from the start command on (jobs 13-24), through the launcher. The table stands at 0 64 -3
 * facing north; clicks are GUI pixels on the 640x360 screen. Most jobs read one session of fifteen rounds for diamonds
 * with seed 13 (found by running: its shoe gives a pair at once, a dealer ace twice, a natural, a push and a dealer
 * natural under a ten); every move was chosen by looking at the screen, as a player would.
 */
class BlackjackJobsTest {
	private static final String START = "place poker_masasi 0 64 -3 north, use 0 64 -3, tick 2, click 408 157, tick 2";
	private static String session;

	/** Command lines from comma-separated parts; a button's name stands for a click on it, "m x" is a marker. */
	static String[] cmds(String... parts) {
		List<String> out = new ArrayList<>();
		for (String part : parts) {
			for (String w : part.split(", ")) {
				out.add(switch (w) {
					case "blackjackStart" -> "click 244 293";
					case "diamond" -> "click 408 179";
					case "chip5" -> "click 248 309";
					case "chip10" -> "click 284 309";
					case "clear" -> "click 220 340";
					case "rebet" -> "click 320 340";
					case "deal" -> "click 420 340"; // "Sit out" with no bet
					case "hit" -> "click 188 340";
					case "stand" -> "click 276 340";
					case "double" -> "click 364 340";
					case "split" -> "click 452 340";
					case "insure" -> "click 258 340";
					case "noInsurance" -> "click 382 340";
					case "rebuy" -> "click 443 15";
					case "reset" -> "click 337 15";
					case "standUp" -> "click 600 15";
					case "cashOut" -> "click 255 204";
					default -> w;
				});
			}
		}
		return out.toArray(String[]::new);
	}

	/** The output from the marker {@code m from} up to {@code m to} (or the end). */
	private static String between(String out, String from, String to) {
		int i = out.indexOf("[error] unknown command: m " + from + "\n");
		assertTrue(i >= 0, out);
		int j = to == null ? out.length() : out.indexOf("[error] unknown command: m " + to + "\n", i);
		return out.substring(i, j);
	}

	@BeforeAll
	static void playFifteenRounds() {
		session = Launch.run(List.of("-Dhost.seed=13"), cmds("give diamond 20", START, "diamond, tick 2, blackjackStart, tick 5, key h, tick 65",
				// a bet under the minimum, cleared; 10 chips, dealt a pair of tens: split, double one, close the screen while the dealer plays
				"m R1, chip5, tick 1, deal, tick 1, look, clear, tick 1, chip10, tick 1, look, deal, tick 45, split, tick 20, double",
				"tick 20, key h, tick 1, look, tick 149",
				"m R2, rebet, tick 1, deal, tick 45, hit, tick 130",
				"m R3, rebet, tick 1, deal, tick 45, split, tick 20, hit, tick 15, split, tick 20, hit, tick 15, hit, tick 110",
				"m R4, rebet, tick 1, deal, tick 35, look, insure, tick 10, hit, tick 110",
				"m R5, rebet, tick 1, deal, tick 35, noInsurance, tick 60, look, tick 50",
				"m R6, rebet, tick 1, deal, tick 45, hit, tick 110",
				"m R7, rebet, tick 1, deal, tick 45, split, tick 20, double, tick 15, hit, tick 130",
				"m R8, rebet, tick 1, deal, tick 45, hit, tick 130",
				"m R9, rebet, tick 1, deal, tick 45, double, tick 130",
				"m R10, rebet, tick 1, deal, tick 45, double, tick 130",
				"m R11, tick 1, look, deal, tick 335",
				"m R12, rebet, tick 1, deal, tick 20, look, tick 105",
				"m R13, rebet, tick 1, deal, tick 45, hit, tick 110",
				"m R14, rebet, tick 1, deal, tick 45, hit, tick 110",
				// a slow player: the dealer grumbles twice, then the player stands on 17
				"m R15, rebet, tick 1, deal, tick 45, tick 450, stand, tick 20, look"));
	}

	@Test
	void betChipsClearRebetDealAndSitOut() {
		has(session, "[chat] Paid 10 diamonds → 100 chips.\n");
		has(between(session, "R1", "R2"), "[text] Bet 5 (min 10, max 100)\n",
				"[overlay] The minimum bet is 10.\n", "[text] Bet 10 (min 10, max 100)\n", "[overlay] Your turn — hit or stand?\n");
		String sitOut = between(session, "R11", "R12");
		has(sitOut, "[button] Rebet 10 272,330 96x20 active", "[button] Sit out 372,330 96x20 active",
				"[overlay] Ayşe Teyze has blackjack!\n");
		// the bots played that round without the player
		assertFalse(sitOut.matches("(?s).*\\[overlay] (You won|You lost|Push|Your turn).*"), sitOut);
		has(between(session, "R12", "R13"), "[overlay] You lost 10 — chips: 30\n");
	}

	@Test
	void insuranceYesAndNo() {
		// taken: the dealer had no natural, so the 5 are lost with the hand; declined on a natural, paid 3:2
		has(between(session, "R4", "R5"), "[overlay] Dealer shows an ace — insurance?\n", "[button] Insure (5) 198,330 120x20 active",
				"[button] No insurance 322,330 120x20 active", "[overlay] You lost 15 — chips: 55\n");
		has(between(session, "R5", "R6"), "[overlay] Dealer shows an ace — insurance?\n", "[overlay] You won 15 — chips: 70\n");
	}

	@Test
	void hitStandDoubleSplit() {
		// split tens, one hand doubled: 10 + 20 at stake
		has(between(session, "R1", "R2"), "[text] Your hand: 16  |  21\n", "[overlay] You lost 10 — chips: 90\n");
		has(between(session, "R3", "R4"), "[overlay] Player busts with 23.\n", "[overlay] Player busts with 25.\n",
				"[overlay] You lost 30 — chips: 70\n");
		has(between(session, "R9", "R10"), "[overlay] You lost 20 — chips: 40\n");
		has(between(session, "R15", null), "[sound] minecraft:block.wooden_button.click_on\n", "[overlay] You lost 10 — chips: 20\n");
	}

	@Test
	void theDealerPlaysAndTheRoundSettles() {
		has(between(session, "R5", "R6"), "[overlay] Player has blackjack!\n", "[overlay] You won 15 — chips: 70\n");
		has(between(session, "R6", "R7"), "[overlay] You lost 10 — chips: 60\n");
		has(between(session, "R8", "R9"), "[overlay] Dealer busts with 22!\n", "[overlay] You won 10 — chips: 60\n");
		has(between(session, "R10", "R11"), "[overlay] Push — chips: 40\n");
		// a natural under a ten: its hole card stays hidden until the deal is over
		String natural = between(session, "R12", "R13");
		has(natural, "[text] Blackjack · Dealing\n", "[text] 10 + ?\n", "[overlay] Dealer has blackjack!\n");
		assertFalse(natural.contains("[text] 21\n"), natural);
	}

	@Test
	void tableTalk() {
		has(between(session, "R1", "R2"), "[text] Cards are ready,\n", "[text] bets are yours.\n");
		has(between(session, "R5", "R6"), "[text] The house weeps.\n");
		String slow = between(session, "R15", null);
		has(slow, "[chat] Dealer: Come on, the villagers are restless.\n", "[chat] Dealer: The table is waiting.\n");
	}

	@Test
	void worldText() {
		String settled = between(session, "R5", "R6");
		has(settled, "[text] BLACKJACK PAYS 3 TO 2\n", "[text] Dealer stands on all 17s · Insurance pays 2 to 1\n",
				"[text] Player  70\n", "[text] Rıfat Efendi  ", "[text] BJ\n", "[text] Blackjack!\n");
		has(between(session, "R15", null), "[text] Lose\n");
	}

	@Test
	void theHud() {
		String hud = between(session, "R1", "R2");
		hud = hud.substring(hud.indexOf("[screen] none"));
		has(hud, "[text] Blackjack · Dealer plays\n[text] H: table screen\n[text] Chips\n", "[text] = 7 diamonds\n",
				"[text] Dealer\n", "[text] Your hand: 16  |  21\n");
	}

	@Test
	void sounds() {
		has(session, "[sound] jalsatro:poker.shuffle\n", "[sound] jalsatro:poker.card\n", "[sound] jalsatro:poker.chip\n",
				"[sound] jalsatro:poker.chip_soft\n", "[sound] minecraft:entity.item.pickup\n", "[sound] minecraft:ui.button.click\n",
				"[sound] minecraft:block.note_block.pling\n", "[sound] minecraft:block.note_block.chime\n",
				"[sound] minecraft:entity.villager.yes\n", "[sound] minecraft:entity.villager.no\n");
	}

	@Test
	void rebuyWaitsForTheHand() {
		// a chip and a rebuy in one go: the bet is on the felt before the rebuy arrives; during the hand the button is greyed
		String out = Launch.run(cmds("give emerald 30", START, "blackjackStart, tick 5, key h, tick 65, chip10, rebuy, tick 1, deal",
				"tick 61, look, stand, tick 140, m next, rebuy, tick 1, look"));
		has(out, "[overlay] You can rebuy after this hand.\n", "[button] Rebuy (10 emeralds) 380,6 126x18 inactive",
				"[overlay] You lost 10 — chips: 90\n");
		has(between(out, "next", null), "[chat] Paid 10 emeralds → 190 chips.\n", "[inventory] minecraft:emerald x10\n");
	}

	@Test
	void theHostResetsTheTable() {
		// the player sits this round out; the reset asks again, then waits for the bots' hand to end
		String out = Launch.run(cmds("give emerald 10", START, "blackjackStart, tick 5, key h, tick 65, deal, tick 20, reset, tick 1",
				"m again, reset, tick 1, m hand, tick 300, look"));
		has(out, "[overlay] Press again within 5 seconds to reset the table.\n");
		has(between(out, "again", "hand"), "[chat] Player will reset the table after this hand.\n");
		String after = between(out, "hand", null);
		has(after, "[chat] Player reset the table.\n", "[chat] Cashed 100 chips → 10 emeralds.\n", "[button] Start 184,283 120x20 active",
				"[inventory] minecraft:emerald x10\n");
		assertTrue(after.indexOf("[overlay] Dealer busts with 24!\n") >= 0
				&& after.indexOf("[overlay] Dealer busts with 24!\n") < after.indexOf("[chat] Player reset the table."), after);
	}

	@Test
	void shiftLeavesWithCashOutTipAndDebt() {
		// Bob buys in and logs out: his chips are kept for him; the player bets 15 and leaves in the middle of the hand
		String out = Launch.run(cmds("give emerald 20, as Bob give emerald 10", START, "as Bob use 0 64 -3, tick 2",
				"blackjackStart, tick 2, as Bob logout, tick 5, key h, tick 70, chip5, tick 1, chip10, tick 1, deal, tick 30",
				"key esc, tick 1, key left_shift, tick 1, look, cashOut, tick 2, look, m back, as Bob move 2 64 0, tick 40"));
		has(out, "[overlay] Bob left the table.\n", "[screen] Leave the table?\n",
				"[text] You have 85 chips. Cashing out gives you 8 emeralds; the rest stays as a tip.\n",
				"[chat] Cashed 85 chips → 8 emeralds.\n", "[chat] 5 chips left as a tip.\n", "[inventory] minecraft:emerald x18\n");
		has(between(out, "back", null), "[chat] (Bob) You received what you were owed: 10 emeralds.\n");
	}

	@Test
	void anEmptyTableGoesBackToTheLobby() {
		// real bot speed, so the table empties after 600 ticks (fast bots wait 24000)
		String out = Launch.run(List.of("-Djalsatro.fastbots=false"), cmds("give emerald 10", START,
				"blackjackStart, tick 5, key h, tick 5, standUp, tick 1, cashOut, tick 580, m playing, look, tick 40, m empty, look",
				"use 0 64 -3, tick 2, look"));
		// the villagers play on without anyone, then leave the table
		has(between(out, "playing", "empty"), "[text] Hatice Teyze  ", "[text] Zehra Nine\n");
		String lobby = between(out, "empty", null);
		assertFalse(lobby.contains("Hatice Teyze"), lobby);
		has(lobby, "[overlay] You sat down — you are the host.\n", "[button] Start 184,283 120x20 active");
		assertEquals(1, out.split("\\[chat] Paid", -1).length - 1, out);
	}
}
