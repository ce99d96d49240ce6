package dev.jalsatro.poker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Öz-yeterli texas holdem motoru: eller, bahis turları, all-in'ler ve çanak bölme
 * (yan çanaklar dahil). Koltuklar 0..5 indislerdir.
 */
public final class PokerGame {
    /**
     * Seat indices are taken modulo this count everywhere, so every per-seat array below has
     * exactly this length.
     */
    public static final int SEATS = 6;

    // street
    public static final int IDLE = 0, PREFLOP = 1, FLOP = 2, TURN = 3, RIVER = 4, SHOWDOWN = 5;
    // last action
    public static final int A_NONE = 0, A_FOLD = 1, A_CHECK = 2, A_CALL = 3,
            A_BET = 4, A_RAISE = 5, A_ALLIN = 6, A_SB = 7, A_BB = 8;

    /**
     * Results returned by the player moves; NOT_ACTIVE is never returned by the moves shown here.
     */
    public enum Res { OK, NOT_YOUR_TURN, ILLEGAL, NOT_ACTIVE }

    /** Çanak dökümü: tutar + o çanağı kazanan koltuklar + kazanan el puanı. */
    public record Pot(int amount, int[] winners, int score) {}

    // ── genel durum ─────────────────────────────────────────────────────────
    public final int[] stack;
    public final boolean[] inHand = new boolean[SEATS];   // bu elde oynuyor (oturmuş + boş değil)
    public final boolean[] folded = new boolean[SEATS];
    public final boolean[] allIn = new boolean[SEATS];
    public final boolean[] acted = new boolean[SEATS];      // bu turda hareket etti
    public final boolean[] raiseOpen = new boolean[SEATS];  // false = yükseltme kapalı
    public final int[] bet = new int[SEATS];                 // bu sokaktaki birikim
    public final int[] total = new int[SEATS];               // bu elde katkı (showdown kârı için)
    public final int[][] hole = new int[SEATS][2];           // kart kodları, -1 = yok
    public final int[] board = {-1, -1, -1, -1, -1};
    public int boardCount;
    public final int[] lastAction = new int[SEATS];
    public final int[] lastAmount = new int[SEATS];
    /**
     * -1 means unset; a negative button makes startHand pick a random starting point for the first
     * hand.
     */
    public int button = -1, sbSeat = -1, bbSeat = -1, current = -1;
    public int street = IDLE;
    /**
     * minRaise is the size of the last full raise increment on the current street; it is reset to
     * bb at each hand start and each new street.
     */
    public int currentBet, minRaise, sb = 5, bb = 10, handNo;
    public final int[] won = new int[SEATS];
    public final int[] handScore = new int[SEATS];
    public final boolean[] shown = new boolean[SEATS];
    /**
     * wonByFold marks a hand ended by everyone else folding; ranOut marks that the remaining board
     * was dealt with no more betting possible.
     */
    public boolean wonByFold, ranOut;
    public final List<Pot> pots = new ArrayList<>();

    /**
     * Shuffled at each hand start and serialized together with the hole cards by encodeSecret.
     */
    private final Cards.Shoe deck = new Cards.Shoe(1);
    int[] rig;          // verilirse karıştırmadan sonra destenin başına dizilir

    /**
     * The array is kept by reference, so every chip change made here is visible in the caller's
     * array.
     */
    public PokerGame(int[] stack) {
        this.stack = stack;
        for (int[] h : hole) Arrays.fill(h, -1);
    }

    // ── sorgular ────────────────────────────────────────────────────────────
    public int pot() { int p = 0; for (int t : total) p += t; return p; }

    /** Önceki sokaklardan toplanmış çip — şu anki açık bahisler hariç. */
    public int collectedPot() { int p = 0; for (int i = 0; i < SEATS; i++) p += total[i] - bet[i]; return p; }
    public boolean live(int s) { return inHand[s] && !folded[s]; }
    /**
     * All-in seats stay live so they can win at showdown, but they are skipped for turns.
     */
    public boolean canAct(int s) { return live(s) && !allIn[s]; }
    public int liveCount() { int n = 0; for (int s = 0; s < SEATS; s++) if (live(s)) n++; return n; }
    private int actorsCount() { int n = 0; for (int s = 0; s < SEATS; s++) if (canAct(s)) n++; return n; }

