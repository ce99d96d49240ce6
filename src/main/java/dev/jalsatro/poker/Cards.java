package dev.jalsatro.poker;

import java.util.Random;

/**
 * Card primitives: 52-card encoding and a multi-deck shoe with a
 * cut-card reshuffle.
 */
public final class Cards {
    private Cards() {}

    public static final int NONE = -1;
    public static final int HIDDEN = -2;

    /**
     * A card is suit*13 + rank, so 0..12 are spades 2..A and 51 is the ace of clubs.
     */
    public static final String[] RANKS = {"2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A"};
    /** Spade, Heart, Diamond, Club - red = Heart|Diamond. */
    public static final String[] SUITS = {"♠", "♥", "♦", "♣"};

    /** Rank index 0..12 (0 = deuce, 12 = ace). */
    public static int rank(int c) { return c % 13; }

    /** 0 spade, 1 heart, 2 diamond, 3 club. */
    public static int suit(int c) { return c / 13; }

    /** (rank index 0..12, suit 0..3) -> card 0..51. */
    public static int card(int rank, int suit) { return suit * 13 + rank; }

    public static boolean red(int c) { return suit(c) == 1 || suit(c) == 2; }

    public static String name(int c) {
        if (c < 0) return "??";
        return RANKS[rank(c)] + SUITS[suit(c)];
    }

    /** Blackjack value: A=11, 10/J/Q/K=10, others face. */
    public static int bjValue(int c) {
        int r = rank(c);
        if (r == 12) return 11;
        // Rank indices 8..11 (10, J, Q, K) count 10; lower ranks count rank + 2.
        return r >= 8 ? 10 : r + 2;
    }

    /** A multi-deck shoe that reshuffles at a cut-card point. */
    public static final class Shoe {
        private final int decks;
        private int[] cards;
        private int pos;
        private int cut;            // reshuffle once pos reaches cut

        public Shoe(int decks) {
            this.decks = decks;
            cards = new int[decks * 52];
            for (int i = 0; i < cards.length; i++) cards[i] = i % 52;
            // Starting exhausted makes needsShuffle() true and the first next() shuffle; until
            // then cards are in order.
            pos = cards.length;
            cut = cards.length;
        }

        public void shuffle(Random r) {
            // Fisher-Yates shuffle over the whole shoe.
            for (int i = cards.length - 1; i > 0; i--) {
                int j = r.nextInt(i + 1);
                int t = cards[i];
                cards[i] = cards[j];
                cards[j] = t;
            }
            pos = 0;
            // A single deck reshuffles every round; otherwise the cut
            // card sits 70-80% down.
            cut = decks == 1 ? 0 : (int) (cards.length * (0.7 + r.nextDouble() * 0.1));
        }

        /** Rigs fixed cards to the front of the shoe - test/scenario
         *  only. The cut is placed past the rigged run. */
        public void rigFront(int[] first) {
            // Each wanted card is swapped in from its first copy at or after i. If none is left,
            // the slot keeps whatever is there.
            for (int i = 0; i < first.length; i++) {
                for (int j = i; j < cards.length; j++) {
                    if (cards[j] == first[i]) {
                        int t = cards[i];
                        cards[i] = cards[j];
                        cards[j] = t;
                        break;
                    }
                }
            }
            pos = 0;
            // The cut stays past the rigged run: 312 cards give 234.
            cut = Math.max(first.length + 1, (int) (cards.length * 0.75));
        }

        /** Next card; reshuffles transparently when exhausted. */
        public int next(Random r) {
            // This reshuffles mid-round once the shoe is empty, regardless of the cut.
            if (pos >= cards.length) shuffle(r);
            return cards[pos++];
        }

        public boolean needsShuffle() { return pos >= cut; }

        public int remaining() { return cards.length - pos; }

        public int size() { return cards.length; }

        public int[] encode() {
            // Layout is [pos, cut, cards...].
            int[] out = new int[cards.length + 2];
            out[0] = pos;
            out[1] = cut;
            System.arraycopy(cards, 0, out, 2, cards.length);
            return out;
        }

        public void decode(int[] encoded) {
            // A blob of another length, from a different deck count, is ignored.
            if (encoded == null || encoded.length != cards.length + 2) return;
            pos = encoded[0];
            cut = encoded[1];
            System.arraycopy(encoded, 2, cards, 0, cards.length);
        }
    }
}
