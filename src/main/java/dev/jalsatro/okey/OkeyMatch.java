package dev.jalsatro.okey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The whole state of one game, either an Okey match (played down from a starting score) or a 101
 * match (played over a fixed number of hands), as one state machine with no framework types. Moves
 * go through [Res] so a caller can show why a request was refused.
 *
 * Okey: draw or take the side tile, discard, and finish by closing 14 tiles around one discard. 101:
 * open with a series of at least [seriesReq] value or with at least [pairsReq] pairs, then lay
 * melds and islek tiles; a tile taken from the side must be used while it can still be laid. The
 * match ends on the hand count.
 */
public final class OkeyMatch {

    /**
     * The rack is two rows of 15 slots. Slot indexes 0..29 fit below bit 31, which lets slotMask
     * return them as an int.
     */
    public static final int ROW = 15, SLOTS = 30;

    public static final int MODE_OKEY = 0, MODE_101 = 1;

    /** the four table seats; play passes from each seat to the next index */
    public static final int SEATS = 4;
    /** turn phase: the current seat still has to draw or take the side tile */
    public static final int DRAW = 0;

    /** turn phase: the current seat has a tile in hand and ends the turn by discarding */
    public static final int DISCARD = 1;
    /** how a seat has opened in 101 */
    public static final int OPEN_NONE = 0, OPEN_SERIES = 1, OPEN_PAIRS = 2;

    /** finishing-hand bonuses that raise the losses, one bit each */
    public static final int FLAG_OKEY = 1, FLAG_PAIRS = 2, FLAG_ELDEN = 4;

    /** last-event kinds; every event bumps [evSeq] */
    public static final int EV_NONE = 0, EV_DRAW = 1, EV_TAKE = 2, EV_DISCARD = 3, EV_FINISH = 4,
            EV_OPEN = 5, EV_ISLE = 6, EV_INDICATOR = 7, EV_DEAL = 8;

    /**
     * Outcome of a move request; [ERR]/[CONFIRM] keys index the lang bundle. [CONFIRM] means the
     * state did not change but a second identical request will (throwing an islek tile or a joker
     * in 101 is the penalty move, so it needs asking first).
     */
    public record Res(int code, String key, Object... args) {
        public static final int OK = 0, ERR = 1, CONFIRM = 2, HAND_OVER = 3;

        public static Res ok() {
            return new Res(OK, null);
        }

        public static Res err(String key, Object... args) {
            return new Res(ERR, key, args);
        }

        public boolean succeeded() {
            // HAND_OVER also counts as success: the move was applied and it ended the hand.
            return code == OK || code == HAND_OVER;
        }
    }

    public int mode = MODE_OKEY;
    /**
     * okeyStart also decides whether scores are kept at all; see showIndicator and endHand.
     */
    public int okeyStart = 20; // 0 = first to finish wins
    public int hands101 = 5;
    public boolean katlamali;
    public final int[] scores = new int[SEATS];
    public int handNo, dealer;
    public boolean matchOver;
    public int winnersMask;

    public boolean handActive;
    /** Each seat's rack slots, holding a tile id or -1 when empty. */
    public final int[][] slots = new int[SEATS][SLOTS];

    /**
     * Tile ids run from 0 to 105. Each seat's discard row can hold the whole set.
     */
    public final int[] pile = new int[Tiles.COUNT];
    public int pileSize;
    public final int[][] discards = new int[SEATS][Tiles.COUNT];
    public final int[] discardCount = new int[SEATS];

    /**
     * The value is -1 until the first deal. decodeMeta then falls back to the default joker.
     */
    public int gosterge = -1;
    public Joker joker = new Joker(0, 1);

    public int current, turnPhase, turnCounter;
    public final boolean[] firstTurnDone = new boolean[SEATS];
    public final boolean[] shownIndicator = new boolean[SEATS];
    public final int[] opened = new int[SEATS];
    public final int[] openedTurn = new int[SEATS];
    public int highestSeries, highestPairs;
    public final List<Meld> melds = new ArrayList<>();
    public final int[] penalties = new int[SEATS];
    public int finishTile = -1;
    public int sideTakenTile = -1;

    public int lastWinner = -1, lastFlags;
    /** the just-finished hand's score deltas per seat */
    public final int[] lastDeltas = new int[SEATS];

    /** the last table event; [evSeq] counts the events */
    public int evSeq;
    public int evType;
    public int evSeat = -1;
    public int evTile = -1;
    public int evFrom = -1;
    public int evTo = -1;

    private int confirmSeat = -1, confirmSlot = -1, confirmTile = -1;
    private long confirmTime;

    public OkeyMatch() {
        for (int[] s : slots) {
            java.util.Arrays.fill(s, -1);
        }
    }

    public boolean wrap() {
        return mode == MODE_OKEY;
    }

    public int handSize(int seat) {
        int n = 0;
        for (int t : slots[seat]) {
            if (t >= 0) n++;
        }
        return n;
    }

    public int[] hand(int seat) {
        int[] out = new int[handSize(seat)];
        int k = 0;
        for (int t : slots[seat]) {
            if (t >= 0) out[k++] = t;
        }
        return out;
    }

    public int slotMask(int seat) {
        int m = 0;
        for (int i = 0; i < SLOTS; i++) {
            if (slots[seat][i] >= 0) m |= 1 << i;
        }
        return m;
    }

    /** The tile the seat may take from the previous seat's discards (-1 if none to take). */
    public int sideTile(int seat) {
        // Adding SEATS before the modulo keeps the result non-negative, so seat 0 looks at seat 3.
        int prev = (seat + SEATS - 1) % SEATS;
        return discardCount[prev] > 0 ? discards[prev][discardCount[prev] - 1] : -1;
    }

    public int seriesReq() {
        // With katlamali each opening must beat the best so far: after a 110 opening the next
        // needs 111. Without it the bar stays at 101 for series and 5 for pairs.
        return katlamali ? Math.max(101, highestSeries + 1) : 101;
    }

    public int pairsReq() {
        return katlamali ? Math.max(5, highestPairs + 1) : 5;
    }

