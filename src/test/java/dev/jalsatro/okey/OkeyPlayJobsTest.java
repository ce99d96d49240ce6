package dev.jalsatro.okey;

import static host.Launch.inOrder;
import static host.Launch.runClean;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/**
 * The Okey table's jobs 1-12 from the start command on, through the launcher on typed commands (seed 1, so the
 * deal and the bots' play are fixed; a hand's moves were chosen by reading the rack). Screen spots: lobby 101 381,165,
 * Okey 259,165, second row 191 (points / − 210 / + 330 / quick 7 394), doubling 320,215, Start 259,265; in play Draw
 * 169,248, Show indicator 451,248, take slot 64,300, discard zone 578,284, finish zone 578,330; rack slot i at
 * 110+30·(i%15), 284 (top row) or 330 (bottom row). In-world spots are table-local points (OkeyLayout) + the table
 * block's centre 0.5 64 -2.5.
 */
class OkeyPlayJobsTest {
	@Test
	void job01And02TheTableBringsFourChairsAndSittingAtAnIdleTableOpensItsMenu() {
		// Ali, Bob and Cem sit by a click on the east, north and west chair, the player by a click on the table
		String out = runClean("""
				place okey_masasi 0 64 -3 north
				as Ali use 1 64 -3
				as Bob use 0 64 -4
				tick
				use 0 64 -3
				tick 2
				look
				as Cem use -1 64 -3
				as Dan use 0 64 -3
				as Dan use 1 64 -3
				tick
				""");
		inOrder(out, "[overlay] (Ali) You sat down — you are the host.", "[overlay] (Bob) You sat down.",
				"[overlay] You sat down.", "[screen] Okey Table", "[text] ● Player", "[text] ★ Ali", "[text] ● Bob",
				"[seated] jalsatro:oturak at 0 64 -2, facing north",
				"[overlay] (Dan) No free seat at this table.", "[overlay] (Dan) That seat is taken.", "[overlay] (Cem) You sat down.");
	}

	@Test
	void job03OnlyTheHostChangesTheLobbySettings() {
		// Ali sits first and hosts: the player's buttons are off and his clicks send nothing; when Ali stands he hosts
		String out = runClean("""
				place okey_masasi 0 64 -3 north
				as Ali use 0 64 -3
				use 0 64 -3
				tick 2
				click 381 165
				click 259 265
				tick
				look
				as Ali sneak on
				tick 2
				click 381 165
				tick
				click 330 191
				tick
				click 394 191
				tick
				click 320 215
				tick
				look
				click 259 165
				tick
				click 320 191
				tick
				look
				""");
		String before = out.substring(0, out.indexOf("[seated]"));
		assertFalse(before.contains("ui.button.click"), out);
		inOrder(out, "[button] » Okey « 200,155 118x20 inactive", "[button] 101 Okey 322,155 118x20 inactive",
				"[button] Start 200,255 118x20 inactive", "[text] Waiting for the host, Ali, to start…",
				"[button] » 101 Okey « 322,155 118x20 active", "[button] Hands: 7", "[button] » 7 « ",
				"[button] Doubling (katlamalı): on", "[button] » Okey « 200,155 118x20 active", "[button] Starting points: 12");
	}

	@Test
	void job04To08And10To11AnOkeyHandAgainstTheBotsIsWonByDeclaringIt() {
		String out = runClean("""
				place okey_masasi 0 64 -3 north
				use 0 64 -3
				tick 2
				click 259 265
				tick 2
				look
				tick 198
				look
				key h
				tick
				# turn 1: draw; finishing with slot 1 is refused, then slot 1 goes out and slot 2 is not wanted
				click 169 248
				click 140 284
				click 578 330
				tick 2
				look
				click 140 284 right
				click 170 284 right
				tick 200
				click 169 248
				tick 2
				click 440 284 right
				tick 200
				click 169 248
				tick 2
				click 380 284 right
				tick 200
				# three turns taking the side tile
				click 64 300
				tick 2
				look
				click 170 284 right
				tick 200
				click 64 300
				tick 2
				click 410 284 right
				tick 200
				click 64 300
				tick 2
				click 500 284 right
				tick 200
				click 169 248
				tick 2
				click 350 330 right
				tick 200
				# the last draw completes the hand: sort by runs (the single black 2 lands in slot 19), select it, N
				click 169 248
				tick 2
				look
				key j
				tick 2
				click 230 330
				key h
				tick
				key n
				tick 2
				look
				tick 60
				tick 60
				tick 60
				tick 70
				look
				""");
		inOrder(out, "[particle] minecraft:poof", "[particle] minecraft:poof", "[particle] minecraft:poof",
				"[chat] Okey match started!", "[text] OKEY  Hand 1", "[text] Dealing…",
				"[overlay] Your turn — draw a tile.", "[sound] minecraft:block.note_block.pling",
				"[text] Your turn: draw from the pile or take the side tile",
				"[overlay] Your hand isn't complete.", "[text] Your turn: discard a tile", "[text] Pile: 47",
				"[overlay] It's not your turn.", "[text] Your turn: discard a tile", "[text] You can finish!",
				"[sound] minecraft:block.note_block.chime", "[chat] Hand 1: Player won!",
				"[chat] Player 19  |  Hatice Teyze 17 (-2)  |  Fatma Hala 18 (-2)  |  Ayşe Teyze 17 (-2)",
				"[text] OKEY  Hand 2", "[text] Dealing…", "[overlay] Your turn — discard a tile.", "[text] Your turn: discard a tile");
	}

