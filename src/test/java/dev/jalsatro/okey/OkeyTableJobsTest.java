package dev.jalsatro.okey;

import static host.Launch.inOrder;
import static host.Launch.runClean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.jalsatro.JalsatroBlocks;
import dev.jalsatro.block.OkeyTableBlockEntity;

import host.Launch;

import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.storage.ValueOutput;

import org.junit.jupiter.api.Test;

/**
 * The Okey table's jobs from the start command on (13-25), each through the launcher on typed commands
 * (seed 1, so the deal and the bots' play are fixed). Screen spots: lobby Start 259,265, Stand Up 351,265,
 * 101 380,165, Settings 428,87; in play Draw 151,248, Open 413,248, Open pairs 480,248, Reset 400,15, Settings 540,15,
 * Top view 476,15; rack slot 0 110,284, slot 12 470,284, slot 29 (where a drawn tile lands) 530,330; leave dialog Return
 * 250,206, Quit 390,206, Cancel 320,230; Settings Done 388,271.
 */
class OkeyTableJobsTest {
	/** A table north of the player, who sits on its south chair (seat 0) and starts plain Okey; tick 160 reaches his first turn. */
	private static final String START = """
			place okey_masasi 0 64 -3 north
			use 0 64 -3
			tick 2
			click 259 265
			tick 160
			""";

	@Test
	void job13OpensIn101WithMeldsAndLaysATileOnAMeld() {
		// west chair; turn 1 (autoplayed) the hand is short, turn 2 it opens, turn 3 slot 12 goes onto the first meld
		String out = runClean("""
				place okey_masasi 0 64 -3 north
				use -1 64 -3
				tick 2
				click 380 165
				tick 2
				click 259 265
				tick 250
				key h
				tick 1
				click 413 248
				tick 1
				key h
				tick 1300
				key h
				tick 1
				click 151 248
				tick 1
				click 413 248
				tick 1
				click 480 248
				tick 1
				key h
				tick 1300
				key h
				tick 1
				click 151 248
				tick 1
				look
				click 470 284
				click 570 66
				tick 1
				look
				""");
		inOrder(out, "[chat] 101 Okey match started!",
				"[overlay] You need 101 points to open; you have 93.",
				"[overlay] Player opened with 105 points.",
				"[overlay] You opened with series; you can't open pairs.",
				"[overlay] Hatice Teyze opened with 115 points.",
				"[text] Melds on the table\n[text] Player  115\n",
				"[text] Melds on the table\n[text] Player  120\n");
		assertFalse(out.contains("can't be laid"), out);
	}

	@Test
	void job14TheBotsPlayTheirTurnsAndWinAHand() {
		StringBuilder c = new StringBuilder(START);
		// each round: draw from the menu and throw the drawn tile back (right click on slot 29)
		c.append("key h\ntick 1\nclick 151 248\ntick 1\nclick 530 330 right\ntick 1\nkey h\ntick 100\n".repeat(16)).append("look\n");
		String out = runClean(c.toString());
		inOrder(out, "[overlay] Your turn — draw a tile.",
				"[overlay] Fatma Hala showed the indicator.",
				"[chat] Hand 1: Fatma Hala won!",
				"[chat] Player 17 (-2)  |  Hatice Teyze 17 (-2)  |  Fatma Hala 20  |  Ayşe Teyze 17 (-2)",
				// drawing while the next hand is dealt is refused, and so is a second draw
				"[overlay] Not now.", "[overlay] You already drew a tile.",
				"[text] OKEY  Hand 2\n");
	}

	@Test
	void job15BotsTalkInBubblesAndInChat() {
		String out = runClean("""
				place okey_masasi 0 64 -3 north
				use 0 64 -3
				tick 2
				look
				click 259 265
				tick 40
				look
				tick 480
				look
				""");
		// no villagers in the lobby; at play they sit at the table in their biome's and profession's clothes
		String[] looks = out.split("\\[screen] ");
		assertFalse(looks[1].contains("[model]"), out);
		inOrder(looks[2], "[model] entity_cutout minecraft:textures/entity/villager/villager.png\n[model] entity_cutout minecraft:textures/entity/villager/type/",
				"[model] entity_cutout minecraft:textures/entity/villager/profession/");
		// the greeting bubble over a villager, then a taunt at the slow player: chat line and bubble
		inOrder(out, "[chat] Okey match started!", "[text] Welcome, have a\n[text] seat.\n",
				"[overlay] Your turn — draw a tile.", "[chat] Fatma Hala: We're growing old here.\n");
		assertTrue(looks[3].contains("[text] We're growing old\n[text] here.\n"), out);
		assertFalse(looks[3].contains("[text] Welcome"), out);
	}

