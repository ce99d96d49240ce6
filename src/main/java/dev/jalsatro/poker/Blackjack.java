/*
 * Runs one blackjack table as a phase machine. deal moves pending stakes from bet into per-seat
 * hands, then opens either the insurance round or play. hit, stand, double and split act only on
 * the seat and hand that advance selects. dealerStep then draws one card per call and finally
 * settles into stack. All methods share the public arrays and counters, so calls must follow
 * BETTING, INSURANCE (ace up only), PLAYING, DEALER, DONE, then nextRound before the next deal.
 * encode and decode flatten that state, without the shoe, into an int array, and encodeShoe
 * carries the shoe separately.
 */
package dev.jalsatro.poker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Multi-seat blackjack: 6 seats, 6-deck shoe, 3:2 payout,
 * hit/stand/double/split (up to 4 hands, split aces get one card
 * each), insurance when the dealer shows an ace. Player stacks are
 * passed in and mutated in place.
 */
public final class Blackjack {
    public static final int SEATS = 6;
    public static final int MAX_HANDS = 4;

    /**
     * Phase values held in phase; deal, afterInsurance, advance and settle move between them, and
     * nextRound or abortRound return to BETTING.
     */
    public static final int BETTING = 0, INSURANCE = 1, PLAYING = 2, DEALER = 3, DONE = 4;

    /** Hand results. */
    public static final int R_NONE = 0, R_WIN = 1, R_LOSE = 2, R_PUSH = 3, R_BJ = 4, R_BUST = 5;

    /** Player stacks (the game mutates these in place). */
    public final int[] stack;

    /**
     * Outcome of a player action: NOT_NOW when the phase forbids it, NOT_YOUR_TURN when another
     * seat or no hand is active, ILLEGAL when a table rule or a short stack blocks the move.
     */
    public enum Res { OK, ILLEGAL, NOT_YOUR_TURN, NOT_NOW }

    /**
     * One player hand; a seat holds one after deal and up to MAX_HANDS after splits, each with its
     * own stake in bet, which doubling changes in place.
     */
    public static final class Hand {
        /**
         * Twelve slots; add drops cards past that. After a split a slot may briefly hold -1, which
         * total and soft skip.
         */
        public final int[] cards = new int[12];
        public int n;
        public int bet;
        public boolean doubled;
        public boolean done;
        public boolean fromSplit;
        public boolean splitAces;
        public int result = R_NONE;
        /**
         * Amount credited back to the stack at settle, stake included, rounded down to a multiple
         * of 5; 0 for a loss or bust.
         */
        public int paid;

        public int total() { return Blackjack.total(cards, n); }
        public boolean soft() { return Blackjack.soft(cards, n); }
        public boolean busted() { return total() > 21; }
        public boolean blackjack() {
            // A 21 made from a split pair is not a natural and pays even money.
            return n == 2 && !fromSplit && total() == 21;
        }

        void add(int c) {
            if (n < cards.length) cards[n++] = c;
        }
    }

    public int phase = BETTING;
    public int minBet = 10;
    public int maxBet = 100;
    /**
     * Pending stakes for the next deal; deal moves each into the seat's first Hand and zeroes it.
     */
    public final int[] bet = new int[SEATS];
    public final int[] insurance = new int[SEATS];
    /**
     * Seats not in the round are marked decided at deal, so insuranceDone waits only for seated
     * players.
     */
    public final boolean[] insuranceDecided = new boolean[SEATS];
    public final List<Hand>[] hands = new List[SEATS];
    public final int[] dealer = new int[12];
    public int dealerN;
    public boolean holeHidden = true;
    /**
     * Seat to act, -1 outside PLAYING; currentHand indexes into hands[current].
     */
    public int current = -1;
    public int currentHand = -1;
    public int roundNo;
    /** Insurance payout per seat for the display (stake included). */
    public final int[] insurancePaid = new int[SEATS];

    private final Cards.Shoe shoe = new Cards.Shoe(6);

    public Blackjack(int[] stack) {
        this.stack = stack;
        for (int s = 0; s < SEATS; s++) hands[s] = new ArrayList<>();
    }

    /* ---------- values ---------- */