    private void event(int type, int seat, int tile, int from, int to) {
        evSeq++;
        evType = type;
        evSeat = seat;
        evTile = tile;
        evFrom = from;
        evTo = to;
    }

    /** Start a fresh match: scores reset, dealer chosen at random. */
    public void startMatch(Random r) {
        // Okey counts down from okeyStart. 101 adds up points from 0, and endHand makes the lowest
        // total win.
        java.util.Arrays.fill(scores, mode == MODE_OKEY ? okeyStart : 0);
        handNo = 0;
        dealer = r.nextInt(SEATS);
        matchOver = false;
        winnersMask = 0;
        lastWinner = -1;
        lastFlags = 0;
        java.util.Arrays.fill(lastDeltas, 0);
        dealHand(r);
    }

    /**
     * Start the next hand: shuffle, pick the indicator, deal (the seat after the dealer gets one
     * tile more and starts in the discard phase).
     */
    public void dealHand(Random r) {
        // The count goes up before the deal, so with hands101 = 5 the fifth hand ends the match in
        // endHand.
        handNo++;
        for (int[] s : slots) java.util.Arrays.fill(s, -1);
        java.util.Arrays.fill(discardCount, 0);
        java.util.Arrays.fill(firstTurnDone, false);
        java.util.Arrays.fill(shownIndicator, false);
        java.util.Arrays.fill(opened, OPEN_NONE);
        java.util.Arrays.fill(openedTurn, 0);
        java.util.Arrays.fill(penalties, 0);
        melds.clear();
        highestSeries = highestPairs = 0;
        finishTile = sideTakenTile = -1;
        confirmSeat = -1;

        int[] all = new int[Tiles.COUNT];
        for (int i = 0; i < all.length; i++) all[i] = i;
        // Fisher–Yates shuffle: each position swaps with a random index at or below it.
        for (int i = all.length - 1; i > 0; i--) {
            int k = r.nextInt(i + 1);
            int t = all[i];
            all[i] = all[k];
            all[k] = t;
        }
        // pick a random non-fake tile as the indicator and move it to the end of the deck
        int gi;
        // Rerolls until it hits a non-fake tile.
        do gi = r.nextInt(all.length); while (Tiles.isFake(all[gi]));
        gosterge = all[gi];
        // The indicator is swapped to the last index. The pile copy below stops one short of the
        // end, so the indicator is never dealt or drawn.
        all[gi] = all[all.length - 1];
        all[all.length - 1] = gosterge;
        joker = Joker.fromIndicator(gosterge);

        int starter = (dealer + 1) % SEATS;
        // Okey deals 14 per seat plus one extra, so 57 tiles go out and 106-57-1 = 48 stay in the
        // pile. 101 deals 21 per seat plus one, so 85 go out and 20 stay.
        int base = mode == MODE_OKEY ? 14 : 21;
        int idx = 0;
        for (int i = 0; i < SEATS; i++) {
            int s = (starter + i) % SEATS;
            int n = base + (s == starter ? 1 : 0);
            for (int k = 0; k < n; k++) slots[s][k] = all[idx++];
        }
        pileSize = 0;
        for (int i = idx; i < all.length - 1; i++) pile[pileSize++] = all[i];

        current = starter;
        // The starter already holds the extra tile, so it begins in DISCARD and throws without
        // drawing.
        turnPhase = DISCARD;
        // Turns count from 1, so an openedTurn of 0 can only mean the seat never opened.
        turnCounter = 1;
        handActive = true;
        event(EV_DEAL, starter, -1, -1, -1);
    }

    // --- the seat's rack: layout and tile holding -------------------------
    // The 30-slot rack is two 15-slot rows.
    /** Drag one tile rack-to-rack; see [moveInArray] for the slide rule. */
    public Res move(int seat, int from, int to) {
        if (!handActive) return Res.err("not_now");
        confirmSeat = -1;
        return moveInArray(slots[seat], from, to) ? Res.ok() : Res.err("bad_slot");
    }

    /**
     * A dragged tile moves to the target slot; if that slot is taken, the tiles beside it slide over
     * into the nearest free slot in the same row, so the arrangement squeezes in like a real rack.
     * When the row has no free slot the two tiles swap. An empty [from] is refused.
     */
    public static boolean moveInArray(int[] s, int from, int to) {
        if (from < 0 || from >= SLOTS || to < 0 || to >= SLOTS || from == to) return false;
        int t = s[from];
        if (t < 0) return false;
        s[from] = -1;
        if (s[to] < 0) {
            s[to] = t;
            return true;
        }
        // The search stays inside the target's row. It goes outward from the target and checks the
        // right side first at each distance: a target of 17 gives base 15 and tries 18, 16, 19, 15
        // and so on. The source slot was cleared above, so a drag within one row counts it as free
        // and the neighbours slide toward it.
        int base = (to / ROW) * ROW, best = -1;
        for (int d = 1; d < ROW; d++) {
            int r = to + d, l = to - d;
            if (r < base + ROW && s[r] < 0) {
                best = r;
                break;
            }
            if (l >= base && s[l] < 0) {
                best = l;
                break;
            }
        }
        // The row is full, so the target's tile moves into the emptied source slot.
        if (best < 0) {
            s[from] = s[to];
            s[to] = t;
            return true;
        }
        // Shift every tile between the target and the free slot one step toward the free slot,
        // which opens the target.
        if (best > to) {
            for (int i = best; i > to; i--) s[i] = s[i - 1];
        } else {
            for (int i = best; i < to; i++) s[i] = s[i + 1];
        }
        s[to] = t;
        return true;
    }

    /**
     * A new tile goes to the rightmost empty slot of the lower row, then of the upper row. The
     * result is -1 when all 30 slots hold tiles.
     */
    private int placeNew(int seat, int tile) {
        int[] s = slots[seat];
        for (int i = SLOTS - 1; i >= ROW; i--) if (s[i] < 0) {
            s[i] = tile;
            return i;
        }
        for (int i = ROW - 1; i >= 0; i--) if (s[i] < 0) {
            s[i] = tile;
            return i;
        }
        return -1;
    }

