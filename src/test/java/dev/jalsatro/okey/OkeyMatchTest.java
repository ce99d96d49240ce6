/*
 * Unit tests that drive OkeyMatch directly by setting its fields instead of dealing a hand. The
 * turn helper builds a match where seat 0 must discard and holds a given rack, and plus adds tiles
 * to a hand. The tests cover Solver.isComplete, finishing, opening with melds or pairs in 101
 * mode, laying tiles on table melds, discards that need a confirmation and carry a penalty, and
 * the score changes written at hand end.
 */
package dev.jalsatro.okey;

import static dev.jalsatro.okey.MeldTest.J;
import static dev.jalsatro.okey.MeldTest.W;
import static dev.jalsatro.okey.MeldTest.W2;
import static dev.jalsatro.okey.MeldTest.t;
import static dev.jalsatro.okey.MeldTest.t2;
import static dev.jalsatro.okey.OkeyMatch.MODE_101;
import static dev.jalsatro.okey.OkeyMatch.MODE_OKEY;
import static dev.jalsatro.okey.Tiles.BLACK;
import static dev.jalsatro.okey.Tiles.BLUE;
import static dev.jalsatro.okey.Tiles.RED;
import static dev.jalsatro.okey.Tiles.YELLOW;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class OkeyMatchTest {

	/**
	 * Fourteen tiles that split into black 1-4, red 7-9, blue 10-13 and a set of red, black and
	 * blue 6s.
	 */
	private static final int[] MELDS14 = { t(BLACK, 1), t(BLACK, 2), t(BLACK, 3), t(BLACK, 4),
			t(RED, 7), t(RED, 8), t(RED, 9), t(BLUE, 10), t(BLUE, 11), t(BLUE, 12), t(BLUE, 13),
			t(RED, 6), t(BLACK, 6), t(BLUE, 6) };
	/**
	 * Six pairs, each a t tile next to its t2 twin.
	 */
	private static final int[] SIX_PAIRS = { t(BLACK, 3), t2(BLACK, 3), t(RED, 5), t2(RED, 5),
			t(BLUE, 9), t2(BLUE, 9), t(YELLOW, 11), t2(YELLOW, 11), t(RED, 2), t2(RED, 2),
			t(BLUE, 7), t2(BLUE, 7) };

	/** Seat 0 to discard, holding {@code hand} in slots 0.. of its rack. */
	private static OkeyMatch turn(int mode, int... hand) {
		OkeyMatch m = new OkeyMatch();
		m.mode = mode;
		m.joker = J;
		m.handActive = true;
		m.current = 0;
		m.turnPhase = OkeyMatch.DISCARD;
		m.turnCounter = 5;
		m.pileSize = 10;
		// An Okey match counts down from okeyStart, while a 101 match counts up from zero.
		Arrays.fill(m.scores, mode == MODE_OKEY ? m.okeyStart : 0);
		// Only the first hand.length slots of seat 0 are filled, and the other seats' racks are
		// left as they are.
		System.arraycopy(hand, 0, m.slots[0], 0, hand.length);
		return m;
	}

	private static int[] plus(int[] a, int... more) {
		// Builds a new array of a followed by more, so shared constants such as MELDS14 are never
		// changed.
		int[] r = Arrays.copyOf(a, a.length + more.length);
		System.arraycopy(more, 0, r, a.length, more.length);
		return r;
	}

	@Test
	void okeyFinishNeedsTheOther14InMeldsOrSevenPairs() {
		assertTrue(Solver.isComplete(MELDS14, J, true));
		int[] withOkey = MELDS14.clone();
		withOkey[10] = W;
		assertTrue(Solver.isComplete(withOkey, J, true));
		int[] broken = MELDS14.clone();
		broken[6] = t(YELLOW, 2);
		assertFalse(Solver.isComplete(broken, J, true));

		OkeyMatch m = turn(MODE_OKEY, plus(MELDS14, t(YELLOW, 5)));
		// Finishing with slot 0 throws the black 1, which leaves a yellow 5 that fits no meld;
		// slot 14 throws the yellow 5 and leaves MELDS14.
		assertEquals("not_finished", m.finish(0, 0).key());
		assertEquals(OkeyMatch.Res.HAND_OVER, m.finish(0, 14).code());
		assertEquals(0, m.lastWinner);
		assertEquals(0, m.lastFlags);
		assertArrayEquals(new int[] { 20, 18, 18, 18 }, m.scores);

		// Appending a black 12 pair gives seven pairs, and the yellow 5 is the thrown tile.
		m = turn(MODE_OKEY, plus(SIX_PAIRS, t(BLACK, 12), t2(BLACK, 12), t(YELLOW, 5)));
		assertEquals(OkeyMatch.Res.HAND_OVER, m.finish(0, 14).code());
		assertEquals(OkeyMatch.FLAG_PAIRS, m.lastFlags);
	}

	@Test
	void okeyScoresDoublePerFlagAndTheMatchEndsWhenASeatReachesZero() {
		// Six pairs, a single 12 paired by the okey, and the other okey thrown to finish.
		OkeyMatch m = turn(MODE_OKEY, plus(SIX_PAIRS, t(BLACK, 12), W, W2));
		// The base charge of 2 is doubled for each flag, 2×2×2 = 8. That takes seat 1 from 5 to
		// -3, which ends the match.
		m.scores[1] = 5;
		m.finish(0, 14);
		assertEquals(OkeyMatch.FLAG_OKEY | OkeyMatch.FLAG_PAIRS, m.lastFlags);
		assertArrayEquals(new int[] { 0, -8, -8, -8 }, m.lastDeltas);
		assertTrue(m.matchOver);
		// winnersMask is a bit mask, so 1 marks seat 0 alone.
		assertEquals(1, m.winnersMask);
	}

	@Test
	void opening101NeedsMeldsWorthAtLeast101() {
		int[] hand = { t(RED, 13), t(BLACK, 13), t(BLUE, 13), t(YELLOW, 13), t(RED, 12), t(BLACK, 12),
				t(BLUE, 12), t(YELLOW, 12), t(RED, 2), t(BLACK, 5), t(BLUE, 8), t(YELLOW, 3) };
		OkeyMatch m = turn(MODE_101, hand);
		OkeyMatch.Res short100 = m.open(0);
		assertEquals("open_short", short100.key());
		assertEquals(100, short100.args()[1]);

		// Adding the 11s set brings the total to 133. Eleven of the fifteen tiles move to three
		// table melds, which leaves 4 in hand.
		m = turn(MODE_101, plus(hand, t(RED, 11), t(BLACK, 11), t(BLUE, 11)));
		assertTrue(m.open(0).succeeded());
		assertEquals(OkeyMatch.OPEN_SERIES, m.opened[0]);
		assertEquals(133, m.highestSeries);
		assertEquals(3, m.melds.size());
		assertEquals(4, m.handSize(0));
	}

	@Test
	void opening101WithPairsNeedsFivePairs() {
		int[] four = Arrays.copyOf(SIX_PAIRS, 8);
		// Four pairs plus loose tiles are refused.
		OkeyMatch m = turn(MODE_101, plus(four, t(RED, 3), t(BLACK, 7), t(BLUE, 12)));
		assertEquals("pairs_short", m.openPairs(0).key());

		// A fifth pair opens. Ten tiles go to the table as five meld pairs, and 3 of the 13 stay.
		m = turn(MODE_101, plus(four, t(RED, 3), t(BLACK, 7), t(BLUE, 12), t(BLACK, 12), t2(BLACK, 12)));
		assertTrue(m.openPairs(0).succeeded());
		assertEquals(OkeyMatch.OPEN_PAIRS, m.opened[0]);
		assertEquals(5, m.melds.size());
		assertEquals(3, m.handSize(0));
	}

	@Test
	void isleExtendsTableMeldsAndAPlainTileFreesTheOkey() {
		OkeyMatch m = turn(MODE_101, t(BLACK, 8), t(BLUE, 4), t(RED, 2), t(RED, 9));
		m.melds.add(Meld.validateRun(new int[] { t(BLACK, 5), t(BLACK, 6), t(BLACK, 7) }, J, false));
		m.melds.add(Meld.validateRun(new int[] { t(BLUE, 3), W, t(BLUE, 5) }, J, false));
		// Laying a tile is refused until the seat has opened.
		assertEquals("open_first", m.isle(0, 0, -1).key());
		m.opened[0] = OkeyMatch.OPEN_SERIES;

		assertTrue(m.isIslek(t(BLACK, 8)));
		assertFalse(m.isIslek(t(RED, 2)));
		assertTrue(m.isle(0, 0, -1).succeeded());
		// The black 8 lengthens 5-7 on its high end and leaves an empty slot, -1.
		assertEquals(8, m.melds.get(0).hi());
		assertEquals(-1, m.slots[0][0]);
		assertTrue(m.isle(0, 1, -1).succeeded());
		// The blue 4 replaces the okey in 3-okey-5, and the freed okey lands in the slot the 4
		// came from.
		assertArrayEquals(new int[] { t(BLUE, 3), t(BLUE, 4), t(BLUE, 5) }, m.melds.get(1).tiles);
		assertEquals(W, m.slots[0][1]);
		assertEquals("cannot_isle", m.isle(0, 2, -1).key());
	}

	@Test
	void throwingAnIslekTileOrTheOkeyIn101AsksFirstThenCosts101() {
		OkeyMatch m = turn(MODE_101, t(BLACK, 8), t(RED, 2), t(BLUE, 9), W);
		m.opened[0] = OkeyMatch.OPEN_SERIES;
		m.melds.add(Meld.validateRun(new int[] { t(BLACK, 5), t(BLACK, 6), t(BLACK, 7) }, J, false));
		// The last argument is a time. The repeat at 1200, 200 after the first ask, is too late,
		// but the one at 1250, 50 after the second ask, throws the tile.
		assertEquals("confirm_islek", m.discard(0, 0, 1000).key());
		assertEquals(t(BLACK, 8), m.slots[0][0]);
		// A repeat that comes too late only asks again.
		assertEquals(OkeyMatch.Res.CONFIRM, m.discard(0, 0, 1200).code());
		OkeyMatch.Res thrown = m.discard(0, 0, 1250);
		assertEquals(OkeyMatch.Res.OK, thrown.code());
		assertEquals("penalty_islek", thrown.key());
		assertEquals(101, m.penalties[0]);
		assertEquals(1, m.current);

		m = turn(MODE_101, t(RED, 2), W, t(BLUE, 9));
		assertEquals("confirm_okey", m.discard(0, 1, 0).key());
		// After the okey asks for a confirmation, a different slot is thrown at once, with no
		// penalty.
		OkeyMatch.Res plain = m.discard(0, 0, 0);
		assertEquals(OkeyMatch.Res.OK, plain.code());
		assertNull(plain.key());
		assertEquals(0, m.penalties[0]);
	}

	@Test
	void scoring101ChargesByOpeningAndTilesLeftTimesTheFinishMultiplier() {
		// Seat 0 goes out throwing the okey (x2). Seat 1 never opened, seat 2 opened with series and
		// holds a 5, the okey and a penalty, seat 3 opened with pairs and holds a 7.
		OkeyMatch m = turn(MODE_101, W);
		// hands101 of 1 with handNo 1 makes this the final hand, so the match ends when it is
		// over.
		m.hands101 = 1;
		m.handNo = 1;
		m.opened[0] = OkeyMatch.OPEN_SERIES;
		m.openedTurn[0] = 2;
		m.slots[1][0] = t(RED, 2);
		m.slots[1][1] = t(BLACK, 3);
		m.opened[2] = OkeyMatch.OPEN_SERIES;
		m.slots[2][0] = t(BLACK, 5);
		m.slots[2][1] = W2;
		m.penalties[2] = 101;
		m.opened[3] = OkeyMatch.OPEN_PAIRS;
		m.slots[3][0] = t(BLACK, 7);
		assertEquals(OkeyMatch.Res.HAND_OVER, m.discard(0, 0, 0).code());
		assertEquals(OkeyMatch.FLAG_OKEY, m.lastFlags);
		// -101*2; 202*2; (5+1)*2 + 101 per okey held + 101 penalty; 7*2 for pairs, *2.
		assertArrayEquals(new int[] { -202, 404, 214, 28 }, m.lastDeltas);
		assertTrue(m.matchOver);
		assertEquals(1, m.winnersMask);
	}
}
