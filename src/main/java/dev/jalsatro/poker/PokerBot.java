package dev.jalsatro.poker;

import java.util.Random;

// Bots decide by Monte Carlo equity: simulate random opponent hands and boards
// from the bot's seat, then fold / call / raise with a rule driven by equity,
// pot odds and a personality vector.
public final class PokerBot {
    private PokerBot() {}

    public static final int FOLD = 0, CHECK_CALL = 1, RAISE = 2;

    public record Decision(int kind, int raiseTo) {}

    private static final int SIMS = 260;

    public static Decision decide(PokerGame g, int seat, int personality, Random rand) {
        int opps = g.liveCount() - 1;
        // At least one opponent is simulated even when no other seat is live.
        double eq = equity(g.hole[seat], g.board, g.boardCount, Math.max(1, opps), SIMS, rand);

        // The tens digit sets looseness and the ones digit sets aggression, each scaled from 0..9
        // to 0..1. For example, 73 gives 0.78 and 0.33.
        double looseness = ((personality / 10) % 10) / 9.0;
        double aggression = (personality % 10) / 9.0;

        int toCall = g.toCall(seat);
        int pot = g.pot();
        // For example, 20 to call into a pot of 60 needs 20/80 = 0.25 equity.
        double potOdds = toCall == 0 ? 0 : (double) toCall / (pot + toCall);

        // Looseness shifts equity by at most ±0.04.
        double adj = eq + (looseness - 0.5) * 0.08;
        boolean preflop = g.street == PokerGame.PREFLOP;
        int stack = g.stack[seat];
        boolean canRaise = g.canRaise(seat);

        // Each opponent past the first lowers the raise bar by 0.04, or by 0.035 preflop.
        double strong = 0.62 - aggression * 0.08 + (opps - 1) * -0.04;
        if (preflop) strong = 0.58 - aggression * 0.06 - (opps - 1) * 0.035;
        if (canRaise && adj > strong) {
            // Size grows with how far the hand clears the threshold; a very
            // strong or near-committing raise goes all-in.
            double frac = 0.5 + rand.nextDouble() * 0.5 + (adj - strong) * 1.5;
            // The base is the pot or two big blinds, whichever is larger. A pot of 100 with frac
            // 0.8 gives 80.
            int raiseSize = (int) Math.round(Math.max(pot, g.bb * 2) * frac);
            int target = Math.max(g.minRaiseTo(seat), g.currentBet + raiseSize);
            if ((adj > 0.85 && rand.nextInt(3) == 0) || target >= (g.bet[seat] + stack) * 0.7) {
                target = g.maxRaiseTo(seat);
            }
            target = round5(Math.min(target, g.maxRaiseTo(seat)));
            // Rounding down to a multiple of 5 can drop below the minimum raise, so the target is
            // clamped again.
            if (target < g.minRaiseTo(seat)) target = g.minRaiseTo(seat);
            // Occasionally just call with a strong hand.
            if (toCall > 0 && rand.nextInt(5) == 0) return new Decision(CHECK_CALL, 0);
            return new Decision(RAISE, target);
        }

        if (toCall == 0) {
            double bluffP = 0.06 + aggression * 0.1 + (opps == 1 ? 0.06 : 0);
            if (canRaise && !preflop && rand.nextDouble() < bluffP) {
                // Bluffs bet 40–70% of the pot and happen only after preflop. The cap comes after
                // rounding, so it is never exceeded.
                int target = round5(Math.max(g.minRaiseTo(seat), (int) (pot * (0.4 + rand.nextDouble() * 0.3))));
                target = Math.min(target, g.maxRaiseTo(seat));
                return new Decision(RAISE, target);
            }
            return new Decision(CHECK_CALL, 0);
        }

        // Preflop, a cheap call (up to the big blind) is taken with modest equity.
        double thresh = 0.03 - looseness * 0.06;
        if (preflop && toCall <= g.bb && adj > 0.28 - looseness * 0.06) {
            return new Decision(CHECK_CALL, 0);
        }
        if (adj >= potOdds + thresh) {
            return new Decision(CHECK_CALL, 0);
        }
        // Occasional loose call even with slim equity.
        if (rand.nextDouble() < 0.04 + looseness * 0.05 && toCall <= pot / 3) {
            return new Decision(CHECK_CALL, 0);
        }
        return new Decision(FOLD, 0);
    }

    private static int round5(int v) {
        // Floors a positive value to a multiple of 5, so 137 becomes 135.
        return v - (v % 5);
    }

    // Win probability (ties count fractionally) versus `opps` random hands.
    public static double equity(int[] hole, int[] board, int boardCount, int opps, int sims, Random rand) {
        boolean[] used = new boolean[52];
        // Both hole entries are read below, so hole needs at least two slots. Negative ones
        // evaluate as absent.
        for (int c : hole) if (c >= 0) used[c] = true;
        for (int i = 0; i < boardCount; i++) used[board[i]] = true;
        int[] deck = new int[52];
        int dn = 0;
        for (int c = 0; c < 52; c++) if (!used[c]) deck[dn++] = c;

        int[] seven = new int[7];
        double wins = 0;
        for (int it = 0; it < sims; it++) {
            // Partial Fisher-Yates for the cards we need.
            int need = (5 - boardCount) + opps * 2;
            for (int i = 0; i < need && i < dn; i++) {
                // Only the first need slots are drawn. The deck is never reset between runs, and
                // each swap keeps it a permutation of the unseen cards.
                int j = i + rand.nextInt(dn - i);
                int t = deck[i]; deck[i] = deck[j]; deck[j] = t;
            }
            int di = 0;
            int[] full = new int[5];
            for (int i = 0; i < boardCount; i++) full[i] = board[i];
            for (int i = boardCount; i < 5; i++) full[i] = deck[di++];

            seven[0] = hole[0]; seven[1] = hole[1];
            System.arraycopy(full, 0, seven, 2, 5);
            int us = HandEval.evaluate(seven, 7);

            boolean lose = false;
            int tied = 0;
            for (int o = 0; o < opps; o++) {
                seven[0] = deck[di++]; seven[1] = deck[di++];
                System.arraycopy(full, 0, seven, 2, 5);
                int op = HandEval.evaluate(seven, 7);
                // Any better opponent hand makes the run a loss. A tie splits it, so a three-way
                // tie adds 1/3.
                if (op > us) { lose = true; break; } else if (op == us) tied++;
            }
            if (!lose) wins += tied == 0 ? 1.0 : 1.0 / (tied + 1);
        }
        // A sims of 0 gives NaN.
        return wins / sims;
    }
}