    public static int total(int[] cards, int n) {
        // Counts each ace as 11, then downgrades one ace by 10 while over 21: A,A,9 sums 31 and
        // drops to 21 with one ace still at 11. Negative entries (split gaps or hidden cards)
        // count nothing.
        int t = 0;
        int aces = 0;
        for (int i = 0; i < n; i++) {
            int c = cards[i];
            if (c < 0) continue;
            int v = Cards.bjValue(c);
            if (v == 11) aces++;
            t += v;
        }
        while (t > 21 && aces > 0) {
            t -= 10;
            aces--;
        }
        return t;
    }

    public static boolean soft(int[] cards, int n) {
        int t = 0;
        int aces = 0;
        for (int i = 0; i < n; i++) {
            if (cards[i] < 0) continue;
            int v = Cards.bjValue(cards[i]);
            if (v == 11) aces++;
            t += v;
        }
        while (t > 21 && aces > 0) {
            t -= 10;
            aces--;
        }
        // Soft means an ace is still counted as 11 after the downgrades: A,6 is soft 17, while
        // A,6,10 falls from 27 to hard 17.
        return aces > 0;
    }

    public int dealerTotal() { return total(dealer, dealerN); }

    public int dealerUp() { return dealerN > 0 ? dealer[0] : -1; }

    /**
     * Only a two-card 21 qualifies, and this reads the hole card whether or not it is hidden.
     */
    public boolean dealerBlackjack() { return dealerN == 2 && dealerTotal() == 21; }

    public boolean inRound(int s) { return !hands[s].isEmpty(); }

    public Hand hand() {
        return current >= 0 && currentHand >= 0 && currentHand < hands[current].size()
                ? hands[current].get(currentHand) : null;
    }

    /* ---------- betting ---------- */

    /** Adds delta to the seat's bet; rejects totals outside 0..maxBet. */
    public Res addBet(int s, int delta) {
        if (phase != BETTING) return Res.NOT_NOW;
        // delta may be negative to take chips back; only a positive delta is checked against the
        // stack. Bet 20 with delta -10 leaves bet 10 and returns 10 to the stack.
        int nb = bet[s] + delta;
        if (nb < 0 || nb > maxBet) return Res.ILLEGAL;
        if (delta > stack[s]) return Res.ILLEGAL;
        stack[s] -= delta;
        bet[s] = nb;
        return Res.OK;
    }

    public void clearBet(int s) {
        if (phase != BETTING) return;
        stack[s] += bet[s];
        bet[s] = 0;
    }

    public boolean betValid(int s) { return bet[s] >= minBet && bet[s] <= maxBet; }

    public boolean needsShuffle() { return shoe.needsShuffle(); }

    /** Shuffles without dealing (the round deals follow). */
    public void shuffle(Random r) {
        shoe.shuffle(r);
        // deal clears this flag before its own reshuffle check, so after a deal it tells whether
        // that deal reshuffled.
        shuffledThisRound = true;
    }

    /** Rigs fixed cards to the front of the shoe - test/scenario only
     *  (re-randomises the rest with a fixed seed first). */
    void rig(int[] seq) {
        // The fixed seed keeps the unrigged remainder of the shoe the same between runs.
        shoe.shuffle(new Random(1));
        shoe.rigFront(seq);
    }

    private boolean shuffledThisRound;

    public boolean shuffledThisRound() { return shuffledThisRound; }

