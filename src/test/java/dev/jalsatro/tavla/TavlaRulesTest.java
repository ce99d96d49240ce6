package dev.jalsatro.tavla;

import static dev.jalsatro.tavla.Board.BLACK;
import static dev.jalsatro.tavla.Board.WHITE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.function.IntSupplier;

import org.junit.jupiter.api.Test;

class TavlaRulesTest {

	/** Pairs of (absolute point, count: + white, - black); checkers not placed are borne off. */
	private static Board pos(int... pc) {
		Board b = new Board();
		for (int i = 0; i < pc.length; i += 2) b.points[pc[i]] += pc[i + 1];
		int w = 0, k = 0;
		for (int v : b.points) {
			if (v > 0) w += v;
			else k -= v;
		}
		b.off[WHITE] = 15 - w;
		b.off[BLACK] = 15 - k;
		return b;
	}

	private static List<Move> legal(Board b, int d0, int d1) {
		return Rules.legalMoves(b, WHITE, List.of(d0, d1), true, new int[] { d0, d1 });
	}

	private static IntSupplier dice(int... v) {
		int[] i = { 0 };
		return () -> v[i[0]++];
	}

	/** A game in the moving phase on the given board, white to play the given dice. */
	private static TavlaGame moving(Board b, int d0, int d1) {
		TavlaGame g = new TavlaGame();
		int[] meta = { TavlaGame.MOVING, WHITE, d0, d1, 2, d0, d1, 0, 0, 1, -1, -1, 0, 0 };
		g.decode(meta, b.encode(), b.encode(), null);
		return g;
	}

	@Test
	void aMoveMustLeaveBothDicePlayable() {
		// 15->14 with the 1 is open, but then the 6 (14->8) is blocked and 3 cannot bear off.
		Board b = pos(15, 1, 3, 1, 8, -2);
		assertEquals(Set.of(new Move(15, 9, 6), new Move(3, 2, 1)), Set.copyOf(legal(b, 6, 1)));
	}

	@Test
	void whenOnlyOneDieCanBePlayedTheHigherOneMust() {
		// Either die alone is playable, but both together end on the blocked 9.
		assertEquals(List.of(new Move(20, 14, 6)), legal(pos(20, 1, 9, -2), 6, 5));
		// With the 6 blocked too, the lower die is the move.
		assertEquals(List.of(new Move(20, 15, 5)), legal(pos(20, 1, 9, -2, 14, -2), 6, 5));
	}

	@Test
	void aCheckerOnTheBarEntersFirstAndHitsABlot() {
		Board b = pos(13, 5, 6, 5, 22, -1, 21, -2);
		b.bar[WHITE] = 1;
		b.off[WHITE]--;
		// 21 is closed for the 4, so entering with the 3 (onto the blot at 22) is the only start.
		List<Move> moves = legal(b, 3, 4);
		assertEquals(List.of(new Move(Board.BAR, 22, 3)), moves);
		assertTrue(b.apply(WHITE, moves.get(0)));
		assertEquals(1, b.bar(BLACK));
		assertEquals(WHITE, b.ownerAt(22));
		assertTrue(b.isConsistent());
		// Black must now enter too: its relative 23 is absolute 2; relative 19 (white's 6) is closed.
		assertEquals(List.of(new Move(Board.BAR, 23, 2)), b.singleMoves(BLACK, 2));
		assertTrue(b.singleMoves(BLACK, 6).isEmpty());
	}

	@Test
	void bearingOffNeedsAllHomeAndALargerDieUsesTheHighestPoint() {
		Board home = pos(4, 2, 2, 1);
		assertEquals(List.of(new Move(4, Board.OFF, 6)), home.singleMoves(WHITE, 6));
		assertEquals(List.of(new Move(4, 2, 2), new Move(2, Board.OFF, 2)), home.singleMoves(WHITE, 2));
		// One checker still outside home: no bearing off at all.
		assertEquals(List.of(new Move(7, 1, 6)), pos(7, 1, 4, 2, 2, 1).singleMoves(WHITE, 6));
	}

	@Test
	void findPathChainsBothDiceAroundABlockedPoint() {
		Board b = Board.initial();
		int[] rolled = { 6, 5 };
		// 24->19 is closed (five black checkers), so 24->13 must go through 18.
		assertFalse(Rules.legalMoves(b, WHITE, List.of(6, 5), true, rolled).contains(new Move(24, 19, 5)));
		assertEquals(List.of(new Move(24, 18, 6), new Move(18, 13, 5)),
				Rules.findPath(b, WHITE, List.of(6, 5), true, rolled, 24, 13));
		assertNull(Rules.findPath(b, WHITE, List.of(6, 5), true, rolled, 24, 19));
		// Each die serves once: 13->3 would need two 5s.
		assertNull(Rules.findPath(b, WHITE, List.of(6, 5), true, rolled, 13, 3));
	}

	@Test
	void oneClickOnAFarTargetPlaysBothDiceAndPassesTheTurn() {
		TavlaGame g = new TavlaGame();
		g.start(dice(6, 5));
		assertEquals(WHITE, g.current());
		assertEquals(TavlaGame.Outcome.SELECTED, g.click(24));
		assertEquals(TavlaGame.Outcome.TURN_PASSED, g.click(13));
		assertEquals(1, g.board().own(WHITE, 24));
		assertEquals(6, g.board().own(WHITE, 13));
		assertEquals(BLACK, g.current());
		assertEquals(TavlaGame.ROLL, g.phase());
	}

	@Test
	void doublesGiveFourMoves() {
		TavlaGame g = new TavlaGame();
		g.decode(new int[] { TavlaGame.ROLL, WHITE, 0, 0, 0, 0, 0, 0, 0, 1, -1, -1, 0, 0 },
				Board.initial().encode(), Board.initial().encode(), null);
		assertEquals(TavlaGame.Outcome.ROLLED, g.roll(dice(2, 2)));
		assertEquals(List.of(2, 2, 2, 2), g.remaining());
	}

	@Test
	void undoRestoresTheTurnStartOnlyAfterAMove() {
		TavlaGame g = new TavlaGame();
		g.start(dice(3, 1));
		assertEquals(TavlaGame.Outcome.NOTHING, g.undo());
		g.click(24);
		assertEquals(TavlaGame.Outcome.MOVED, g.click(23));
		assertEquals(List.of(3), g.remaining());
		assertEquals(TavlaGame.Outcome.UNDONE, g.undo());
		assertEquals(Board.initial(), g.board());
		assertEquals(List.of(3, 1), g.remaining());
		assertEquals(TavlaGame.Outcome.NOTHING, g.undo());
	}

	@Test
	void bearingOffTheLastCheckerWinsWithMarsWhenTheLoserHasNoneOff() {
		TavlaGame g = moving(pos(3, 1, 10, -15), 6, 5);
		g.click(3);
		assertEquals(TavlaGame.Outcome.WON, g.click(Board.OFF));
		assertEquals(WHITE, g.winner());
		assertTrue(g.mars());
		assertEquals(TavlaGame.OVER, g.phase());

		g = moving(pos(3, 1, 10, -14), 6, 5);
		assertEquals(TavlaGame.Outcome.WON, g.playMove(new Move(3, Board.OFF, 6)));
		assertFalse(g.mars());
	}
}