	@Test
	void job09TheRackIsSortedDraggedAndClickedIntoPlace() {
		// turn 2 brings the okey (black 12) to slot 28; K puts it in slot 4, a drag takes it to 20, select and click to 21,
		// a drag onto the discard zone throws it
		String out = runClean("""
				place okey_masasi 0 64 -3 north
				use 0 64 -3
				tick 2
				click 259 265
				tick 200
				key h
				tick
				click 169 248
				tick 2
				click 140 284 right
				tick 200
				click 169 248
				tick 2
				key k
				tick 2
				drag 230 284 260 330
				tick
				click 260 330
				click 290 330
				tick
				drag 290 330 578 284
				tick 2
				""");
		assertFalse(out.contains("There is no tile there."), out);
		inOrder(out, "[overlay] Your turn — draw a tile.", "[overlay] Your turn — draw a tile.", "[overlay] Player discarded the okey!");
	}

	@Test
	void job07To08And10And12ClicksOnTheTableDrawTakeDiscardAndShowTheIndicator() {
		// the north chair (seat 2) holds the indicator's twin (black 11); the player aims at the table's tiles and clicks
		String out = runClean("""
				place okey_masasi 0 64 -3 north
				use 0 64 -4
				tick 2
				click 259 265
				tick 300
				# the indicator on the pile, then the pile itself, twice
				aim 0 64 -3 0.5 64.93 -2.5
				tick
				attack
				tick 2
				aim 0 64 -3 0.674 64.91 -2.557
				tick
				attack
				tick 2
				look
				attack
				tick
				key h
				tick
				click 451 248
				tick
				key h
				tick
				# select rack slot 0, then click the own discard spot
				aim 0 64 -3 1.0915 64.9319 -3.2013
				tick
				attack
				aim 0 64 -3 -0.015 64.83 -2.955
				tick
				attack
				tick 200
				# take the east seat's discard, then throw slot 1 with a right click
				aim 0 64 -3 1.015 64.83 -3.015
				tick
				use 0 64 -3 1.015 64.83 -3.015
				tick 2
				look
				aim 0 64 -3 1.007 64.9319 -3.2013
				tick
				use 0 64 -3 1.007 64.9319 -3.2013
				tick 200
				""");
		inOrder(out, "[overlay] Your turn — draw a tile.", "[overlay] Player showed the indicator.",
				"[text] Your turn: discard a tile", "[overlay] You already drew a tile.", "[overlay] Too late to show the indicator.",
				"[overlay] Your turn — draw a tile.", "[text] Your turn: discard a tile", "[overlay] Your turn — draw a tile.");
	}

	@Test
	void job03And10To11A101HandWithAnOkeyThrowEndsTheMatchAndTheTableGoesBackToTheLobby() {
		// the east chair (seat 1) holds the okey (black 12) in slot 14; one hand, the player idle after his first turn
		String out = runClean("""
				place okey_masasi 0 64 -3 north
				use 1 64 -3
				tick 2
				click 381 165
				tick
				click 210 191
				tick
				click 210 191
				tick
				click 210 191
				tick
				click 210 191
				tick
				look
				click 259 265
				tick 300
				key h
				tick
				click 169 248
				tick 2
				click 530 284 right
				tick
				look
				click 530 284 right
				tick 2
				key h
				tick 9000
				look
				""");
		inOrder(out, "[button] » 101 Okey «", "[button] Hands: 1 ", "[chat] 101 Okey match started!",
				"[overlay] Discarding the okey costs 101 — discard again to confirm.", "[text] 101  1/1",
				"[chat] Player: 101 penalty for discarding the okey!", "[overlay] Player discarded the okey!",
				"[chat] Hand 1: Ayşe Teyze won!", "[chat] Hatice Teyze 202 (+202)  |  Player 128 (+128)",
				"[chat] Match over! Winner: Ayşe Teyze", "[text] Lobby — press H for the table menu");
	}
}