    /**
     * Scans clockwise from the seat after s and wraps around, so it can return s itself when that
     * is the only marked seat; -1 if none. Example: s=4 with only seat 1 marked gives i=3, k=1.
     */
    private int nextFrom(int s, boolean[] mask) {
        for (int i = 1; i <= SEATS; i++) {
            int k = (s + i) % SEATS;
            if (mask[k]) return k;
        }
        return -1;
    }

    private int nextActor(int s) {
        for (int i = 1; i <= SEATS; i++) {
            // The double modulo keeps k in 0..5 even when s is negative.
            int k = ((s + i) % SEATS + SEATS) % SEATS;
            if (canAct(k)) return k;
        }
        return -1;
    }

    /**
     * Capped by the stack, so a short stack calls all-in: currentBet 100, bet 20, stack 50 gives
     * 50.
     */
    public int toCall(int s) { return Math.max(0, Math.min(currentBet - bet[s], stack[s])); }
    public boolean canCheck(int s) { return bet[s] >= currentBet; }
    /**
     * A raise needs chips beyond the call amount; with exactly the call amount left only a call is
     * possible.
     */
    public boolean canRaise(int s) { return canAct(s) && raiseOpen[s] && stack[s] > currentBet - bet[s]; }
    public int minRaiseTo(int s) {
        // An opening bet must be at least bb; otherwise it is the current bet plus the last full
        // increment, e.g. currentBet 30, minRaise 20 gives 50. The all-in cap can bring it below
        // that.
        int to = currentBet == 0 ? bb : currentBet + minRaise;
        return Math.min(to, bet[s] + stack[s]);
    }
    public int maxRaiseTo(int s) { return bet[s] + stack[s]; }

    // ── el akışı ────────────────────────────────────────────────────────────
    /** Uygun ve çipi olan en az iki koltukla yeni el başlatır; olmazsa false. */
    public boolean startHand(boolean[] eligible, Random r) {
        boolean[] ok = new boolean[SEATS];
        int n = 0;
        for (int s = 0; s < SEATS; s++) { ok[s] = eligible[s] && stack[s] > 0; if (ok[s]) n++; }
        if (n < 2) return false;
        clearHand();
        handNo++;
        System.arraycopy(ok, 0, inHand, 0, SEATS);
        // The button moves to the next eligible seat after the previous button, skipping seats
        // without chips.
        button = nextFrom(button < 0 ? r.nextInt(SEATS) : button, ok);
        // Heads-up, the button posts the small blind and the other seat the big blind.
        if (n == 2) { sbSeat = button; bbSeat = nextFrom(button, ok); }
        else { sbSeat = nextFrom(button, ok); bbSeat = nextFrom(sbSeat, ok); }
        deck.shuffle(r);
        if (rig != null) deck.rigFront(rig);
        for (int round = 0; round < 2; round++)
            for (int i = 1; i <= SEATS; i++) {
                // Deals one card per round to each seat starting at the small blind, e.g. sbSeat 2
                // gives seats 2,3,4,5,0,1.
                int s = (sbSeat - 1 + i + SEATS) % SEATS;   // SB'den başlayarak (heads-up'ta SB önce alır)
                if (inHand[s]) hole[s][round] = deck.next(r);
            }
        street = PREFLOP;
        post(sbSeat, sb, A_SB);
        post(bbSeat, bb, A_BB);
        // currentBet is the full big blind even if the big blind seat posted less because its
        // stack was short.
        currentBet = bb;
        minRaise = bb;
        // Only seats dealt in get the right to raise this street.
        for (int s = 0; s < SEATS; s++) raiseOpen[s] = inHand[s];
        current = nextActor(bbSeat);
        // Covers blinds that put players all-in, e.g. both heads-up players all-in on the blinds,
        // which runs the board out at once.
        if (current < 0 || roundComplete() || (actorsCount() == 1 && onlyActorMatched()))
            endRound(r); // körlerden sonra hareket edecek kimse yok
        return true;
    }