    private int slotOf(int seat, int tile) {
        for (int i = 0; i < SLOTS; i++) if (slots[seat][i] == tile) return i;
        return -1;
    }

    private void removeTile(int seat, int tile) {
        int i = slotOf(seat, tile);
        if (i >= 0) slots[seat][i] = -1;
    }

    /** Arrange the hand into melds, partial melds and singles; each group ends with a blank slot. */
    public Res sortRuns(int seat) {
        if (!handActive) return Res.err("not_now");
        confirmSeat = -1;
        Solver.Result r = Solver.arrange(hand(seat), joker, wrap(), wrap() ? Solver.COVER : Solver.VALUE, true);
        List<int[]> groups = new ArrayList<>();
        List<Meld> ms = new ArrayList<>(r.melds);
        // Run melds sort by color, then by lowest number: color*20+lo keeps the colors apart
        // while numbers stay below 20. Other types sort by their number.
        ms.sort((p, q) -> p.type != q.type ? Integer.compare(p.type, q.type)
                : p.type == Meld.RUN ? Integer.compare(p.repColor[0] * 20 + p.lo(), q.repColor[0] * 20 + q.lo())
                : Integer.compare(p.repNumber[0], q.repNumber[0]));
        for (Meld m : ms) groups.add(m.tiles);
        groups.addAll(r.partials);
        layout(seat, groups, r.leftover);
        return Res.ok();
    }

    /** Arrange the hand into pairs and singles only. */
    public Res sortPairs(int seat) {
        if (!handActive) return Res.err("not_now");
        confirmSeat = -1;
        int[] h = hand(seat);
        List<int[]> ps = Solver.pairs(h, joker);
        List<Integer> left = new ArrayList<>();
        for (int t : h) left.add(t);
        for (int[] p : ps) {
            // The cast makes this remove by value, not by index. It removes one occurrence.
            left.remove((Integer) p[0]);
            left.remove((Integer) p[1]);
        }
        layout(seat, ps, left);
        return Res.ok();
    }

    private void layout(int seat, List<int[]> groups, List<Integer> singles) {
        List<Integer> sorted = new ArrayList<>(singles);
        sorted.sort((x, y) -> Integer.compare(sortKey(x), sortKey(y)));
        int[] out = tryLayout(groups, sorted, true);
        if (out == null) out = tryLayout(groups, sorted, false); // does not fit: pack without gaps
        if (out == null) return; // still does not fit: leave the rack as it is
        System.arraycopy(out, 0, slots[seat], 0, SLOTS);
    }

    /** A groups-then-singles packing, or null when the tiles do not fit the two rows. */
    private static int[] tryLayout(List<int[]> groups, List<Integer> singles, boolean gaps) {
        int[] out = new int[SLOTS];
        java.util.Arrays.fill(out, -1);
        int pos = 0;
        for (int[] g : groups) {
            if (gaps) {
                int col = pos % ROW;
                // This applies only in the first row: a group that would straddle the row end
                // starts the second row instead. For example, pos 12 with a group of 4 gives 12+4
                // > 15, so it jumps to 15.
                if (col > 0 && col + g.length > ROW && pos / ROW == 0) pos = ROW; // keep a group in one row
            }
            for (int t : g) {
                if (pos >= SLOTS) return null;
                out[pos++] = t;
            }
            if (gaps && pos % ROW != 0) pos++; // blank slot ends each group so it reads as its own group
        }
        for (int t : singles) {
            if (pos >= SLOTS) return null;
            out[pos++] = t;
        }
        return out;
    }

    private int sortKey(int t) {
        // 1000 sits above every color*20+number key, so wild tiles sort last.
        if (joker.isWild(t)) return 1000;
        return joker.effColor(t) * 20 + joker.effNumber(t);
    }

    /** Rack groupings from the placed tiles, split on empty slots and row ends. */
    public List<int[]> rackGroups(int seat) {
        List<int[]> out = new ArrayList<>();
        for (int row = 0; row < SLOTS / ROW; row++) {
            List<Integer> cur = new ArrayList<>();
            // The extra pass at c == ROW reads as an empty slot and flushes the last group, so no
            // group spans two rows.
            for (int c = 0; c <= ROW; c++) {
                int t = c < ROW ? slots[seat][row * ROW + c] : -1;
                if (t >= 0) {
                    cur.add(t);
                } else if (!cur.isEmpty()) {
                    out.add(Solver.toArray(cur));
                    cur.clear();
                }
            }
        }
        return out;
    }

    // --- turn lifecycle ----------------------------------------------------
    public Res draw(int seat) {
        if (!handActive || seat != current) return Res.err("not_your_turn");
        if (turnPhase != DRAW) return Res.err("already_drew");
        if (pileSize == 0) return Res.err("pile_empty");
        // Draws come off the end of the pile array.
        int tile = pile[--pileSize];
        int slot = placeNew(seat, tile);
        turnPhase = DISCARD;
        event(EV_DRAW, seat, -1, -1, slot);
        return Res.ok();
    }