    /** Deals a fresh round: 2 cards each betting seat, dealer up + hole. */
    public boolean deal(Random r) {
        if (phase != BETTING) return false;
        // Kept for advance, which deals second cards to split hands and has no Random of its own.
        this.rng = r;
        boolean any = false;
        for (int s = 0; s < SEATS; s++) {
            // An invalid bet left on the felt is pulled, not locked in.
            if (bet[s] > 0 && !betValid(s)) clearBet(s);
            if (bet[s] > 0) any = true;
        }
        if (!any) return false;
        shuffledThisRound = false;
        if (shoe.needsShuffle()) {
            shuffle(r);
        }
        roundNo++;
        // Clears the previous round's dealer and insurance state before any card leaves the shoe.
        Arrays.fill(dealer, -1);
        dealerN = 0;
        holeHidden = true;
        Arrays.fill(insurance, 0);
        Arrays.fill(insurancePaid, 0);
        Arrays.fill(insuranceDecided, false);
        for (int s = 0; s < SEATS; s++) {
            hands[s].clear();
            if (bet[s] > 0) {
                Hand h = new Hand();
                h.bet = bet[s];
                bet[s] = 0;
                hands[s].add(h);
            }
        }
        // Cards go out as at a table: one to each seated player, then the dealer, twice. This
        // makes dealer[0] the up card and dealer[1] the hole.
        for (int round = 0; round < 2; round++) {
            for (int s = 0; s < SEATS; s++) {
                if (inRound(s)) hands[s].get(0).add(shoe.next(r));
            }
            dealer[dealerN++] = shoe.next(r);
        }
        current = -1;
        currentHand = -1;
        int up = Cards.bjValue(dealer[0]);
        // An ace up opens insurance; any other up card goes straight to the peek and play.
        if (up == 11) {
            phase = INSURANCE;
            for (int s = 0; s < SEATS; s++) insuranceDecided[s] = !inRound(s);
            return true;
        }
        afterInsurance();
        return true;
    }

    public Res insure(int s, boolean take) {
        if (phase != INSURANCE || !inRound(s) || insuranceDecided[s]) return Res.NOT_NOW;
        if (take) {
            // Insurance is half the bet rounded down to a multiple of 5: bet 25 gives 12, then 10;
            // bet 5 gives 2, then 0, which is rejected.
            int amt = hands[s].get(0).bet / 2;
            amt -= amt % 5;
            if (amt <= 0 || amt > stack[s]) return Res.ILLEGAL;
            stack[s] -= amt;
            insurance[s] = amt;
        }
        insuranceDecided[s] = true;
        // The last seat to decide triggers the peek and the start of play.
        if (insuranceDone()) afterInsurance();
        return Res.OK;
    }

    public boolean insuranceDone() {
        for (int s = 0; s < SEATS; s++) if (!insuranceDecided[s]) return false;
        return true;
    }

    /** Timer safety net: every silent seat declines. */
    public void closeInsurance() {
        if (phase != INSURANCE) return;
        Arrays.fill(insuranceDecided, true);
        afterInsurance();
    }

    private void afterInsurance() {
        int up = Cards.bjValue(dealer[0]);
        // The dealer peeks only on an ace or ten-value up card, the only cases that can make a
        // two-card 21.
        if (up == 11 || up == 10) {
            if (dealerBlackjack()) {
                // Dealer blackjack: the round ends on the spot, hole revealed.
                holeHidden = false;
                for (int s = 0; s < SEATS; s++) {
                    if (insurance[s] > 0) {
                        // Insurance pays 2:1 plus its stake: 10 insured returns 30. Without a
                        // dealer blackjack the insurance stake is not returned.
                        insurancePaid[s] = insurance[s] * 3;
                        stack[s] += insurancePaid[s];
                    }
                    for (Hand h : hands[s]) h.done = true;
                }
                // settle sees holeHidden false, so every hand is judged against the dealer
                // natural.
                settle();
                return;
            }
        }
        phase = PLAYING;
        for (int s = 0; s < SEATS; s++) {
            if (inRound(s)) {
                Hand h = hands[s].get(0);
                // Naturals need no action; settle pays them unless the dealer also has one.
                if (h.blackjack()) h.done = true;
            }
        }
        // current -1 with currentHand 0 makes advance start its scan at seat 0, hand 0.
        current = -1;
        currentHand = 0;
        advance();
    }

    /* ---------- play ---------- */

    private Res check(int s) {
        if (phase != PLAYING) return Res.NOT_NOW;
        // Also rejects a turn where currentHand points past the seat's hands.
        if (s != current || hand() == null) return Res.NOT_YOUR_TURN;
        return Res.OK;
    }

    public Res hit(int s, Random r) {
        Res c = check(s);
        if (c != Res.OK) return c;
        this.rng = r;
        Hand h = hand();
        // Split aces get exactly one card each.
        if (h.splitAces) return Res.ILLEGAL;
        h.add(shoe.next(r));
        // Reaching 21 or busting ends the hand and passes the turn.
        if (h.total() >= 21) {
            h.done = true;
            advance();
        }
        return Res.OK;
    }