    private void clearHand() {
        Arrays.fill(inHand, false); Arrays.fill(folded, false); Arrays.fill(allIn, false);
        Arrays.fill(acted, false); Arrays.fill(raiseOpen, false); Arrays.fill(bet, 0);
        Arrays.fill(total, 0); Arrays.fill(board, -1); Arrays.fill(lastAction, 0);
        Arrays.fill(lastAmount, 0); Arrays.fill(won, 0); Arrays.fill(handScore, 0);
        Arrays.fill(shown, false);
        for (int[] h : hole) Arrays.fill(h, -1);
        boardCount = 0; pots.clear(); wonByFold = false; ranOut = false;
        currentBet = 0; minRaise = bb; current = -1;
    }

    private void post(int s, int amount, int action) {
        // A short stack posts what it has; put then marks it all-in.
        int a = Math.min(amount, stack[s]);
        put(s, a);
        lastAction[s] = action; lastAmount[s] = a;
    }

    /**
     * Single place where chips move, keeping stack, street bet and hand total in step.
     */
    private void put(int s, int a) {
        stack[s] -= a; bet[s] += a; total[s] += a;
        if (stack[s] == 0) allIn[s] = true;
    }

    // ── oyuncu hamleleri (hepsi sıra kontrollü) ─────────────────────────────
    public Res fold(int s, Random r) {
        if (s != current) return Res.NOT_YOUR_TURN;
        // Folded seats drop out of canAct, so roundComplete no longer waits for them.
        folded[s] = true; lastAction[s] = A_FOLD; lastAmount[s] = 0;
        return after(s, r);
    }

    public Res checkCall(int s, Random r) {
        if (s != current) return Res.NOT_YOUR_TURN;
        int need = toCall(s);
        // lastAmount holds the seat's street total after calling, not the amount just added.
        if (need == 0) { lastAction[s] = A_CHECK; lastAmount[s] = 0; }
        else { put(s, need); lastAction[s] = allIn[s] ? A_ALLIN : A_CALL; lastAmount[s] = bet[s]; }
        // Calling or checking closes this seat's raise right until a full raise by someone else
        // reopens it.
        acted[s] = true; raiseOpen[s] = false;
        return after(s, r);
    }

    /** Bu sokakta toplam {@code to} birikime yükselt/bahis yap; fazlası all-in'e kırpılır. */
    public Res raiseTo(int s, int to, Random r) {
        if (s != current) return Res.NOT_YOUR_TURN;
        if (!canRaise(s)) return Res.ILLEGAL;
        int max = maxRaiseTo(s);
        to = Math.min(to, max);
        int min = minRaiseTo(s);
        if (to < min) return Res.ILLEGAL;           // asgari yükseltmenin altında
        if (to <= currentBet) return Res.ILLEGAL;   // yükseltme değil
        int raiseSize = to - currentBet;
        // A short all-in raise is not full: currentBet 100, minRaise 50, all-in to 130 gives
        // raiseSize 30, so minRaise stays 50.
        boolean full = raiseSize >= minRaise || currentBet == 0 && to >= bb;
        boolean opening = currentBet == 0;          // önceki bahis yok → bahis
        put(s, to - bet[s]);
        if (full) {
            // The larger increment becomes the new minimum, so later raises must be at least that
            // big.
            minRaise = Math.max(minRaise, raiseSize);
            for (int o = 0; o < SEATS; o++) if (o != s && canAct(o)) { acted[o] = false; raiseOpen[o] = true; }
        } else {
            for (int o = 0; o < SEATS; o++) if (o != s && canAct(o)) acted[o] = false; // raise yetkisini yeniden açmaz
        }
        currentBet = to;
        acted[s] = true; raiseOpen[s] = false;
        // The all-in label takes precedence over bet or raise.
        lastAction[s] = allIn[s] ? A_ALLIN : opening ? A_BET : A_RAISE;
        lastAmount[s] = to;
        return after(s, r);
    }