    public Res takeSide(int seat) {
        if (!handActive || seat != current) return Res.err("not_your_turn");
        if (turnPhase != DRAW) return Res.err("already_drew");
        int prev = (seat + SEATS - 1) % SEATS;
        if (discardCount[prev] == 0) return Res.err("no_side");
        int tile = discards[prev][discardCount[prev] - 1];
        // 101: take it only if it opens NOW or can be laid on the open melds (Okey takes anything)
        List<Meld> autoOpen = null, autoPairs = null;
        if (mode == MODE_101) {
            int[] withTile = Solver.concat(hand(seat), tile);
            if (opened[seat] == OPEN_NONE) {
                int req = seriesReq();
                Solver.Result r = Solver.arrange(withTile, joker, false, Solver.VALUE, false);
                // Trimming can lower the value or drop the taken tile, so both are checked again
                // on the trimmed list before the take is allowed.
                List<Meld> chosen = r.value >= req ? trimToKeepOne(withTile.length, r.melds) : null;
                if (chosen != null && valueOf(chosen) >= req && containsTile(chosen, tile))
                    autoOpen = chosen;
                else {
                    List<Meld> ps = pairMelds(withTile);
                    if (ps.size() >= pairsReq() && containsTile(ps, tile)) autoPairs = ps;
                    else return Res.err("side_cannot_open", req);
                }
            } else if (!isIslek(tile) && meldsWith(seat, withTile, tile) == null)
                return Res.err("side_useless");
        }
        // The discard pile is popped only after the 101 checks pass, so a refused take changes
        // nothing.
        discardCount[prev]--;
        int slot = placeNew(seat, tile);
        turnPhase = DISCARD;
        // This is kept until nextTurn. mustUseSide uses it to force the taken tile onto the table
        // first.
        sideTakenTile = tile;
        event(EV_TAKE, seat, tile, prev, slot);
        if (autoOpen != null) {
            layMelds(seat, autoOpen);
            markOpened(seat, OPEN_SERIES, false); // no separate open event after the take
            highestSeries = Math.max(highestSeries, valueOf(autoOpen));
        } else if (autoPairs != null) {
            layMelds(seat, autoPairs);
            markOpened(seat, OPEN_PAIRS, false);
            highestPairs = Math.max(highestPairs, autoPairs.size());
        }
        return Res.ok();
    }

    private static int valueOf(List<Meld> ms) {
        int v = 0;
        for (Meld m : ms) v += m.value();
        return v;
    }

    private static boolean containsTile(List<Meld> ms, int tile) {
        for (Meld m : ms) for (int t : m.tiles) if (t == tile) return true;
        return false;
    }

    /** Pair melds from the hand, keeping at least one tile back for the discard. */
    private List<Meld> pairMelds(int[] hand) {
        List<int[]> ps = Solver.pairs(hand, joker);
        while (!ps.isEmpty() && ps.size() * 2 >= hand.length) ps.remove(ps.size() - 1);
        List<Meld> out = new ArrayList<>();
        for (int[] p : ps) {
            Meld m = Meld.validatePair(p, joker);
            if (m != null) out.add(m);
        }
        return out;
    }

    /**
     * End the turn: throw the slotted tile on the seat's discard pile. In 101, throwing a joker or
     * an islek tile (while more than one tile is held) is the penalty move (+101 points) and so needs
     * asking twice — the state is untouched until the same request comes again in time. Emptying
     * the hand in 101 ends the hand with the seat as winner; an empty pile ends the hand as a draw.
     */
    public Res discard(int seat, int slot, long now) {
        if (!handActive || seat != current) return Res.err("not_your_turn");
        if (turnPhase != DISCARD) return Res.err("draw_first");
        if (slot < 0 || slot >= SLOTS || slots[seat][slot] < 0) return Res.err("bad_slot");
        int tile = slots[seat][slot];
        if (mustUseSide(seat)) return Res.err("use_side");
        boolean penalty = false;
        // This counts only in 101 while more than one tile is held. Throwing a joker as the very
        // last tile is no penalty; it ends the hand with FLAG_OKEY.
        boolean okeyThrow = mode == MODE_101 && handSize(seat) > 1 && joker.isWild(tile);
        if (mode == MODE_101 && handSize(seat) > 1 && (okeyThrow || isIslek(tile))) {
            // The penalty throw goes through only when the same seat, slot and tile are asked for
            // again less than 100 units of now after the first ask. Otherwise the request is
            // stored and CONFIRM comes back with no state changed. Any other action in between
            // clears confirmSeat, so the two asks must follow each other directly.
            if (confirmSeat != seat || confirmSlot != slot || confirmTile != tile || now - confirmTime >= 100) {
                confirmSeat = seat;
                confirmSlot = slot;
                confirmTile = tile;
                confirmTime = now;
                return new Res(Res.CONFIRM, okeyThrow ? "confirm_okey" : "confirm_islek");
            }
            penalty = true;
        }
        confirmSeat = -1;
        // The 101 lands in penalties and is folded into the score only in endHand.
        if (penalty) penalties[seat] += 101;
        String penaltyKey = okeyThrow ? "penalty_okey" : "penalty_islek";
        slots[seat][slot] = -1;
        discards[seat][discardCount[seat]++] = tile;
        // Once the seat has discarded, it can no longer show the indicator.
        firstTurnDone[seat] = true;
        event(EV_DISCARD, seat, tile, slot, -1);
        if (mode == MODE_101 && handSize(seat) == 0) {
            int flags = 0;
            if (joker.isWild(tile)) flags |= FLAG_OKEY;
            if (opened[seat] == OPEN_PAIRS) flags |= FLAG_PAIRS;
            if (openedTurn[seat] == turnCounter) flags |= FLAG_ELDEN; // opened and went out in the same turn
            endHand(seat, flags);
            return new Res(Res.HAND_OVER, penalty ? penaltyKey : null);
        }
        // An empty pile after the discard ends the hand with no winner. In Okey, no score changes
        // on such a hand.
        if (pileSize == 0) {
            endHand(-1, 0);
            return new Res(Res.HAND_OVER, penalty ? penaltyKey : "pile_done");
        }
        nextTurn();
        return penalty ? new Res(Res.OK, penaltyKey) : Res.ok();
    }

    // --- side-tile rule (101) ----------------------------------------------

    /** True when the tile taken from the side is still in hand and can be laid, so it must be first. */
    public boolean mustUseSide(int seat) {
        return mustUseSide(seat, hand(seat));
    }

    public boolean mustUseSide(int seat, int[] h) {
        if (mode != MODE_101 || !handActive || seat != current || turnPhase != DISCARD) return false;
        // The side-tile duty exists only after opening and while more than one tile is held.
        if (sideTakenTile < 0 || opened[seat] == OPEN_NONE || h.length <= 1) return false;
        boolean has = false;
        for (int t : h) if (t == sideTakenTile) has = true;
        if (!has) return false;
        return isIslek(sideTakenTile) || meldsWith(seat, h, sideTakenTile) != null;
    }

    private List<Meld> sideMelds(int seat) {
        return meldsWith(seat, hand(seat), sideTakenTile);
    }