	@Test
	void job16AwayAndIdlePlayersAreWarnedTauntedAndPlayedFor() {
		// Bob sits east; Player steps away on his turn, then Bob idles on his
		String out = runClean("""
				place okey_masasi 0 64 -3 north
				use 0 64 -3
				as Bob use 1 64 -3
				tick 2
				click 259 265
				tick 160
				key left_shift
				tick 1
				click 250 206
				tick 420
				tick 1250
				""");
		inOrder(out, "[overlay] Your turn — draw a tile.",
				"[overlay] (Bob) Player left the table; the seat is kept.",
				"[overlay] (Bob) Player is away — turn played automatically.",
				"[overlay] (Bob) Your turn — draw a tile.",
				"[chat] (Bob) Hatice Teyze: ", "[chat] (Bob) Hatice Teyze: ",
				"[overlay] (Bob) Your turn — you'll be played for automatically soon!",
				"[overlay] (Bob) Bob is idle — turn played automatically.");
	}

	@Test
	void job17LeavingInTheLobbyAndMidMatchAndComingBack() {
		String out = runClean("""
				place okey_masasi 0 64 -3 north
				use 0 64 -3
				tick 2
				click 351 265
				tick 2
				look
				use 0 64 -3
				tick 2
				click 259 265
				tick 160
				key left_shift
				tick 1
				look
				click 320 230
				tick 2
				key left_shift
				tick 1
				click 250 206
				tick 2
				as Bob use 0 64 -2
				tick 2
				look
				use 0 64 -3
				tick 2
				key left_shift
				tick 1
				click 390 206
				tick 2
				look
				use 0 64 -3
				tick 2
				look
				""");
		String[] looks = out.split("\\[screen] ");
		// lobby: Stand Up leaves the chair and the seat is free again
		assertTrue(looks[1].startsWith("none\n[text] —\n") && !looks[1].contains("[seated]"), out);
		// mid-match Shift asks; Cancel keeps the seat, Return keeps it reserved (nobody else may take it)
		assertTrue(looks[2].startsWith("Leave the table?\n[button] Stand up (keep seat) "), out);
		assertTrue(looks[3].startsWith("none\n[text] Player   20  (away)\n"), out);
		assertFalse(looks[3].contains("[seated]"), out);
		inOrder(out, "[overlay] (Bob) This seat is reserved for Player.", "[overlay] Player is back.",
				"[overlay] Player took over from villager Osman Ağa.");
		// Quit: a villager takes the seat, and coming back takes it over from him
		assertTrue(looks[4].startsWith("none\n[text] Osman Ağa   20\n"), out);
		assertTrue(looks[5].contains("[text] ▶ Player\n") && looks[5].contains("[seated] jalsatro:oturak at 0 64 -2"), out);
	}

	@Test
	void job18TheHostResetsWithinFiveSecondsAndAnEmptyTableGoesBackToTheLobby() {
		// normal bot timing: with fast bots the empty-table timeout is 24000 ticks
		String out = Launch.run(List.of("-Djalsatro.fastbots=false"), (START + """
				key h
				tick 1
				click 400 15
				tick 101
				click 400 15
				tick 1
				click 400 15
				tick 2
				look
				click 259 265
				tick 160
				key left_shift
				tick 1
				click 390 206
				tick 2
				look
				tick 600
				look
				""").split("\n"));
		assertFalse(out.contains("[error]"), out);
		// the first press asks, a press after 5 s asks again, a press within 5 s resets
		inOrder(out, "[overlay] Press again within 5 seconds to reset the table.",
				"[overlay] Press again within 5 seconds to reset the table.",
				"[chat] Player reset the table.",
				"[screen] Okey Table\n[button] » Okey « ");
		String[] looks = out.split("\\[screen] ");
		// Quit leaves the table to the villagers; 30 s later it is an empty lobby again
		assertTrue(looks[2].startsWith("none\n[text] Fatma Hala   20\n") && !looks[2].contains("Player"), out);
		assertTrue(looks[3].startsWith("none\n[text] —\n[text] —\n[text] —\n[text] —\n"), out);
	}