    /** Her şeyi koy — yükseltme açıksa ve yığın bahsi aşıyorsa yükselt, değilse gör/pas. */
    public Res allInNow(int s, Random r) {
        if (s != current) return Res.NOT_YOUR_TURN;
        int max = maxRaiseTo(s);
        // When raising is closed or the stack cannot exceed the bet, checkCall puts in toCall,
        // which is capped at the stack.
        if (max > currentBet && raiseOpen[s]) return raiseTo(s, max, r);
        return checkCall(s, r);
    }

    private boolean roundComplete() {
        for (int s = 0; s < SEATS; s++)
            if (canAct(s) && (!acted[s] || bet[s] < currentBet)) return false;
        return true;
    }

    private Res after(int s, Random r) {
        // One live seat left wins the whole pot on any street.
        if (liveCount() <= 1) { finishByFold(); return Res.OK; }
        // A lone non-all-in player who already matches the others has nothing left to answer, so
        // the round closes.
        if (roundComplete() || actorsCount() == 0 || (actorsCount() == 1 && onlyActorMatched())) {
            endRound(r);
            return Res.OK;
        }
        current = nextActor(s);
        return Res.OK;
    }

    /** Kalan tek hareketçi diğerlerinin en yüksek bahsini karşılıyor mu? */
    private boolean onlyActorMatched() {
        // Returns on the first seat that can act; meaningful when exactly one such seat remains.
        for (int s = 0; s < SEATS; s++) if (canAct(s)) return bet[s] >= maxOtherBet(s);
        return true; // hareketçi yok
    }

    private int maxOtherBet(int s) {
        int m = 0;
        // Only live opponents count; bets of folded seats are ignored.
        for (int o = 0; o < SEATS; o++) if (o != s && live(o)) m = Math.max(m, bet[o]);
        return m;
    }

    // ── bahis turu sonu → sonraki sokak yahut vitrin ────────────────────────
    private void endRound(Random r) {
        Arrays.fill(bet, 0); currentBet = 0; minRaise = bb;
        for (int s = 0; s < SEATS; s++) {
            acted[s] = false; raiseOpen[s] = canAct(s);
            // Seats that went all-in keep their last action shown on later streets.
            if (live(s) && lastAction[s] != A_ALLIN && !allIn[s]) {
                lastAction[s] = A_NONE; lastAmount[s] = 0;   // sokak başı temiz slate; all-in izi kalır
            }
        }
        // With fewer than two seats able to act, the loop below deals every remaining street in
        // one call.
        boolean betting = actorsCount() >= 2;    // en az iki hareketçi yoksa tahta sonuna kadar açılır
        if (!betting) ranOut = true;
        while (true) {
            // Reaching the river means all five board cards are out, so this ends in showdown.
            if (street == RIVER) { showdown(); return; }
            street++;
            int add = (street == FLOP) ? 3 : 1;
            // One card is drawn and discarded before each street.
            deck.next(r); // yakılan kart
            for (int i = 0; i < add; i++) board[boardCount++] = deck.next(r);
            if (betting && actorsCount() >= 2) {
                // After the flop the first seat able to act after the button opens the betting.
                current = nextActor(button);
                return;
            }
        }
    }

    // ── kapanış: diğerleri kaçtı ────────────────────────────────────────────
    private void finishByFold() {
        wonByFold = true;
        int w = -1;
        // Called only when at most one seat is live, so w is the remaining live seat.
        for (int s = 0; s < SEATS; s++) if (live(s)) w = s;
        // The winner takes all contributions, including any uncalled bet; hand scores stay zero
        // and no cards are marked shown.
        int p = pot();
        stack[w] += p; won[w] = p;
        pots.add(new Pot(p, new int[]{w}, 0));
        Arrays.fill(bet, 0);
        street = SHOWDOWN; current = -1;
    }