    private List<Meld> meldsWith(int seat, int[] h, int tile) {
        // A single remaining tile cannot be laid, because it is needed for the discard.
        if (h.length <= 1) return null;
        List<Meld> out = new ArrayList<>();
        if (opened[seat] == OPEN_PAIRS) {
            for (Meld m : pairMelds(h)) if (containsTile(List.of(m), tile)) out.add(m);
        } else {
            for (Meld m : Solver.arrange(h, joker, false, Solver.VALUE, false).melds)
                if (containsTile(List.of(m), tile)) out.add(m);
        }
        if (out.isEmpty()) return null;
        // The trimmed list must still contain the tile, or it does not count as laying it.
        out = trimToKeepOne(h.length, out);
        return containsTile(out, tile) ? out : null;
    }

    /** Lay the side tile: as islek when possible, otherwise in melds with tiles from the hand. */
    public Res useSide(int seat) {
        if (!mustUseSide(seat)) return Res.err("nothing_to_lay");
        int tile = sideTakenTile;
        if (isIslek(tile)) {
            // If islek placement is refused, this falls through to laying the tile in melds from
            // the hand.
            Res r = isle(seat, slotOf(seat, tile), -1);
            if (r.succeeded()) return r;
        }
        List<Meld> ms = sideMelds(seat);
        if (ms == null) return Res.err("nothing_to_lay");
        layMelds(seat, ms);
        event(EV_OPEN, seat, -1, -1, -1);
        return Res.ok();
    }

    private void nextTurn() {
        current = (current + 1) % SEATS;
        turnPhase = DRAW;
        turnCounter++;
        // The side-tile duty and any pending confirmation end with the turn.
        sideTakenTile = -1;
        confirmSeat = -1;
    }

    /** Okey finish: with the slotted tile thrown, the other 14 must be seven pairs or complete melds. */
    public Res finish(int seat, int slot) {
        if (mode != MODE_OKEY) return Res.err("not_now");
        if (!handActive || seat != current) return Res.err("not_your_turn");
        if (turnPhase != DISCARD) return Res.err("draw_first");
        if (slot < 0 || slot >= SLOTS || slots[seat][slot] < 0) return Res.err("bad_slot");
        int tile = slots[seat][slot];
        int[] h = hand(seat);
        int[] rest = new int[h.length - 1];
        int k = 0;
        boolean skipped = false;
        // Only the first slot holding the tile id is skipped.
        for (int t : h) if (t == tile && !skipped) skipped = true;
        else rest[k++] = t;
        // A finish needs exactly 15 tiles in hand, so that 14 remain once the finishing tile is
        // thrown.
        if (rest.length != 14) return Res.err("not_finished");
        // Seven pairs are checked first. A pairs hand always gets FLAG_PAIRS, even if it also
        // forms complete melds.
        boolean pairs = Solver.pairCount(rest, joker) >= 7;
        boolean complete = pairs || Solver.isComplete(rest, joker, true);
        if (!complete) return Res.err("not_finished");
        int flags = 0;
        if (joker.isWild(tile)) flags |= FLAG_OKEY;
        if (pairs) flags |= FLAG_PAIRS;
        // The finishing tile goes into finishTile, not onto the seat's discard pile.
        slots[seat][slot] = -1;
        finishTile = tile;
        event(EV_FINISH, seat, tile, slot, -1);
        endHand(seat, flags);
        return new Res(Res.HAND_OVER, null);
    }

    /** The slot whose tile would finish the Okey hand (a joker preferred), or -1. */
    public int finishingSlot(int seat) {
        if (mode != MODE_OKEY || !handActive || turnPhase != DISCARD || seat != current) return -1;
        int[] h = hand(seat);
        if (h.length != 15) return -1;
        int bestSlot = -1;
        for (int i = 0; i < SLOTS; i++) {
            int t = slots[seat][i];
            if (t < 0) continue;
            int[] rest = new int[14];
            int k = 0;
            for (int x : h) if (x != t) rest[k++] = x;
            if (k != 14) continue;
            // A later wild tile replaces an earlier choice. A non-wild choice is kept only until a
            // wild one is found.
            if ((Solver.pairCount(rest, joker) >= 7 || Solver.isComplete(rest, joker, true))
                    && (bestSlot < 0 || joker.isWild(t))) bestSlot = i;
        }
        return bestSlot;
    }

    // --- display indicator "göstergeyi göster" (Okey) ----------------------
    /** A tile identical to the indicator, shown before the seat's first discard, costs everybody else 1. */
    public Res showIndicator(int seat) {
        if (mode != MODE_OKEY) return Res.err("not_now");
        if (!handActive || seat != current) return Res.err("not_your_turn");
        if (firstTurnDone[seat] || shownIndicator[seat]) return Res.err("indicator_late");
        int tile = indicatorMatch(seat);
        if (tile < 0) return Res.err("no_indicator");
        shownIndicator[seat] = true;
        // With okeyStart 0 no running score is kept, so nobody is charged.
        if (okeyStart > 0) {
            for (int s = 0; s < SEATS; s++) if (s != seat) scores[s]--;
        }
        event(EV_INDICATOR, seat, tile, slotOf(seat, tile), -1);
        return Res.ok();
    }

    public int indicatorMatch(int seat) {
        for (int t : slots[seat]) {
            // The indicator's own id is excluded; only another tile with the same color and number
            // counts.
            if (t >= 0 && !Tiles.isFake(t) && t != gosterge
                    && Tiles.color(t) == Tiles.color(gosterge) && Tiles.number(t) == Tiles.number(gosterge))
                return t;
        }
        return -1;
    }

    public boolean canShowIndicator(int seat) {
        return mode == MODE_OKEY && handActive && seat == current && !firstTurnDone[seat]
                && !shownIndicator[seat] && indicatorMatch(seat) >= 0;
    }

    // --- opening and islek (101) -------------------------------------------
    /** Islek: a tile that can replace a joker in, or be added to, a non-pair meld on the table. */
    public boolean isIslek(int tile) {
        if (mode != MODE_101) return false;
        for (Meld m : melds) {
            // Pair melds take no islek tiles, either by swap or by add.
            if (m.type == Meld.PAIR) continue;
            if (m.wildSwapIndex(tile, joker) >= 0 || m.withAdded(tile, joker, false) != null) return true;
        }
        return false;
    }