    public Res stand(int s) {
        Res c = check(s);
        if (c != Res.OK) return c;
        hand().done = true;
        advance();
        return Res.OK;
    }

    public boolean canDouble(int s) {
        if (phase != PLAYING || s != current) return false;
        Hand h = hand();
        // Needs exactly two cards and a stack that can match the stake; two-card hands from a
        // non-ace split may still double.
        return h != null && h.n == 2 && !h.splitAces && stack[s] >= h.bet;
    }

    public Res doubleDown(int s, Random r) {
        Res c = check(s);
        if (c != Res.OK) return c;
        if (!canDouble(s)) return Res.ILLEGAL;
        this.rng = r;
        Hand h = hand();
        // The extra stake leaves the stack and h.bet now holds both halves, so settle and
        // abortRound see the doubled amount.
        stack[s] -= h.bet;
        h.bet *= 2;
        h.doubled = true;
        h.add(shoe.next(r));
        h.done = true;
        advance();
        return Res.OK;
    }

    public boolean canSplit(int s) {
        if (phase != PLAYING || s != current) return false;
        Hand h = hand();
        if (h == null || h.n != 2 || hands[s].size() >= MAX_HANDS) return false;
        if (h.splitAces) return false;
        if (stack[s] < h.bet) return false;
        // Pairs are compared by blackjack value, so a ten and a king may be split.
        if (Cards.bjValue(h.cards[0]) != Cards.bjValue(h.cards[1])) return false;
        // A hand split off from aces cannot be split again.
        if (Cards.rank(h.cards[0]) == 12 && h.fromSplit) return false;
        return true;
    }

    public Res split(int s, Random r) {
        Res c = check(s);
        if (c != Res.OK) return c;
        if (!canSplit(s)) return Res.ILLEGAL;
        this.rng = r;
        Hand h = hand();
        boolean aces = Cards.rank(h.cards[0]) == 12;
        Hand h2 = new Hand();
        h2.bet = h.bet;
        stack[s] -= h.bet;
        // The second card moves to the new hand, inserted right after the current one so play
        // reaches it next. The old slot is set to -1 and n cut to 1, so the next add overwrites
        // it.
        h2.add(h.cards[1]);
        h.cards[1] = -1;
        h.n = 1;
        h.fromSplit = true;
        h2.fromSplit = true;
        h.splitAces = aces;
        h2.splitAces = aces;
        hands[s].add(currentHand + 1, h2);
        // Only the current hand draws now; a non-ace split hand waits at one card until advance
        // reaches it and deals its second.
        h.add(shoe.next(r));
        if (aces) {
            // One card per ace hand, then it's over.
            h.done = true;
            h2.add(shoe.next(r));
            h2.done = true;
            advance();
        } else if (h.total() == 21) {
            h.done = true;
            advance();
        }
        return Res.OK;
    }

    private void advance() {
        // Resumes at the current seat and hand itself, so a finished hand is skipped by its done
        // flag; current -1 means start from seat 0.
        int s = Math.max(0, current);
        int hi = current < 0 ? 0 : currentHand;
        while (s < SEATS) {
            List<Hand> hs = hands[s];
            while (hi < hs.size()) {
                Hand h = hs.get(hi);
                // Split carries wait for their second card.
                if (h.n == 1 && h.fromSplit) {
                    // Uses rng, the Random stored by the last deal or action.
                    h.add(shoe.next(rng));
                    if (h.total() == 21) h.done = true;
                }
                if (!h.done) {
                    current = s;
                    currentHand = hi;
                    return;
                }
                hi++;
            }
            hi = 0;
            s++;
        }
        current = -1;
        currentHand = -1;
        // No hand is left to act: the dealer plays, with the hole turned up.
        phase = DEALER;
        holeHidden = false;
    }

    /**
     * Default instance until deal or an action stores the caller's Random.
     */
    private Random rng = new Random();       // only used for carry cards

    public void setRandom(Random r) { this.rng = r; }

    /* ---------- dealer / settlement ---------- */

    public boolean dealerNeedsToPlay() {
        // The dealer draws only while some hand is live, neither busted nor a natural; otherwise
        // every result is already fixed.
        for (int s = 0; s < SEATS; s++) {
            for (Hand h : hands[s]) {
                if (!h.busted() && !h.blackjack()) return true;
            }
        }
        return false;
    }