    // ── vitrin: beş kart + çanak bölme (yan çanaklar dahil) ────────────────
    private void showdown() {
        street = SHOWDOWN; current = -1;
        int[] seven = new int[7];
        for (int s = 0; s < SEATS; s++) if (live(s)) {
            seven[0] = hole[s][0]; seven[1] = hole[s][1];
            System.arraycopy(board, 0, seven, 2, 5);
            // Scores are compared below as larger-is-better.
            handScore[s] = HandEval.evaluate(seven, 7);
            shown[s] = true;
        }
        // Remaining contributions are peeled off in layers to build the main pot and side pots.
        int[] left = total.clone();
        while (true) {
            int level = Integer.MAX_VALUE;
            // Each layer uses the smallest remaining contribution among live players. Example: A
            // all-in for 50, B and C 200 each gives a 150 pot for A, B, C, then a 300 pot for B
            // and C.
            for (int s = 0; s < SEATS; s++) if (live(s) && left[s] > 0) level = Math.min(level, left[s]);
            if (level == Integer.MAX_VALUE) {
                // canlı oyuncuların karşılamadığı kalan katkılar son çanağa eklenir
                int rest = 0;
                // Only folded seats can still hold chips here; they go to the winners of the last
                // pot built.
                for (int s = 0; s < SEATS; s++) rest += left[s];
                if (rest > 0 && !pots.isEmpty()) {
                    Pot last = pots.remove(pots.size() - 1);
                    pots.add(new Pot(last.amount() + rest, last.winners(), last.score()));
                    award(rest, last.winners());
                }
                break;
            }
            boolean[] eligible = new boolean[SEATS];
            // Folded seats pay into each layer but can never win it.
            for (int s = 0; s < SEATS; s++) eligible[s] = live(s) && left[s] > 0;
            int amount = 0;
            for (int s = 0; s < SEATS; s++) {
                // Every seat, folded or not, gives up to the level amount to this layer.
                int take = Math.min(left[s], level);
                amount += take; left[s] -= take;
            }
            int best = -1;
            for (int s = 0; s < SEATS; s++) if (eligible[s]) best = Math.max(best, handScore[s]);
            List<Integer> ws = new ArrayList<>();
            for (int i = 1; i <= SEATS; i++) { // düğmeden sonraki koltuktan başlayarak — artan çipler önce ona gider
                int s = (button + i) % SEATS;
                if (eligible[s] && handScore[s] == best) ws.add(s);
            }
            int[] winners = ws.stream().mapToInt(Integer::intValue).toArray();
            pots.add(new Pot(amount, winners, best));
            // 5'in katı paylar; kalan 5'er 5'er sırayla dağıtılır
            award(amount, winners);
        }
        Arrays.fill(bet, 0);
    }

    private void award(int amount, int[] winners) {
        if (winners.length == 0) return;
        // The per-winner share is rounded down to a multiple of 5. Example: 115 split two ways
        // gives a share of 55 and a rest of 5, which goes to the first listed winner.
        int share = amount / winners.length;
        share -= share % 5;
        int rest = amount - share * winners.length;
        for (int w : winners) { stack[w] += share; won[w] += share; }
        // Hands out the remainder in chunks of 5 in winner order, wrapping around until none is
        // left.
        for (int i = 0; rest > 0; i = (i + 1) % winners.length) {
            int give = Math.min(5, rest);
            stack[winners[i]] += give; won[winners[i]] += give; rest -= give;
        }
    }

    // ── durum kodlama ───────────────────────────────────────────────────────
    // GÖRÜNÜR DURUM (koltuk başına 9 + üst başlık 16 + tahta 5 = 75 int)
    public int[] encodePublic() {
        // 16 header slots (13 used, the rest zero), then 9 per seat, then the 5 board cards: 75
        // ints in all.
        int[] o = new int[16 + SEATS * 9 + 5];
        int k = 0;
        o[k++] = street; o[k++] = button; o[k++] = sbSeat; o[k++] = bbSeat; o[k++] = current;
        o[k++] = currentBet; o[k++] = minRaise; o[k++] = sb; o[k++] = bb; o[k++] = handNo;
        o[k++] = boardCount; o[k++] = wonByFold ? 1 : 0; o[k++] = ranOut ? 1 : 0;
        k = 16;
        for (int s = 0; s < SEATS; s++) {
            // Six per-seat booleans packed as bits 1, 2, 4, 8, 16 and 32; decodePublic reads the
            // same bits.
            int f = (inHand[s] ? 1 : 0) | (folded[s] ? 2 : 0) | (allIn[s] ? 4 : 0)
                    | (acted[s] ? 8 : 0) | (raiseOpen[s] ? 16 : 0) | (shown[s] ? 32 : 0);
            o[k++] = f; o[k++] = bet[s]; o[k++] = total[s]; o[k++] = lastAction[s]; o[k++] = lastAmount[s];
            o[k++] = won[s]; o[k++] = handScore[s];
            // Hole cards leave this array only for seats shown at showdown; -1 otherwise.
            o[k++] = shown[s] ? hole[s][0] : -1; o[k++] = shown[s] ? hole[s][1] : -1;
        }
        for (int i = 0; i < 5; i++) o[k++] = board[i];
        return o;
    }

