/*
 * Checks Okey meld rules on int tile ids built from colour, number and copy: runs, groups, pairs,
 * the okey as a wild tile, the fake okey playing as the okey's face, and the choice of run or
 * group by value.
 */
package dev.jalsatro.okey;

import static dev.jalsatro.okey.Tiles.BLACK;
import static dev.jalsatro.okey.Tiles.BLUE;
import static dev.jalsatro.okey.Tiles.RED;
import static dev.jalsatro.okey.Tiles.YELLOW;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class MeldTest {

	/** The yellow 1s are the okey (wild); the fake okeys play as a plain yellow 1. */
	static final Joker J = new Joker(YELLOW, 1);
	/**
	 * W and W2 are the two copies of the yellow 1, which J makes the okey.
	 */
	static final int W = Tiles.of(YELLOW, 1, 0), W2 = Tiles.of(YELLOW, 1, 1);

	/**
	 * Copy 0 of a face; t2 gives copy 1, so t(RED, 7) and t2(RED, 7) are twin tiles.
	 */
	static int t(int color, int number) {
		return Tiles.of(color, number, 0);
	}

	static int t2(int color, int number) {
		return Tiles.of(color, number, 1);
	}

	private static int[] ids(int... ids) {
		return ids;
	}

	@Test
	void runsAreOneColourInSequenceAndGroupsOneNumberInDistinctColours() {
		Meld run = Meld.validateRun(ids(t(BLACK, 3), t(BLACK, 5), t(BLACK, 4)), J, false);
		assertEquals(Meld.RUN, run.type);
		assertArrayEquals(new int[] { 3, 4, 5 }, run.repNumber);
		// The value sums the numbers the tiles stand for: 3 + 4 + 5 = 12.
		assertEquals(12, run.value());
		assertNull(Meld.validateRun(ids(t(BLACK, 3), t(RED, 4), t(BLACK, 5)), J, false));
		assertNull(Meld.validateRun(ids(t(BLACK, 3), t(BLACK, 4), t(BLACK, 6)), J, false));
		// 12-13-1 only when 1 may follow 13 (Okey), and then the 1 counts one point; no wrap past 1.
		int[] wrap = ids(t(BLACK, 12), t(BLACK, 13), t(BLACK, 1));
		assertNull(Meld.validateRun(wrap, J, false));
		// With the wrap allowed, 12 + 13 + 1 gives 26.
		assertEquals(26, Meld.validateRun(wrap, J, true).value());
		assertNull(Meld.validateRun(ids(t(BLACK, 13), t(BLACK, 1), t(BLACK, 2)), J, true));

		Meld group = Meld.validateGroup(ids(t(RED, 7), t(BLACK, 7), t(BLUE, 7)), J);
		assertEquals(Meld.GROUP, group.type);
		assertEquals(21, group.value());
		// Two red 7s repeat a colour, so this is no group.
		assertNull(Meld.validateGroup(ids(t(RED, 7), t(BLACK, 7), t2(RED, 7)), J));
		assertNull(Meld.validateGroup(ids(t(RED, 7), t(BLACK, 7), t(BLUE, 8)), J));
	}

	@Test
	void theOkeyFillsAnyGapAndTheFakeOkeyPlaysAsTheOkeyTile() {
		// The okey is the next number in the indicator's colour, 13 wrapping to 1.
		assertEquals(new Joker(RED, 5), Joker.fromIndicator(t(RED, 4)));
		assertEquals(new Joker(BLUE, 1), Joker.fromIndicator(t(BLUE, 13)));

		Meld run = Meld.validateRun(ids(t(BLACK, 3), W, t(BLACK, 5)), J, false);
		assertArrayEquals(new int[] { t(BLACK, 3), W, t(BLACK, 5) }, run.tiles);
		// W stands for the missing black 4.
		assertArrayEquals(new int[] { 3, 4, 5 }, run.repNumber);
		Meld group = Meld.validateGroup(ids(t(BLACK, 9), W, t(BLUE, 9)), J);
		// The okey takes red, a colour neither other tile uses.
		assertArrayEquals(new int[] { RED, BLACK, BLUE }, group.repColor);
		// A 5 with two okeys: the run 5-6-7 (18) is worth more than the group (15).
		Meld best = Meld.validate(ids(t(BLACK, 5), W, W2), J, false);
		assertEquals(Meld.RUN, best.type);
		// As a run the okey pair makes 5 + 6 + 7 = 18, against 5 × 3 = 15 as a group.
		assertEquals(18, best.value());

		// The fake okey counts as a yellow 1, so 1 + 2 + 3 = 6; beside black tiles it does not
		// fit.
		assertEquals(6, Meld.validateRun(ids(Tiles.FAKE_0, t(YELLOW, 2), t(YELLOW, 3)), J, false).value());
		assertNull(Meld.validateRun(ids(Tiles.FAKE_0, t(BLACK, 2), t(BLACK, 3)), J, false));
	}

	@Test
	void pairsAreTwinFacesAndTheOkeyPairsTheHighestSingle() {
		assertNotNull(Meld.validatePair(ids(Tiles.FAKE_0, Tiles.FAKE_1), J));
		assertNull(Meld.validatePair(ids(t(RED, 5), t(BLUE, 5)), J));

		int[] hand = { t(BLACK, 3), t2(BLACK, 3), t(BLUE, 9), W, Tiles.FAKE_0, Tiles.FAKE_1, t(RED, 5) };
		List<int[]> ps = Solver.pairs(hand, J);
		// The pairs are the black 3 twins, the two fakes, and the okey with the blue 9, the higher
		// of the singles blue 9 and red 5.
		assertEquals(3, ps.size());
		assertArrayEquals(new int[] { t(BLUE, 9), W }, ps.get(2));
	}
}