    /** Open (or lay more) with series from the rack groups or the best arrangement, keeping one tile back. */
    public Res open(int seat) {
        if (mode != MODE_101) return Res.err("not_now");
        if (!handActive || seat != current) return Res.err("not_your_turn");
        if (turnPhase != DISCARD) return Res.err("draw_first");
        if (opened[seat] == OPEN_PAIRS) {
            // A seat that opened with pairs keeps laying pairs. The side tile must first be
            // layable as a pair.
            if (mustUseSide(seat) && sideMelds(seat) == null) return Res.err("use_side_isle");
            return openPairs(seat);
        }
        confirmSeat = -1;
        // a side tile that must be used is laid first, unless the rack already holds it in a valid group
        boolean sideInRack = false;
        if (mustUseSide(seat))
            for (int[] g : rackGroups(seat)) {
                Meld m = Meld.validate(g, joker, false);
                if (m != null && containsTile(List.of(m), sideTakenTile)) sideInRack = true;
            }
        boolean usedSide = false;
        if (!sideInRack && mustUseSide(seat)) {
            List<Meld> sm = sideMelds(seat);
            if (sm == null) return Res.err("use_side_isle");
            layMelds(seat, sm);
            event(EV_OPEN, seat, -1, -1, -1);
            usedSide = true;
        }
        List<Meld> fromRack = new ArrayList<>();
        int rackValue = 0;
        for (int[] g : rackGroups(seat)) {
            Meld m = Meld.validate(g, joker, false);
            if (m != null) {
                fromRack.add(m);
                rackValue += m.value();
            }
        }
        Solver.Result best = Solver.arrange(hand(seat), joker, false, Solver.VALUE, false);
        if (opened[seat] == OPEN_NONE) {
            int req = seriesReq();
            List<Meld> chosen;
            // The player's own rack groups are preferred when they reach the requirement. The
            // solver's arrangement is the fallback.
            if (rackValue >= req) chosen = fromRack;
            else if (best.value >= req) chosen = best.melds;
            else return Res.err("open_short", req, Math.max(rackValue, best.value));
            // Trimming can lower the value, so the requirement is checked again below.
            chosen = trimToKeepOne(handSize(seat), chosen);
            int v = 0;
            for (Meld m : chosen) v += m.value();
            if (v < req) return Res.err("open_short", req, v);
            layMelds(seat, chosen);
            markOpened(seat, OPEN_SERIES);
            highestSeries = Math.max(highestSeries, v);
            return Res.ok();
        }
        // already opened: lay further melds
        List<Meld> chosen = !fromRack.isEmpty() ? fromRack : best.melds;
        chosen = trimToKeepOne(handSize(seat), chosen);
        if (chosen.isEmpty() || handSize(seat) <= 1) return usedSide ? Res.ok() : Res.err("nothing_to_lay");
        layMelds(seat, chosen);
        event(EV_OPEN, seat, -1, -1, -1);
        return Res.ok();
    }

    /** Open with (or lay more) pairs from the hand, keeping at least one tile back. */
    public Res openPairs(int seat) {
        if (mode != MODE_101) return Res.err("not_now");
        if (!handActive || seat != current) return Res.err("not_your_turn");
        if (turnPhase != DISCARD) return Res.err("draw_first");
        confirmSeat = -1;
        if (opened[seat] == OPEN_SERIES) return Res.err("already_series");
        List<int[]> ps = Solver.pairs(hand(seat), joker);
        int laid = 0;
        // Each pair lays two tiles.
        for (int[] p : ps) laid += 2;
        // At least one tile must stay for the discard. For example, 12 tiles with 6 pairs drop to
        // 5 pairs.
        while (!ps.isEmpty() && laid >= handSize(seat)) {
            ps.remove(ps.size() - 1);
            laid -= 2;
        }
        // Only the first pairs opening needs pairsReq. Later lays may be any number of pairs.
        if (opened[seat] == OPEN_NONE && ps.size() < pairsReq()) return Res.err("pairs_short", pairsReq(), ps.size());
        if (ps.isEmpty()) return Res.err("nothing_to_lay");
        List<Meld> list = new ArrayList<>();
        for (int[] p : ps) {
            Meld m = Meld.validatePair(p, joker);
            if (m != null) list.add(m);
        }
        layMelds(seat, list);
        if (opened[seat] == OPEN_NONE) {
            markOpened(seat, OPEN_PAIRS);
            highestPairs = Math.max(highestPairs, list.size());
        } else event(EV_OPEN, seat, -1, -1, -1);
        return Res.ok();
    }

    private void markOpened(int seat, int how) {
        markOpened(seat, how, true);
    }

    /** Record how and on which turn the seat opened. */
    private void markOpened(int seat, int how, boolean emit) {
        opened[seat] = how;
        // FLAG_ELDEN compares this with turnCounter when the seat goes out.
        openedTurn[seat] = turnCounter;
        if (emit) event(EV_OPEN, seat, -1, -1, -1);
    }

    private void layMelds(int seat, List<Meld> list) {
        for (Meld m : list) {
            // A copy is stored, so the table meld does not share state with the caller's list.
            Meld c = m.copy();
            c.owner = seat;
            for (int t : c.tiles) removeTile(seat, t);
            melds.add(c);
        }
    }