    public void decodePublic(int[] o) {
        // Arrays that are null or too short are ignored, leaving the state unchanged.
        if (o == null || o.length < 16 + SEATS * 9 + 5) return;
        int k = 0;
        street = o[k++]; button = o[k++]; sbSeat = o[k++]; bbSeat = o[k++]; current = o[k++];
        currentBet = o[k++]; minRaise = o[k++]; sb = o[k++]; bb = o[k++]; handNo = o[k++];
        boardCount = o[k++]; wonByFold = o[k++] == 1; ranOut = o[k++] == 1;
        k = 16;
        for (int s = 0; s < SEATS; s++) {
            int f = o[k++];
            inHand[s] = (f & 1) != 0; folded[s] = (f & 2) != 0; allIn[s] = (f & 4) != 0;
            acted[s] = (f & 8) != 0; raiseOpen[s] = (f & 16) != 0; shown[s] = (f & 32) != 0;
            bet[s] = o[k++]; total[s] = o[k++]; lastAction[s] = o[k++]; lastAmount[s] = o[k++];
            won[s] = o[k++]; handScore[s] = o[k++];
            int h0 = o[k++]; int h1 = o[k++];
            // Hole cards are restored only for shown seats; decodeSecret is needed to restore the
            // rest.
            hole[s][0] = shown[s] ? h0 : -1; hole[s][1] = shown[s] ? h1 : -1;
        }
        for (int i = 0; i < 5; i++) board[i] = o[k++];
    }
    // GİZLİ DURUM: 12 hole + deste
    public int[] encodeSecret() {
        int[] d = deck.encode();
        int[] o = new int[12 + d.length];
        // The first 12 slots are two cards for each of the six seats, followed by the deck's own
        // encoding.
        for (int s = 0; s < SEATS; s++) { o[s * 2] = hole[s][0]; o[s * 2 + 1] = hole[s][1]; }
        System.arraycopy(d, 0, o, 12, d.length);
        return o;
    }

    public void decodeSecret(int[] o) {
        if (o == null || o.length < 12) return;
        for (int s = 0; s < SEATS; s++) { hole[s][0] = o[s * 2]; hole[s][1] = o[s * 2 + 1]; }
        // Everything after the hole cards is passed to the deck; an array of exactly 12 passes an
        // empty range.
        deck.decode(Arrays.copyOfRange(o, 12, o.length));
    }

    // ── bozulma kurtarımı ───────────────────────────────────────────────────
    public void abortHand() {
        // Chips put in before the showdown paid out go back to their stacks.
        if (street != IDLE && street != SHOWDOWN) for (int s = 0; s < SEATS; s++) stack[s] += total[s];
        // clearHand keeps button and handNo, so the next startHand moves the button on from the
        // same place.
        clearHand(); street = IDLE;
    }

    /** Oyuncu elden ayrılırsa: sırasıysa katlar, değilse sıra dışında katlanmış sayılır. */
    public void leave(int s, Random r) {
        // Nothing to do between hands, after showdown, or for a seat already out.
        if (street == IDLE || street == SHOWDOWN || !live(s)) return;
        if (current == s) { fold(s, r); return; }
        // The turn stays with the current player; only the hand-end checks run.
        folded[s] = true; lastAction[s] = A_FOLD; lastAmount[s] = 0;
        if (liveCount() <= 1) { finishByFold(); return; }
        // The same round-closing checks as after, since this fold may leave the others already
        // matched.
        if (roundComplete() || actorsCount() == 0 || (actorsCount() == 1 && onlyActorMatched())) endRound(r);
    }
}