    /** One drip tick: reveal the hole, then draw one card or settle.
     *  Returns true while the dealer keeps going. */
    public boolean dealerStep(Random r) {
        if (phase != DEALER) return false;
        holeHidden = false;
        // Dealer draws below 17 and stands on every 17, soft ones included, since total counts A,6
        // as 17. Example: 10,6 draws, while 10,7 settles.
        if (dealerNeedsToPlay() && dealerTotal() < 17) {
            dealer[dealerN++] = shoe.next(r);
            return true;
        }
        settle();
        return false;
    }

    private void settle() {
        int d = dealerTotal();
        // A dealer natural counts only once revealed; afterInsurance and dealerStep both clear
        // holeHidden before calling settle.
        boolean dbj = dealerBlackjack() && !holeHidden;
        for (int s = 0; s < SEATS; s++) {
            for (Hand h : hands[s]) {
                int t = h.total();
                // Order matters: a busted hand loses even when the dealer busts too.
                if (h.busted()) {
                    h.result = R_BUST;
                    h.paid = 0;
                } else if (h.blackjack() && !dbj) {
                    h.result = R_BJ;
                    // Stake plus 3:2: bet 10 pays 25. Bet 15 pays 37, which the rounding below cuts to 35.
                    h.paid = h.bet + h.bet * 3 / 2;
                } else if (dbj) {
                    if (h.blackjack()) {
                        h.result = R_PUSH;
                        h.paid = h.bet;
                    } else {
                        h.result = R_LOSE;
                        h.paid = 0;
                    }
                } else if (d > 21 || t > d) {
                    h.result = R_WIN;
                    // A win returns stake plus even money: bet 20 pays 40.
                    h.paid = h.bet * 2;
                } else if (t == d) {
                    h.result = R_PUSH;
                    h.paid = h.bet;
                } else {
                    h.result = R_LOSE;
                    h.paid = 0;
                }
                // Every payout is floored to a multiple of 5 before it reaches the stack.
                h.paid -= h.paid % 5;
                stack[s] += h.paid;
            }
        }
        phase = DONE;
        current = -1;
        currentHand = -1;
    }

    /** Wipes the round so the felt is clean (pending bets are left
     *  untouched). */
    public void nextRound() {
        // Pending bets and insuranceDecided are left as they are; deal resets the latter.
        for (int s = 0; s < SEATS; s++) hands[s].clear();
        Arrays.fill(dealer, -1);
        dealerN = 0;
        holeHidden = true;
        Arrays.fill(insurance, 0);
        Arrays.fill(insurancePaid, 0);
        phase = BETTING;
        current = -1;
        currentHand = -1;
    }

    /** Back to baseline: all bets refunded, round wiped. */
    public void abortRound() {
        for (int s = 0; s < SEATS; s++) {
            // Pending stakes always come back, whatever the phase.
            stack[s] += bet[s];
            bet[s] = 0;
            // Stakes already dealt into hands (and undecided insurance) go back too, unless settled.
            if (phase != DONE) for (Hand h : hands[s]) stack[s] += h.bet;
            if (phase == INSURANCE) stack[s] += insurance[s];
        }
        nextRound();
    }

    public void leave(int s) {
        // Between rounds the pending bet goes back to the stack.
        if (phase == BETTING) {
            clearBet(s);
            return;
        }
        // Mid-round the seat's hands are dropped, and stakes already in them or in insurance are
        // not returned.
        if (!inRound(s)) return;
        boolean wasCurrent = current == s;
        hands[s].clear();
        insurance[s] = 0;
        insurancePaid[s] = 0;
        insuranceDecided[s] = true;
        // Leaving may supply the last missing insurance answer, so play starts. If the leaver was
        // acting, advance scans on from the now empty seat.
        if (phase == INSURANCE && insuranceDone()) afterInsurance();
        else if (phase == PLAYING && wasCurrent) {
            current = s;
            currentHand = 0;
            advance();
        }
    }

    /* ---------- memento ---------- */

