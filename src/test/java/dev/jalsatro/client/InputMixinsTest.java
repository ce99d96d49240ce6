package dev.jalsatro.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.jalsatro.client.okey.OkeyLayout;

import host.Launch;

import java.util.Locale;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** The input mixins: seated clicks and keys reach the tables (Minecraft.startAttack/startUseItem, KeyMapping.click/set). */
class InputMixinsTest {
	/** An Okey table north of the player, who sits on its south chair (seat 0) and starts a match. */
	private static final String[] OKEY_MATCH = {"place okey_masasi 0 64 -3 north", "use 0 64 -2", "tick", "click 259 265"};

	/** `aim` at the table 0 64 -3, at the centre of a box of the layout (table frame: x/z centre, bottom), lifted by dy. */
	private static String aim(Matrix4f box, float dy) {
		Vector3f c = box.getTranslation(new Vector3f());
		return String.format(Locale.ROOT, "aim 0 64 -3 %.4f %.4f %.4f", 0.5 + c.x, 64 + c.y + dy, -2.5 + c.z);
	}

	private static String[] with(String[] first, String... rest) {
		String[] all = new String[first.length + rest.length];
		System.arraycopy(first, 0, all, 0, first.length);
		System.arraycopy(rest, 0, all, first.length, rest.length);
		return all;
	}

	@Test
	void okeyTileIsSelectedAndDiscardedByClicksOnTheTable() {
		String pile = aim(OkeyLayout.pileTile(0, 48), OkeyLayout.pileTopY(48) - OkeyLayout.TOP);
		String slot = aim(OkeyLayout.rackTile(0, 7, 0, 0), 0);
		String discard = aim(OkeyLayout.discardBase(0), 0);
		// a left click on the pile draws; the discard spot without a selected tile does nothing
		String out = Launch.run(with(OKEY_MATCH, "tick 250", pile, "tick", "attack", "tick 2", discard, "tick", "use 0 64 -3", "tick 2", "look",
				// a left click on a rack tile selects it, a right click on the discard spot then discards it
				slot, "tick", "attack", discard, "tick", "use 0 64 -3", "tick 2", "look"));
		String[] looks = out.split("\n(?=\\[screen] )");
		assertEquals(3, looks.length, out);
		assertTrue(looks[1].contains("[text] Pile: 47\n") && looks[1].contains("[text] Your turn: discard a tile\n"), looks[1]);
		assertTrue(looks[2].contains("[text] ▶ Hatice Teyze\n") && looks[2].contains("[text] Hatice Teyze's turn\n"), looks[2]);
	}

	@Test
	void pokerRightClickWhileSeatedOpensItsScreen() {
		String out = Launch.run("place poker_masasi 0 64 -3 north", "use 0 64 -3", "tick", "key esc", "tick", "look", "use 0 64 -3", "tick", "look");
		assertTrue(out.contains("[screen] none\n"), out);
		assertTrue(out.substring(out.indexOf("[screen] none\n")).contains("[screen] Poker Table\n"), out);
	}

	/** The key mixin's own mark: Shift in a match is the table's (the leave prompt), the sneak key never sees it. */
	@Test
	void screenKeyWhileSeatedOpensTheTableMenuOnce() {
		String out = Launch.run(with(OKEY_MATCH, "tick", "look", "key h", "tick", "look", "key esc", "tick", "look",
				"sneak on", "tick", "sneak off", "look"));
		String[] looks = out.split("\n(?=\\[screen] )");
		assertEquals(5, looks.length, out);
		assertTrue(looks[1].startsWith("[screen] none\n") && looks[3].startsWith("[screen] none\n"), out);
		assertTrue(looks[2].startsWith("[screen] Okey Table\n") && looks[2].contains("[button] Draw "), looks[2]);
		assertTrue(looks[4].startsWith("[screen] Leave the table?\n") && looks[4].contains("[seated] "), looks[4]);
	}
}
