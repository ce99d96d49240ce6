/*
 * Scores five to seven cards by counting ranks and suits into arrays and bitmasks, then testing
 * categories from strongest to weakest and returning at the first match. Each score packs the
 * category at bit 20 and up to five ranks in 4-bit fields at bits 16 down to 0, so plain integer
 * comparison orders hands. The private helpers scan rank bitmasks from Ace downward to find
 * straights, kickers and top ranks.
 */
package dev.jalsatro.poker;

// Evaluates the best 5-card poker hand from 5..7 cards. Cards are 0..51
// (suit*13 + rank, rank 0=Two .. 12=Ace). Returns a single int score where a
// larger value is a better hand and equal value means a tie.
public final class HandEval {
    private HandEval() {}

    public static final int HIGH = 0;
    public static final int PAIR = 1;
    public static final int TWO_PAIR = 2;
    public static final int TRIPS = 3;
    public static final int STRAIGHT = 4;
    public static final int FLUSH = 5;
    public static final int FULL_HOUSE = 6;
    public static final int QUADS = 7;
    public static final int STRAIGHT_FLUSH = 8;
    public static final int ROYAL = 9;

    /**
     * Indexed by category value, so CATEGORY_KEYS[category(score)] gives a hand's key.
     */
    public static final String[] CATEGORY_KEYS = {
        "high", "pair", "two_pair", "trips", "straight", "flush",
        "full_house", "quads", "straight_flush", "royal"
    };

    public static int evaluate(int[] cards) {
        return evaluate(cards, cards.length);
    }

    /**
     * Reads only the first n entries of cards, so part of a longer array can be scored.
     */
    public static int evaluate(int[] cards, int n) {
        int[] rc = new int[13];
        int[] sc = new int[4];
        int[] smask = new int[4];
        int allMask = 0;
        for (int i = 0; i < n; i++) {
            int c = cards[i];
            // Negative values are treated as empty slots and ignored.
            if (c < 0) continue;
            int r = c % 13;
            int s = c / 13;
            rc[r]++;
            sc[s]++;
            smask[s] |= 1 << r;
            allMask |= 1 << r;
        }

        // Flush (and straight flush / royal) check.
        for (int s = 0; s < 4; s++) {
            // With at most seven cards only one suit can reach five, so returning inside this loop
            // scores that suit alone.
            if (sc[s] >= 5) {
                int sf = straightHigh(smask[s]);
                if (sf >= 0) {
                    int cat = sf == 12 ? ROYAL : STRAIGHT_FLUSH;
                    // A straight flush score carries only its high rank, since that alone
                    // separates two of them.
                    return (cat << 20) | (sf << 16);
                }
                return (FLUSH << 20) | topRanks(smask[s], 5);
            }
        }

        // Gather groups (counts across all suits).
        int quad = -1, trip1 = -1, trip2 = -1, pair1 = -1, pair2 = -1;
        // Scanning from Ace down makes trip1 and pair1 the highest of their kind; pairs of Kings
        // and Fives give pair1=11, pair2=3.
        for (int r = 12; r >= 0; r--) {
            int c = rc[r];
            if (c == 4 && quad < 0) quad = r;
            else if (c == 3) {
                if (trip1 < 0) trip1 = r;
                else if (trip2 < 0) trip2 = r;
            } else if (c == 2) {
                if (pair1 < 0) pair1 = r;
                else if (pair2 < 0) pair2 = r;
            }
        }

        if (quad >= 0) {
            int kicker = highestExcept(allMask, quad, -1);
            return (QUADS << 20) | (quad << 16) | (kicker << 12);
        }
        // Two trips also make a full house, with the lower trip supplying the pair; Math.max picks
        // it or the top pair, whichever ranks higher.
        if (trip1 >= 0 && (trip2 >= 0 || pair1 >= 0)) {
            int pairPart = Math.max(trip2, pair1);
            return (FULL_HOUSE << 20) | (trip1 << 16) | (pairPart << 12);
        }
        int sh = straightHigh(allMask);
        if (sh >= 0) {
            return (STRAIGHT << 20) | (sh << 16);
        }
        if (trip1 >= 0) {
            int mask = allMask & ~(1 << trip1);
            // Shifting right by 4 moves the two kickers from bits 16 and 12 to 12 and 8, below the
            // trip rank.
            return (TRIPS << 20) | (trip1 << 16) | (topRanks(mask, 2) >> 4);
        }
        if (pair1 >= 0 && pair2 >= 0) {
            // A third pair's rank stays in the mask and can become the kicker.
            int mask = allMask & ~(1 << pair1) & ~(1 << pair2);
            int k = highest(mask);
            return (TWO_PAIR << 20) | (pair1 << 16) | (pair2 << 12) | (k << 8);
        }
        if (pair1 >= 0) {
            int mask = allMask & ~(1 << pair1);
            // A pair of Aces with King, Queen, Jack gives
            // (1<<20)|(12<<16)|(11<<12)|(10<<8)|(9<<4).
            return (PAIR << 20) | (pair1 << 16) | (topRanks(mask, 3) >> 4);
        }
        return (HIGH << 20) | topRanks(allMask, 5);
    }

    // Returns the high rank of a straight in a presence bitmask, or -1.
    // Wheel (A-2-3-4-5) returns 3 so it loses to higher straights.
    private static int straightHigh(int m) {
        for (int h = 12; h >= 4; h--) {
            // For h=8 the mask covers ranks 4..8, a Six-to-Ten straight.
            int need = 0b11111 << (h - 4);
            if ((m & need) == need) return h;
        }
        int wheel = 0b1000000001111; // bits 12(A),0(2),1(3),2(4),3(5)
        if ((m & wheel) == wheel) return 3;
        return -1;
    }

    private static int topRanks(int mask, int n) {
        // The highest rank lands at bit 16 and each next one 4 bits lower; fewer than n set bits
        // leave the low fields zero.
        int out = 0, shift = 16;
        int got = 0;
        for (int r = 12; r >= 0 && got < n; r--) {
            if ((mask & (1 << r)) != 0) {
                out |= r << shift;
                shift -= 4;
                got++;
            }
        }
        return out;
    }

    private static int highest(int mask) {
        for (int r = 12; r >= 0; r--) if ((mask & (1 << r)) != 0) return r;
        return 0;
    }

    /**
     * Passing -1 for a or b excludes nothing extra, since r never goes below 0.
     */
    private static int highestExcept(int mask, int a, int b) {
        for (int r = 12; r >= 0; r--) {
            if ((mask & (1 << r)) != 0 && r != a && r != b) return r;
        }
        return 0;
    }

    public static int category(int score) {
        // The unsigned shift drops the rank fields, leaving the category value 0..9.
        return score >>> 20;
    }
}
