/*
 * Models a backgammon position and generates single-die moves from it. Board point counts are
 * signed: positive for white, negative for black. Each player has a bar count and a borne-off
 * count. Callers work in a player-relative numbering where every player moves from 24 toward 1,
 * which toAbs and toRel map to board indexes. singleMoves lists candidate moves for one die and
 * apply plays one of them, sending a hit blot to the bar. encode and decode turn the state into a
 * flat int array and back.
 */
package dev.jalsatro.tavla;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Board {

	/**
	 * Players are also indexes into bar and off, which is why opponent can be computed as 1 -
	 * player.
	 */
	public static final int WHITE = 0, BLACK = 1;
	public static final int CHECKERS = 15;
	/**
	 * BAR and OFF are relative point numbers just beyond each end of the 24-to-1 path, so a die
	 * subtracted from BAR lands on an entry point.
	 */
	public static final int BAR = 25, OFF = 0;

	// positive counts are white checkers, negative counts are black ones
	final int[] points = new int[25];
	final int[] bar = new int[2], off = new int[2];

	/**
	 * Each side gets 2+5+3+5 = 15 checkers; black's points mirror white's, so abs 1 is black's
	 * relative 24.
	 */
	public static Board initial() {
		Board b = new Board();
		b.points[24] = 2;
		b.points[13] = 5;
		b.points[8] = 3;
		b.points[6] = 5;
		b.points[1] = -2;
		b.points[12] = -5;
		b.points[17] = -3;
		b.points[19] = -5;
		return b;
	}

	public Board copy() {
		Board b = new Board();
		System.arraycopy(points, 0, b.points, 0, points.length);
		b.bar[0] = bar[0];
		b.bar[1] = bar[1];
		b.off[0] = off[0];
		b.off[1] = off[1];
		return b;
	}

	public static int opponent(int player) {
		return 1 - player;
	}

	/**
	 * The mapping is its own inverse, so toAbs and toRel agree; for black, relative 6 is abs 19
	 * and abs 19 is relative 6.
	 */
	public static int toAbs(int player, int rel) {
		return player == WHITE ? rel : 25 - rel;
	}

	public static int toRel(int player, int abs) {
		return player == WHITE ? abs : 25 - abs;
	}

	public int countAt(int abs) {
		return Math.abs(points[abs]);
	}

	public int ownerAt(int abs) {
		int v = points[abs];
		return v > 0 ? WHITE : v < 0 ? BLACK : -1;
	}

	public int bar(int player) {
		return bar[player];
	}

	public int off(int player) {
		return off[player];
	}

	/**
	 * Unlike the board array, this also answers for BAR and OFF, and it never returns the
	 * opponent's checkers as a negative count.
	 */
	public int own(int player, int rel) {
		if (rel == BAR) return bar[player];
		if (rel == OFF) return off[player];
		int v = points[toAbs(player, rel)];
		return player == WHITE ? Math.max(v, 0) : Math.max(-v, 0);
	}

	/**
	 * Only relative points 1 to 24 are valid here, because black's relative 0 would map to index
	 * 25, past the array.
	 */
	int opponentAt(int player, int rel) {
		int v = points[toAbs(player, rel)];
		return player == WHITE ? Math.max(-v, 0) : Math.max(v, 0);
	}

	private void add(int player, int rel, int delta) {
		int abs = toAbs(player, rel);
		points[abs] += player == WHITE ? delta : -delta;
	}

	/**
	 * The home board is relative 1 to 6, so a checker on the bar or on 7 to 24 forbids bearing
	 * off.
	 */
	public boolean allHome(int player) {
		if (bar[player] > 0) return false;

		for (int rel = 7; rel <= 24; rel++)
			if (own(player, rel) > 0) return false;
		return true;
	}

	public List<Move> singleMoves(int player, int die) {
		List<Move> out = new ArrayList<>();
		// A checker on the bar must enter before anything else moves; die 3 enters on relative 22
		// unless the opponent holds it with two or more.
		if (bar[player] > 0) {

			int to = BAR - die;
			if (opponentAt(player, to) <= 1) out.add(new Move(BAR, to, die));
			return out;
		}
		boolean home = allHome(player);

		int highest = 0;
		// The highest occupied home point is the only one allowed to bear off with an oversized
		// die.
		if (home) for (int rel = 6; rel >= 1; rel--)
			if (own(player, rel) > 0) {
				highest = rel;
				break;
			}
		for (int from = 24; from >= 1; from--) {
			if (own(player, from) == 0) continue;

			int to = from - die;
			if (to >= 1) {
				if (opponentAt(player, to) <= 1) out.add(new Move(from, to, die));
			} else if (home && (to == 0 || from == highest)) out.add(new Move(from, OFF, die));
		}
		return out;
	}

	/**
	 * No legality check is done here. The return value is true only when a lone opposing checker
	 * was hit.
	 */
	public boolean apply(int player, Move m) {
		if (m.from() == BAR) bar[player]--;
		else add(player, m.from(), -1);

		if (m.to() == OFF) {
			off[player]++;
			return false;
		}
		boolean hit = false;

		if (opponentAt(player, m.to()) == 1) {
			int opp = opponent(player);
			// The landing point is converted into the opponent's own relative numbering before
			// their blot is removed and sent to their bar.
			int oppRel = 25 - m.to();

			add(opp, oppRel, -1);
			bar[opp]++;
			hit = true;
		}
		add(player, m.to(), 1);
		return hit;
	}

	public int[] encode() {
		// Layout: 0 to 24 hold the points, 25 and 26 the bars, 27 and 28 the borne-off counts, in
		// player order.
		int[] out = new int[29];
		System.arraycopy(points, 0, out, 0, 25);
		out[25] = bar[0];
		out[26] = bar[1];
		out[27] = off[0];
		out[28] = off[1];
		return out;
	}

	public static Board decode(int[] data) {
		Board b = new Board();
		// Null or too-short data yields the starting position rather than an error.
		if (data == null || data.length < 29) return initial();
		System.arraycopy(data, 0, b.points, 0, 25);
		b.bar[0] = data[25];
		b.bar[1] = data[26];
		b.off[0] = data[27];
		b.off[1] = data[28];
		return b;
	}

	public boolean isConsistent() {
		// Bar and borne-off checkers count toward the 15 per side, and negative points are
		// subtracted so black's total grows.
		int w = bar[0] + off[0], bk = bar[1] + off[1];
		for (int i = 1; i <= 24; i++) {
			if (points[i] > 0) w += points[i];
			else bk -= points[i];
		}
		return w == CHECKERS && bk == CHECKERS;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Board b
				&& Arrays.equals(points, b.points)
				&& Arrays.equals(bar, b.bar)
				&& Arrays.equals(off, b.off);
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, so boards equal by equals share a hash.
		return Arrays.hashCode(encode());
	}
}