    public int[] encode(boolean hideHole) {
        // Layout: eight header values, dealerN cards, then for each seat its bet, insurance,
        // decided flag, insurancePaid and hand count. Each hand follows with its bet, flag bits (1
        // doubled, 2 done, 4 fromSplit, 8 splitAces), result, paid, card count and cards. The shoe
        // is not included.
        List<Integer> list = new ArrayList<>();
        list.add(phase);
        list.add(minBet);
        list.add(maxBet);
        list.add(current);
        list.add(currentHand);
        list.add(roundNo);
        list.add(holeHidden ? 1 : 0);
        list.add(dealerN);
        for (int i = 0; i < dealerN; i++) {
            // With hideHole the hole card goes out as Cards.HIDDEN, which total skips, so a
            // decoded copy shows only the up card's value.
            list.add(i == 1 && hideHole ? Cards.HIDDEN : dealer[i]);
        }
        for (int s = 0; s < SEATS; s++) {
            list.add(bet[s]);
            list.add(insurance[s]);
            list.add(insuranceDecided[s] ? 1 : 0);
            list.add(insurancePaid[s]);
            list.add(hands[s].size());
            for (Hand h : hands[s]) {
                list.add(h.bet);
                list.add((h.doubled ? 1 : 0) | (h.done ? 2 : 0)
                        | (h.fromSplit ? 4 : 0) | (h.splitAces ? 8 : 0));
                list.add(h.result);
                list.add(h.paid);
                list.add(h.n);
                for (int i = 0; i < h.n; i++) list.add(h.cards[i]);
            }
        }
        // Appended after the base layout; decode treats it as optional.
        list.add(shuffledThisRound ? 1 : 0);
        return list.stream().mapToInt(Integer::intValue).toArray();
    }

    public void decode(int[] v) {
        // Under eight values the header itself is incomplete, so nothing is changed.
        if (v == null || v.length < 8) return;
        try {
        int k = 0;
        phase = v[k++];
        minBet = v[k++];
        maxBet = v[k++];
        current = v[k++];
        currentHand = v[k++];
        roundNo = v[k++];
        holeHidden = v[k++] == 1;
        // Counts are capped to the array sizes, so a large count cannot write past dealer,
        // MAX_HANDS or a hand's cards.
        dealerN = Math.min(v[k++], dealer.length);
        Arrays.fill(dealer, -1);
        for (int i = 0; i < dealerN; i++) dealer[i] = v[k++];
        for (int s = 0; s < SEATS; s++) {
            bet[s] = v[k++];
            insurance[s] = v[k++];
            insuranceDecided[s] = v[k++] == 1;
            insurancePaid[s] = v[k++];
            int nh = Math.min(v[k++], MAX_HANDS);
            hands[s].clear();
            for (int i = 0; i < nh; i++) {
                Hand h = new Hand();
                h.bet = v[k++];
                int f = v[k++];
                h.doubled = (f & 1) != 0;
                h.done = (f & 2) != 0;
                h.fromSplit = (f & 4) != 0;
                h.splitAces = (f & 8) != 0;
                h.result = v[k++];
                h.paid = v[k++];
                int n = Math.min(v[k++], h.cards.length);
                for (int j = 0; j < n; j++) h.cards[h.n++] = v[k++];
                hands[s].add(h);
            }
        }
        // Optional tail; when absent the flag keeps its current value.
        if (k < v.length) shuffledThisRound = v[k] == 1;
        } catch (ArrayIndexOutOfBoundsException stale) {
            // Truncated blob: start the felt fresh rather than explode.
            nextRound();
        }
    }

    /**
     * Pairs with encode to save a full table; decodeShoe ignores an array whose length does not
     * match this shoe.
     */
    public int[] encodeShoe() { return shoe.encode(); }

    public void decodeShoe(int[] a) { shoe.decode(a); }

    /** The dealer's hole card (-1 when absent), even while it is
     *  hidden from players. */
    public int holeCard() { return dealerN > 1 ? dealer[1] : -1; }

    /** Overwrites the hole card (no-op when absent). */
    public void setHoleCard(int c) {
        // Negative values such as Cards.HIDDEN are refused, so a hidden copy cannot overwrite the
        // real hole.
        if (dealerN > 1 && c >= 0) dealer[1] = c;
    }

    /** Cards left in the shoe. */
    public int shoeRemaining() { return shoe.remaining(); }

    public int shoeSize() { return shoe.size(); }
}