	@Test
	void job19SettingsOpenFromTheTableMenuAndDoneReturnsToIt() {
		String out = runClean("""
				place okey_masasi 0 64 -3 north
				use 0 64 -3
				tick 2
				click 428 87
				tick 1
				look
				click 388 271
				tick 1
				look
				click 259 265
				tick 160
				key h
				tick 1
				click 540 15
				tick 1
				look
				click 388 271
				tick 1
				look
				""");
		String[] looks = out.split("\\[screen] ");
		assertTrue(looks[1].startsWith("Settings\n") && looks[1].contains("[button] Done 322,261 "), out);
		assertTrue(looks[2].startsWith("Okey Table\n") && looks[2].contains("[button] Start "), out);
		assertTrue(looks[3].startsWith("Settings\n"), out);
		assertTrue(looks[4].startsWith("Okey Table\n") && looks[4].contains("[button] Draw "), out);
	}

	@Test
	void job20TheFiveKeysWhileSeated() {
		String out = runClean("""
				key h
				key v
				tick 1
				look
				""" + START + """
				key h
				tick 1
				look
				key h
				tick 1
				look
				key h
				tick 1
				click 151 248
				tick 1
				key h
				key j
				tick 2
				key h
				tick 1
				click 530 330 right
				tick 2
				click 110 284
				key h
				key n
				tick 2
				key k
				key n
				tick 2
				key v
				tick 9
				look
				""");
		String[] looks = out.split("\\[screen] ");
		// unseated, H and V do nothing (and are not kept for later)
		assertTrue(looks[1].startsWith("none\n[inventory]"), out);
		// H opens the table menu and closes it
		assertTrue(looks[2].startsWith("Okey Table\n") && looks[3].startsWith("none\n"), out);
		// J sorted the rack, so slot 29 (the drawn tile's) is empty: the right click there throws nothing;
		// N finishes with the selected tile (not a winning hand); K drops the selection, so N then does nothing
		assertEquals(1, out.split("Your hand isn't complete", -1).length - 1, out);
		// V: top view
		assertTrue(looks[4].contains("[text] Your turn: discard a tile\n") && looks[4].contains("[camera] 0.50 66.43 -1.38"), out);
	}

	@Test
	void job21TheHudShowsStatusScoresAndKeys() {
		String out = runClean("""
				place okey_masasi 0 64 -3 north
				use 0 64 -3
				tick 2
				key h
				tick 1
				look
				key h
				tick 1
				click 259 265
				tick 40
				look
				tick 125
				look
				key h
				tick 1
				click 151 248
				tick 1
				click 530 330 right
				tick 2
				look
				key h
				tick 1
				look
				""");
		String[] looks = out.split("\\[screen] ");
		assertTrue(looks[1].startsWith("none\n[text] Lobby — press H for the table menu\n[text] J runs · K pairs · H menu · V top view\n"), out);
		inOrder(looks[2], "[text] OKEY  Hand 1\n[text]    Player\n[text] 20\n", "[text] Pile: 48\n[text] Dealing…\n",
				"[text] N: finish with the selected tile\n");
		inOrder(looks[3], "[text] ▶ Player\n", "[text] Your turn: draw from the pile or take the side tile\n");
		// with the menu open the HUD steps aside (the menu shows the status and scores itself)
		assertFalse(looks[4].contains("J runs · K pairs"), out);
		inOrder(looks[5], "[text] ▶ Hatice Teyze\n", "[text] Pile: 47\n[text] Hatice Teyze's turn\n[text] J runs · K pairs · H menu · V top view\n");
	}

	@Test
	void job22TopViewEasesTheCameraOverTheTableAndEndsWhenUnseated() {
		String out = runClean(START + """
				key v
				tick 3
				look
				tick 6
				look
				key v
				tick 10
				look
				key h
				tick 1
				click 476 15
				tick 10
				look
				key left_shift
				tick 1
				click 250 206
				tick 10
				use 0 64 -3
				tick 2
				look
				""");
		String[] looks = out.split("\\[screen] ");
		assertTrue(looks[1].contains("[camera] 0.50 66.00 -1.25"), out);
		assertTrue(looks[2].contains("[camera] 0.50 66.43 -1.38"), out);
		assertTrue(looks[3].contains("[camera] 0.50 65.97 -1.24"), out);
		assertTrue(looks[4].startsWith("none\n") && looks[4].contains("[camera] 0.50 66.43 -1.38"), out);
		assertTrue(looks[5].contains("[seated] ") && looks[5].contains("[camera] 0.50 65.97 -1.24"), out);
	}

