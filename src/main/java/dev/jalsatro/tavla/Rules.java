/*
 * Computes legal backgammon moves from a board and a list of unplayed dice. maxDepth searches how
 * many dice can be played in total, and legalMoves keeps only first steps that still reach that
 * maximum. findPath and reachableTargets build on legalMoves to chain several steps of one checker
 * toward a chosen point. The rolled pair is passed through unchanged, so the rule about the higher
 * die can always compare both original dice.
 */
package dev.jalsatro.tavla;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class Rules {

	private Rules() {
	}

	/**
	 * This is a depth-first search for the most dice playable out of n. Counts are decremented
	 * before recursing and restored on every exit, including the early return when all n dice fit,
	 * so the caller's array comes back unchanged.
	 */
	static int maxDepth(Board b, int player, int[] counts, int n) {
		if (n == 0) return 0;
		int best = 0;

		for (int d = 6; d >= 1; d--) {
			if (counts[d] == 0) continue;
			List<Move> moves = b.singleMoves(player, d);
			if (moves.isEmpty()) continue;
			counts[d]--;
			for (Move m : moves) {
				Board b2 = b.copy();
				b2.apply(player, m);
				int r = 1 + maxDepth(b2, player, counts, n - 1);
				if (r > best) {
					best = r;
					if (best == n) {
						counts[d]++;
						return best;
					}
				}
			}
			counts[d]++;
		}
		return best;
	}

	static int[] counts(List<Integer> dice) {
		// Indexes 1 to 6 hold how many times each die value remains; a double like 4-4 gives c[4]
		// = 4.
		int[] c = new int[7];
		for (int d : dice) c[d]++;
		return c;
	}

	public static List<Move> legalMoves(Board b, int player, List<Integer> remaining,
	                                    boolean firstMove, int[] rolled) {
		int[] c = counts(remaining);
		int n = remaining.size();
		// Zero means no die can be played, so no move is legal.
		int required = maxDepth(b, player, c, n);
		if (required == 0) return Collections.emptyList();

		List<Move> out = new ArrayList<>();
		for (int d = 1; d <= 6; d++) {
			if (c[d] == 0) continue;
			List<Move> moves = b.singleMoves(player, d);
			if (moves.isEmpty()) continue;
			c[d]--;
			for (Move m : moves) {
				Board b2 = b.copy();
				b2.apply(player, m);
				// A first step is kept only if the remaining dice can still be used to the
				// maximum; a move that would strand the second die is dropped.
				if (1 + maxDepth(b2, player, c, n - 1) == required) out.add(m);
			}
			c[d]++;
		}

		boolean isDouble = rolled[0] == rolled[1];
		// When only one die can be played on the first move of a non-double roll, the higher die
		// must be used if any move exists for it.
		if (firstMove && !isDouble && required == 1) {
			int hi = Math.max(rolled[0], rolled[1]);
			boolean anyHi = false;
			for (Move m : out) if (m.die() == hi) {
				anyHi = true;
				break;
			}
			if (anyHi) out.removeIf(m -> m.die() != hi);
			return out;
		}
		return out;
	}

	public static Set<Integer> sources(List<Move> legal) {
		Set<Integer> s = new LinkedHashSet<>();
		for (Move m : legal) s.add(m.from());
		return s;
	}

	/**
	 * `at` is where the tracked checker currently stands. Later steps pass first = false.
	 */
	private record Node(Board board, List<Integer> remaining, boolean first, int at, List<Move> path) {
	}

	public static List<Move> findPath(Board b, int player, List<Integer> remaining,
	                                  boolean firstMove, int[] rolled, int from, int to) {
		// This is a breadth-first search, so the first match uses the fewest steps. Among direct
		// moves at a level, the smallest die wins.
		Deque<Node> queue = new ArrayDeque<>();
		queue.add(new Node(b, remaining, firstMove, from, List.of()));
		while (!queue.isEmpty()) {
			Node node = queue.poll();
			List<Move> legal = legalMoves(node.board, player, node.remaining, node.first, rolled);

			Move direct = null;
			for (Move m : legal)
				if (m.from() == node.at && m.to() == to && (direct == null || m.die() < direct.die()))
					direct = m;
			if (direct != null) {
				List<Move> p = new ArrayList<>(node.path);
				p.add(direct);
				return p;
			}

			for (Move m : legal) {
				// Intermediate steps never bear off, since a checker leaving the board cannot
				// continue.
				if (m.from() != node.at || m.to() == Board.OFF) continue;
				Board b2 = node.board.copy();
				b2.apply(player, m);
				List<Integer> rem = new ArrayList<>(node.remaining);
				// The cast removes one occurrence of the die value rather than an index, so 4-4
				// keeps three fours.
				rem.remove((Integer) m.die());
				List<Move> p = new ArrayList<>(node.path);
				p.add(m);
				queue.add(new Node(b2, rem, false, m.to(), p));
			}
		}
		// Null means the target cannot be reached from `from` with these dice.
		return null;
	}

	public static Set<Integer> reachableTargets(Board b, int player, List<Integer> remaining,
	                                            boolean firstMove, int[] rolled, int from) {
		Set<Integer> out = new LinkedHashSet<>();
		collect(b, player, remaining, firstMove, rolled, from, out);
		return out;
	}

	private static void collect(Board b, int player, List<Integer> remaining,
	                            boolean first, int[] rolled, int at, Set<Integer> out) {
		// Each point the checker can land on is recorded, including OFF, and the search recurses
		// until the dice run out.
		for (Move m : legalMoves(b, player, remaining, first, rolled)) {
			if (m.from() != at) continue;
			out.add(m.to());
			if (m.to() == Board.OFF) continue;
			Board b2 = b.copy();
			b2.apply(player, m);
			List<Integer> rem = new ArrayList<>(remaining);
			rem.remove((Integer) m.die());
			if (!rem.isEmpty()) collect(b2, player, rem, false, rolled, m.to(), out);
		}
	}
}