    /**
     * When the melds would use every tile in hand, one tile must stay back for the discard. The
     * first meld of four or more is shortened by dropping its last tile, or else its first tile.
     * If no meld can be shortened that way, the lowest-value meld is dropped. The input list comes
     * back unchanged when it already leaves a tile.
     */
    private List<Meld> trimToKeepOne(int handSize, List<Meld> list) {
        int used = 0;
        for (Meld m : list) used += m.size();
        if (used < handSize) return list;
        List<Meld> out = new ArrayList<>();
        for (Meld m : list) out.add(m.copy());
        for (int i = 0; i < out.size(); i++) {
            Meld m = out.get(i);
            if (m.size() >= 4) {
                int[] ids = java.util.Arrays.copyOf(m.tiles, m.size() - 1);
                Meld shorter = m.type == Meld.RUN ? Meld.validateRun(ids, joker, false) : Meld.validateGroup(ids, joker);
                if (shorter == null) {
                    ids = java.util.Arrays.copyOfRange(m.tiles, 1, m.size());
                    shorter = m.type == Meld.RUN ? Meld.validateRun(ids, joker, false) : Meld.validateGroup(ids, joker);
                }
                if (shorter != null) {
                    out.set(i, shorter);
                    return out;
                }
            }
        }
        int worst = 0;
        for (int i = 1; i < out.size(); i++) if (out.get(i).value() < out.get(worst).value()) worst = i;
        if (!out.isEmpty()) out.remove(worst);
        return out;
    }

    /** Islek: place the hand tile onto a matching table meld, swapping out a joker where it fits. */
    public Res isle(int seat, int slot, int meldIndex) {
        if (mode != MODE_101) return Res.err("not_now");
        if (!handActive || seat != current) return Res.err("not_your_turn");
        if (turnPhase != DISCARD) return Res.err("draw_first");
        if (opened[seat] == OPEN_NONE) return Res.err("open_first");
        if (slot < 0 || slot >= SLOTS || slots[seat][slot] < 0) return Res.err("bad_slot");
        if (handSize(seat) <= 1) return Res.err("keep_one");
        confirmSeat = -1;
        int tile = slots[seat][slot];
        // A meldIndex of -1 searches every meld. Otherwise only that meld is tried.
        int from = meldIndex >= 0 ? meldIndex : 0;
        int to = meldIndex >= 0 ? meldIndex + 1 : melds.size();
        for (int i = from; i < to && i < melds.size(); i++) {
            Meld m = melds.get(i);
            if (m.type == Meld.PAIR) continue;
            int w = m.wildSwapIndex(tile, joker);
            // Swapping out a joker is tried before adding to the meld.
            if (w >= 0) {
                int wild = m.tiles[w];
                melds.set(i, m.withSwapped(w, tile, joker));
                slots[seat][slot] = wild; // the replaced joker goes back to the rack
                event(EV_ISLE, seat, tile, slot, i);
                return Res.ok();
            }
            Meld added = m.withAdded(tile, joker, false);
            if (added != null) {
                melds.set(i, added);
                slots[seat][slot] = -1;
                event(EV_ISLE, seat, tile, slot, i);
                return Res.ok();
            }
        }
        return Res.err("cannot_isle");
    }

    /** Lay out every non-joker islek that works; returns how many tiles moved. */
    public int isleAll(int seat) {
        int n = 0;
        boolean progress = true;
        // The scan repeats while tiles keep moving, because one laid tile can make another tile
        // islek. One tile is always kept back.
        while (progress && handSize(seat) > 1) {
            progress = false;
            for (int i = 0; i < SLOTS && handSize(seat) > 1; i++) {
                int t = slots[seat][i];
                // Jokers are left in hand; only plain tiles are laid here.
                if (t >= 0 && !joker.isWild(t) && isIslek(t) && isle(seat, i, -1).succeeded()) {
                    n++;
                    progress = true;
                }
            }
        }
        return n;
    }

    // --- hand end and scoring ----------------------------------------------
    private void endHand(int winner, int flags) {
        handActive = false;
        lastWinner = winner;
        lastFlags = flags;
        java.util.Arrays.fill(lastDeltas, 0);
        if (mode == MODE_OKEY) {
            if (winner >= 0) {
                // The base is 2, doubled per flag, so a joker finish on pairs costs each other
                // seat 8.
                int pts = 2;
                if ((flags & FLAG_OKEY) != 0) pts *= 2;
                if ((flags & FLAG_PAIRS) != 0) pts *= 2;
                for (int s = 0; s < SEATS; s++) if (s != winner) lastDeltas[s] = -pts;
            }
            for (int s = 0; s < SEATS; s++) scores[s] += lastDeltas[s];
            // With okeyStart 0 the first win ends the match. A drawn hand lets it go on.
            if (okeyStart == 0) {
                matchOver = winner >= 0;
                winnersMask = winner >= 0 ? 1 << winner : 0;
            } else {
                boolean anyOut = false;
                // The match ends once any score reaches 0 or below. The highest scores win, and
                // ties share the win.
                for (int s = 0; s < SEATS; s++) if (scores[s] <= 0) anyOut = true;
                if (anyOut) {
                    matchOver = true;
                    int best = Integer.MIN_VALUE;
                    for (int s : scores) best = Math.max(best, s);
                    winnersMask = 0;
                    for (int s = 0; s < SEATS; s++) if (scores[s] == best) winnersMask |= 1 << s;
                }
            }
        } else {
            int m = 1;
            if ((flags & FLAG_OKEY) != 0) m *= 2;
            if ((flags & FLAG_PAIRS) != 0) m *= 2;
            if ((flags & FLAG_ELDEN) != 0) m *= 2;
            // The flags double the multiplier, but it is capped at 4. All three flags would give
            // 8, yet it stays 4.
            m = Math.min(m, 4);
            for (int s = 0; s < SEATS; s++) {
                int d;
                // The winner gets -101*m and an unopened seat 202*m. An opened seat pays its hand
                // value (doubled after a pairs opening) times m, plus 101 for each joker held,
                // which is not multiplied. For example, with m=2, an opened series seat holding 15
                // points and one joker pays 15*2+101 = 131.
                if (s == winner) d = -101 * m;
                else if (opened[s] == OPEN_NONE) d = 202 * m;
                else {
                    int v = 0, okeys = 0;
                    for (int t : hand(s)) {
                        v += joker.handValue(t);
                        if (joker.isWild(t)) okeys++;
                    }
                    if (opened[s] == OPEN_PAIRS) v *= 2;
                    d = v * m + okeys * 101;
                }
                // The penalty throws are added here, outside the multiplier.
                lastDeltas[s] = d + penalties[s];
                scores[s] += lastDeltas[s];
            }
            // The lowest total wins, and ties share the win.
            if (handNo >= hands101) {
                matchOver = true;
                int best = Integer.MAX_VALUE;
                for (int s : scores) best = Math.min(best, s);
                winnersMask = 0;
                for (int s = 0; s < SEATS; s++) if (scores[s] == best) winnersMask |= 1 << s;
            }
        }
        // The deal moves on after every hand, draws included.
        dealer = (dealer + 1) % SEATS;
    }