	@Test
	void job23HoverPicksWhatAClickDoesAndSpectatorsSeePlatesAndNameTags() {
		// from the top view the crosshair rests on the indicator, which a click treats as the pile: a draw
		String out = runClean(START + """
				key v
				tick 10
				attack
				tick 1
				look
				key left_shift
				tick 1
				click 250 206
				tick 2
				look
				move 0 64 10
				tick 1
				look
				""");
		String[] looks = out.split("\\[screen] ");
		inOrder(looks[1], "[text] Pile: 47\n[text] Your turn: discard a tile\n");
		assertTrue(looks[2].startsWith("none\n[text] Player   20  (away)\n[text] Hatice Teyze   20\n"), out);
		assertTrue(looks[2].contains("\n[text] Hatice Teyze\n[text] Fatma Hala\n[text] Ayşe Teyze\n"), out);
		// 13 blocks away: the plates still, the name tags no longer
		assertTrue(looks[3].contains("[text] Hatice Teyze   20\n") && !looks[3].contains("[text] Hatice Teyze\n"), out);
	}

	@Test
	void job24ReloadTurnsSeatedPlayersIntoReservationsAndTheMatchGoesOn() {
		String out = runClean(START + """
				key h
				tick 1
				click 151 248
				tick 1
				key h
				reload
				tick 2
				look
				use 0 64 -3
				tick 2
				look
				""");
		String[] looks = out.split("\\[screen] ");
		assertTrue(looks[1].startsWith("none\n[text] Player   20  (away)\n") && !looks[1].contains("[seated]"), out);
		inOrder(out, "[overlay] Player is back.");
		inOrder(looks[2], "[text] ▶ Player\n", "[text] Pile: 47\n[text] Your turn: discard a tile\n", "[seated] ");
	}

	/** The launcher's reload always saves the hidden hand, so the other branch of the load is run here on saved tags. */
	@Test
	void job24ARunningMatchSavedWithoutItsHiddenHandGoesBackToTheLobby() {
		OkeyMatch m = new OkeyMatch();
		m.startMatch(new Random(1));
		for (boolean hidden : new boolean[] {true, false}) {
			CompoundTag t = new CompoundTag();
			ValueOutput o = t.output();
			o.putIntArray("meta", m.encodeMeta());
			// playing, seat 0 a player, seats 1-3 villagers
			o.putIntArray("tbl", new int[] {OkeyTableBlockEntity.PLAY, 0, 0, 0b1110, 0, 1, 2, 3, 0, 0, 0, 0});
			o.putString("u0", UUID.randomUUID().toString());
			o.putString("n0", "Player");
			if (hidden) {
				o.putIntArray("slots", m.encodeSlots());
				o.putIntArray("pile", m.encodePile());
			}
			OkeyTableBlockEntity be = new OkeyTableBlockEntity(new BlockPos(0, 64, 0), JalsatroBlocks.OKEY_TABLE.defaultBlockState());
			be.loadWithComponents(t.input());
			assertEquals(hidden ? OkeyTableBlockEntity.PLAY : OkeyTableBlockEntity.LOBBY, be.phase());
			assertEquals(hidden, be.match().handActive);
			assertEquals(hidden, be.away(0));
			assertEquals(hidden, be.bot(1));
			assertEquals(hidden ? "Player" : "", be.name(0));
			assertEquals(null, be.human(0));
		}
	}

	@Test
	void job25BreakingTheTableTakesItsChairsAndSeatsAndDropsOneTable() {
		String out = runClean(START + """
				break 0 64 -3
				tick 1
				look
				place okey_masasi 0 64 -2 north
				place okey_masasi 1 64 -3 north
				""");
		assertEquals(1, out.split("\\[drop]", -1).length - 1, out);
		assertTrue(out.contains("[drop] jalsatro:okey_masasi x1\n[screen] none\n[inventory] empty\n"), out);
		// the seat is gone with its chair (nobody rides), and the chairs' cells are free for another table
		assertFalse(out.contains("[seated]"), out);
	}
}
