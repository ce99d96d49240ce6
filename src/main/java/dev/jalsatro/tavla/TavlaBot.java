package dev.jalsatro.tavla;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Picks a full turn for a computer player. expand enumerates every complete legal sequence and
 * keeps one per distinct final position. evaluate scores each final board heuristically. plan
 * usually returns the best-scoring sequence but sometimes returns a slightly weaker one. The
 * helpers pips, contact and blotRisk feed evaluate.
 */
public final class TavlaBot {

	/**
	 * This is the chance per turn of deliberately choosing a non-best line.
	 */
	private static final double MISTAKE = 0.10;

	private TavlaBot() {
	}

	private record Line(List<Move> moves, Board board) {
	}

	public static List<Move> plan(Board b, int player, List<Integer> remaining,
	                              boolean firstMove, int[] rolled, Random r) {
		// Different move orders reaching the same board collapse to one entry, and the first path
		// found is kept.
		Map<Board, Line> finals = new HashMap<>();
		expand(b, player, new ArrayList<>(remaining), firstMove, rolled, new ArrayList<>(),
				finals, new HashMap<>());
		// An empty list means the roll cannot be played at all.
		if (finals.isEmpty()) return List.of();

		List<Line> lines = new ArrayList<>(finals.values());
		Map<Line, Double> score = new HashMap<>();
		for (Line l : lines) score.put(l, evaluate(l.board, player));
		lines.sort(Comparator.comparingDouble((Line l) -> -score.get(l)));

		int pick = 0;
		if (lines.size() > 1 && r.nextDouble() < MISTAKE) {
			int n = Math.min(3, lines.size());

			// The alternative is index 1, or index 1 or 2 when three or more lines exist. It falls
			// back to the best when it trails by more than 12 points.
			pick = 1 + r.nextInt(n - 1);
			if (score.get(lines.get(0)) - score.get(lines.get(pick)) > 12) pick = 0;
		}
		return lines.get(pick).moves;
	}

	private static void expand(Board b, int player, List<Integer> rem, boolean first, int[] rolled,
	                           List<Move> path, Map<Board, Line> finals, Map<String, Boolean> seen) {
		// A leaf is reached when the dice are used up or nothing is legal, and only non-empty
		// paths are stored.
		List<Move> legal = rem.isEmpty() ? List.of() : Rules.legalMoves(b, player, rem, first, rolled);
		if (legal.isEmpty()) {
			if (!path.isEmpty()) finals.putIfAbsent(b, new Line(List.copyOf(path), b));
			return;
		}
		for (Move m : legal) {
			Board b2 = b.copy();
			b2.apply(player, m);
			List<Integer> rem2 = new ArrayList<>(rem);
			rem2.remove((Integer) m.die());
			// The key pairs the position with the dice left, so the same state reached by a
			// different order is not searched again.
			String key = b2.hashCode() + ":" + rem2;
			if (seen.putIfAbsent(key, Boolean.TRUE) != null) continue;
			path.add(m);
			expand(b2, player, rem2, false, rolled, path, finals, seen);
			// The shared path list is restored after each branch, which is why finals stores a
			// copy.
			path.remove(path.size() - 1);
		}
	}

	static double evaluate(Board b, int p) {
		int o = Board.opponent(p);
		double s = 0;

		int pipP = pips(b, p), pipO = pips(b, o);
		// The pip-count lead counts one point per pip, and each borne-off checker counts 4.
		s += (pipO - pipP) * 1.0;
		s += b.off(p) * 4.0;
		s -= b.bar(p) * 12.0;
		s += b.bar(o) * 9.0;

		boolean contact = contact(b, p);
		int run = 0;
		for (int rel = 1; rel <= 24; rel++) {
			int n = b.own(p, rel);
			if (n >= 2) {
				// Made points are worth more in the home board (3 or 4 each), less from 7 to 11,
				// 1.5 on the opponent's side, and 1 elsewhere.
				s += rel <= 6 ? (rel >= 4 ? 4.0 : 3.0)
						: rel <= 11 ? 2.0
						: rel >= 19 ? 1.5 : 1.0;

				// Consecutive made points form a prime; with contact, the third adds 1.8 and the
				// fourth adds 3.6.
				if (++run >= 3 && contact) s += 1.8 * (run - 2);

				if (n > 3) s -= (n - 3) * 0.6;
			} else run = 0;

			// Exposed blots cost more the further back they sit, scaled by the chance they are
			// hit.
			if (n == 1 && contact) s -= blotRisk(b, p, rel) * (25 - rel) * 0.55;
		}

		if (b.bar(o) > 0) {
			int closed = 0;
			for (int rel = 1; rel <= 6; rel++)
				if (b.own(p, rel) >= 2) closed++;
			// A closed home board matters only while the opponent is on the bar; 4 closed points
			// give 16 × 0.8 = 12.8.
			s += closed * closed * 0.8;
		}
		return s;
	}

	private static int pips(Board b, int p) {
		// A checker on the bar is 25 pips from home.
		int sum = b.bar(p) * 25;
		for (int rel = 1; rel <= 24; rel++) sum += b.own(p, rel) * rel;
		return sum;
	}

	private static boolean contact(Board b, int p) {
		int o = Board.opponent(p);
		if (b.bar(p) > 0 || b.bar(o) > 0) return true;
		int myBack = 0;
		for (int rel = 24; rel >= 1; rel--) if (b.own(p, rel) > 0) {
			myBack = rel;
			break;
		}
		for (int rel = 1; rel <= 24; rel++) if (b.own(o, rel) > 0) {
			// This converts the opponent's point into the player's numbering. An opponent checker
			// at their 20 is at my 5, so contact exists if my rearmost checker is behind 5, for
			// example at 8.
			int mine = 25 - rel;
			if (mine < myBack) return true;
		}
		return false;
	}

	private static double blotRisk(Board b, int p, int rel) {
		int o = Board.opponent(p);
		double risk = 0;
		int target = 25 - rel;
		// The loop scans the opponent checkers that sit behind the blot in their direction of
		// travel, including their bar.
		for (int orel = target + 1; orel <= Board.BAR; orel++) {
			int n = orel == Board.BAR ? b.bar(o) : b.own(o, orel);
			if (n == 0) continue;
			int d = orel - target;

			// Direct shots of 1 to 6 are likely, especially short ones. Distances of 7 to 12 need
			// combined dice. For example, d = 2 gives 11/36 + 0.08 ≈ 0.386.
			double shot = d <= 6 ? 11.0 / 36.0 + (d <= 3 ? 0.08 : 0)
					: d <= 12 ? (d == 7 || d == 8 || d == 9 ? 5.0 / 36.0 : 3.0 / 36.0) : 0;
			// Two or more checkers double the shot chance, capped at 0.6. Independent shooters
			// combine as 1 − (1 − risk)(1 − p).
			risk = 1 - (1 - risk) * (1 - Math.min(0.6, shot * Math.min(n, 2)));
		}
		return risk;
	}
}