    /** End the match without a winner. */
    public void abort() {
        handActive = false;
        matchOver = true;
        winnersMask = 0;
    }

    // --- persistence codecs ------------------------------------------------
    public int[] encodeMeta() {
        // Bits 0-3 hold firstTurnDone and bits 4-7 hold shownIndicator, one bit per seat.
        int flags = 0;
        for (int s = 0; s < SEATS; s++) {
            if (firstTurnDone[s]) flags |= 1 << s;
            if (shownIndicator[s]) flags |= 1 << (4 + s);
        }
        // The order here must match the indexes read in decodeMeta: 27 values, with the flag word
        // last.
        return new int[] {
                mode, okeyStart, hands101, katlamali ? 1 : 0, handNo, dealer, matchOver ? 1 : 0, winnersMask,
                handActive ? 1 : 0, current, turnPhase, turnCounter, pileSize, gosterge,
                highestSeries, highestPairs, finishTile, sideTakenTile, lastWinner, lastFlags,
                evSeq, evType, evSeat, evTile, evFrom, evTo, flags
        };
    }

    public void decodeMeta(int[] meta) {
        // A missing or short array leaves the state unchanged.
        if (meta == null || meta.length < 27) return;
        mode = meta[0];
        okeyStart = meta[1];
        hands101 = meta[2];
        katlamali = meta[3] == 1;
        handNo = meta[4];
        dealer = meta[5];
        matchOver = meta[6] == 1;
        winnersMask = meta[7];
        handActive = meta[8] == 1;
        current = meta[9];
        turnPhase = meta[10];
        turnCounter = meta[11];
        pileSize = meta[12];
        gosterge = meta[13];
        highestSeries = meta[14];
        highestPairs = meta[15];
        finishTile = meta[16];
        sideTakenTile = meta[17];
        lastWinner = meta[18];
        lastFlags = meta[19];
        evSeq = meta[20];
        evType = meta[21];
        evSeat = meta[22];
        evTile = meta[23];
        evFrom = meta[24];
        evTo = meta[25];
        for (int s = 0; s < SEATS; s++) {
            firstTurnDone[s] = (meta[26] & (1 << s)) != 0;
            shownIndicator[s] = (meta[26] & (1 << (4 + s))) != 0;
        }
        // The joker is not stored, so it is rebuilt from the indicator.
        joker = gosterge >= 0 ? Joker.fromIndicator(gosterge) : new Joker(0, 1);
    }

    /** [score, opened, openedTurn, penalty, lastDelta] per seat, contiguous. */
    public int[] encodeSeats() {
        int[] out = new int[SEATS * 5];
        for (int s = 0; s < SEATS; s++) {
            out[s * 5] = scores[s];
            out[s * 5 + 1] = opened[s];
            out[s * 5 + 2] = openedTurn[s];
            out[s * 5 + 3] = penalties[s];
            out[s * 5 + 4] = lastDeltas[s];
        }
        return out;
    }

    public void decodeSeats(int[] vals) {
        if (vals == null || vals.length < SEATS * 5) return;
        for (int s = 0; s < SEATS; s++) {
            scores[s] = vals[s * 5];
            opened[s] = vals[s * 5 + 1];
            openedTurn[s] = vals[s * 5 + 2];
            penalties[s] = vals[s * 5 + 3];
            lastDeltas[s] = vals[s * 5 + 4];
        }
    }

    public int[] encodeDiscards() {
        // One count per seat, followed by that seat's tiles.
        int total = SEATS;
        for (int c : discardCount) total += c;
        int[] out = new int[total];
        int k = 0;
        for (int s = 0; s < SEATS; s++) {
            out[k++] = discardCount[s];
            for (int i = 0; i < discardCount[s]; i++) out[k++] = discards[s][i];
        }
        return out;
    }

    public void decodeDiscards(int[] vals) {
        java.util.Arrays.fill(discardCount, 0);
        if (vals == null) return;
        int k = 0;
        for (int s = 0; s < SEATS && k < vals.length; s++) {
            int n = vals[k++];
            for (int i = 0; i < n && k < vals.length; i++) discards[s][i] = vals[k++];
            discardCount[s] = n;
        }
    }

    public int[] encodeMelds() {
        List<Integer> out = new ArrayList<>();
        // The meld count comes first. decodeMelds advances through the values by the length
        // Meld.decode reports in used[0].
        out.add(melds.size());
        for (Meld m : melds) for (int v : m.encode()) out.add(v);
        return Solver.toArray(out);
    }

    public void decodeMelds(int[] vals) {
        melds.clear();
        if (vals == null || vals.length == 0) return;
        int n = vals[0];
        int[] used = new int[1];
        for (int i = 0, off = 1; i < n && off < vals.length; i++, off += used[0])
            melds.add(Meld.decode(vals, off, used));
    }

    public int[] encodeSlots() {
        int[] out = new int[SEATS * SLOTS];
        for (int s = 0; s < SEATS; s++) System.arraycopy(slots[s], 0, out, s * SLOTS, SLOTS);
        return out;
    }

    public void decodeSlots(int[] vals) {
        if (vals == null || vals.length < SEATS * SLOTS) return;
        for (int s = 0; s < SEATS; s++) System.arraycopy(vals, s * SLOTS, slots[s], 0, SLOTS);
    }

    public int[] encodePile() {
        // Only the live part of the pile is stored.
        return java.util.Arrays.copyOf(pile, pileSize);
    }

    public void decodePile(int[] vals) {
        if (vals == null) return;
        System.arraycopy(vals, 0, pile, 0, Math.min(vals.length, pile.length));
        pileSize = vals.length;
    }
}
