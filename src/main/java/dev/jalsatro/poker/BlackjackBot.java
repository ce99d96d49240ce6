/*
 * Chooses actions and stakes for automated seats. decide turns the dealer up card into its
 * blackjack value and asks basic for the chart move. With probability MISTAKE it then swaps some
 * moves for a worse one. bet draws a stake without regard to cards seen, and neither method
 * changes game state.
 */
package dev.jalsatro.poker;

import java.util.Random;

/**
 * Basic-strategy decisions for bot blackjack seats. 7% of plays
 * deliberately deviate from the chart, and bets are flat rather
 * than counted.
 */
public final class BlackjackBot {
    private BlackjackBot() {}

    /**
     * Action codes returned by basic and decide.
     */
    public static final int HIT = 0, STAND = 1, DOUBLE = 2, SPLIT = 3;

    private static final double MISTAKE = 0.07;

    /**
     * The basic-strategy chart; {@code up} is the blackjack value of
     * the dealer's up card.
     */
    public static int basic(Blackjack.Hand h, int up, boolean canDouble, boolean canSplit) {
        int t = h.total();
        // Pairs are read by the first card's value; the caller's canSplit says whether the two
        // match. Example: 9,9 against a 7 does not split and falls through to hard 18, which
        // stands.
        if (canSplit && h.n == 2) {
            int v = Cards.bjValue(h.cards[0]);
            boolean split;
            switch (v) {
                case 11 -> split = true;            // aces
                case 10 -> split = false;           // tens
                case 9 -> split = up != 7 && up != 10 && up != 11;
                case 8 -> split = true;
                case 7 -> split = up <= 7;
                case 6 -> split = up <= 6;
                case 5 -> split = false;
                case 4 -> split = up == 5 || up == 6;
                case 2, 3 -> split = up <= 7;
                default -> split = false;
            }
            if (split) return SPLIT;
        }
        // Soft 13-18 may double against weak up cards, and dbl 1 and 2 are treated alike.
        // Otherwise soft 18 stands except against 9, ten or ace, soft 19+ stands, and lower soft
        // totals hit.
        if (h.soft() && t <= 21) {
            int dbl = 0;
            switch (t) {
                case 13, 14 -> {
                    if (up == 5 || up == 6) {
                        dbl = 1;
                    }
                }
                case 15, 16 -> {
                    if (up >= 4 && up <= 6) {
                        dbl = 1;
                    }
                }
                case 17 -> {
                    if (up >= 3 && up <= 6) {
                        dbl = 1;
                    }
                }
                case 18 -> {
                    if (up >= 3 && up <= 6) {
                        dbl = 2;
                    }
                }
                default -> {
                }
            }
            if (dbl > 0 && canDouble) return DOUBLE;
            if (t == 18) return up != 9 && up != 10 && up != 11 ? STAND : HIT;
            return t >= 19 ? STAND : HIT;
        }
        // Hard totals.
        if (t <= 8) return HIT;
        if (t == 9) return canDouble && up >= 3 && up <= 6 ? DOUBLE : HIT;
        if (t == 10) return canDouble && up <= 9 ? DOUBLE : HIT;
        if (t == 11) return canDouble && up <= 10 ? DOUBLE : HIT;
        return switch (t) {
            case 12 -> up >= 4 && up <= 6 ? STAND : HIT;
            case 13, 14, 15, 16 -> up <= 6 ? STAND : HIT;
            default -> STAND;   // 17+
        };
    }

    public static int decide(Blackjack.Hand h, int dealerUpCard,
                             boolean canDouble, boolean canSplit, Random r) {
        int up = Cards.bjValue(dealerUpCard);
        int d = basic(h, up, canDouble, canSplit);
        // The draw happens on every call. Only three moves are swapped: hitting 12-16 becomes
        // standing, standing on hard 17 becomes hitting, and doubling becomes hitting; any other
        // choice is kept.
        if (r.nextDouble() < MISTAKE) {
            // Occasional deliberate deviation from the chart.
            int t = h.total();
            if (d == HIT && t >= 12 && t <= 16) return STAND;
            if (d == STAND && t == 17 && !h.soft()) return HIT;
            if (d == DOUBLE) return HIT;          // lost its opportunity: hit
        }
        return d;
    }

    /** Flat bets - an occasional bigger shove. */
    public static int bet(int min, int max, int stack, Random r) {
        // 1, 2 or 3 times min, replaced by 5 times min on one draw in eight, then capped at max
        // and at the stack floored to a multiple of 10. Example: min 10 with stack 47 caps at 40;
        // stack 8 caps at 0, below min, so 0 is returned.
        int b = min * (1 + r.nextInt(3));
        if (r.nextInt(8) == 0) b = min * 5;
        b = Math.min(b, max);
        b = Math.min(b, stack - stack % 10);
        return b < min ? 0 : b;
    }
}
