package dev.jalsatro.okey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hand arrangement solver. Two independent parts:
 * <ul>
 *   <li>{@link #arrange}: maximum-score partition of a hand into melds
 *       ({@link #COVER} = most tiles placed, {@link #VALUE} = most pip total),
 *       with wilds filling gaps, plus optional 2-tile partial melds.</li>
 *   <li>{@link #isComplete}: the round-end test. Only melds count, no partials,
 *       and every tile must be in a meld.</li>
 * </ul>
 *
 * Both use memoized recursion over the whole multiset: the fate of the first tile found
 * is enumerated (dead, group, run, partial), and the remaining counts are solved recursively.
 */
public final class Solver {

    // arrangement objectives
    public static final int COVER = 0, VALUE = 1;

    /**
     * These are also the choice-kind tags; a choice of 0 means the first tile is dropped, and
     * reconstruct relies on that.
     */
    private static final int DEAD = 0, GROUP = 1, RUN = 2, PARTIAL = 3; // states

    public static final class Result {
        public final List<Meld> melds = new ArrayList<>();
        /**
         * The tile is the higher rank, or the same rank in the first color; the partner is the
         * lower rank or a later color.
         */
        public final List<int[]> partials = new ArrayList<>(); // {partner, tile} pairs
        public final List<Integer> leftover = new ArrayList<>(); // tile ids left outside melds
        public int covered, value;

        /** Does any meld hold this tile id? */
        public boolean contains(int id) {
            for (Meld m : melds) for (int t : m.tiles) if (t == id) return true;
            return false;
        }

        /** Is the tile id part of a partial meld? */
        public boolean inPartial(int id) {
            for (int[] p : partials) if (p[0] == id || p[1] == id) return true;
            return false;
        }
    }

    // ---- public entry points ----

    public static Result arrange(int[] ids, Joker joker, boolean wrap, int objective,
                                 boolean partials) {
        return new Solver(joker, wrap, objective, partials).run(ids);
    }

    /** All tiles placed into valid melds, no partial melds allowed. */
    public static boolean isComplete(int[] ids, Joker joker, boolean wrap) {
        if (ids.length == 0) return true;
        // Partials are off, so covered counts meld tiles only, including wilds attached
        // afterwards. Equality means no tile was left over.
        return arrange(ids, joker, wrap, COVER, false).covered == ids.length;
    }

    /** For the ÇİFT mode: the pair list. A pair is two known same-face tiles, two wilds,
     *  or one known tile + one wild; wilds are attached to leftover singles with the
     *  highest number first. */
    public static List<int[]> pairs(int[] ids, Joker joker) {
        List<int[]> out = new ArrayList<>();
        List<Integer> wilds = new ArrayList<>();
        Map<Integer, List<Integer>> byCode = new HashMap<>();
        for (int id : ids) {
            if (joker.isWild(id)) wilds.add(id);
            else byCode.computeIfAbsent(joker.effColor(id) * 13 + joker.effNumber(id),
                    k -> new ArrayList<>()).add(id);
        }
        List<Integer> singles = new ArrayList<>();
        List<Integer> codes = new ArrayList<>(byCode.keySet());
        codes.sort(null); // deterministic pairing order regardless of hash layout
        for (int code : codes) {
            List<Integer> l = byCode.get(code);
            if (l.size() >= 2) out.add(new int[]{l.get(0), l.get(1)});
            if (l.size() == 1 || l.size() == 3) singles.add(l.get(l.size() - 1)); // odd leftover
        }
        singles.sort((a, b) -> Integer.compare(joker.effNumber(b), joker.effNumber(a)));
        int wi = 0;
        for (int single : singles) {
            if (wi >= wilds.size()) break;
            out.add(new int[]{single, wilds.get(wi++)});
        }
        // At most one wild-wild pair is added here.
        if (wilds.size() - wi >= 2) out.add(new int[]{wilds.get(wi), wilds.get(wi + 1)});
        return out;
    }

    public static int pairCount(int[] ids, Joker joker) {
        return pairs(ids, joker).size();
    }

    // ---- state ----

    private final Joker joker;
    private final boolean wrap;
    private final int objective;
    private final boolean partials;

    // per-run counts indexed [color][rank 1..14 (14 = ace-high)]
    private final int[][] cnt = new int[4][15];
    // live tile ids per [color][rank], same order/lifecycle as cnt
    private final List<Integer>[][] cellIds = new List[4][15];
    private final List<Integer> wildIds = new ArrayList<>();

    private Solver(Joker joker, boolean wrap, int objective, boolean partials) {
        this.joker = joker;
        this.wrap = wrap;
        this.objective = objective;
        this.partials = partials;
        for (int c = 0; c < 4; c++) for (int n = 0; n < 15; n++) cellIds[c][n] = new ArrayList<>();
    }

    // memo key: 2 bits per cell packed into two longs; the wild count sits in the low bits of b
    private record Key(long a, long b) {}

    // choice encoding (for reconstruction):
    //   GROUP   : choice = 1 | subset<<4 | wildsUsed<<8
    //   RUN     : choice = 2 | len<<4 | prewilds<<9
    //   PARTIAL : choice = 3 | partialKind<<4
    private record Node(long score, int choice) {}

    private final Map<Key, Node> memo = new HashMap<>();

    private Result run(int[] ids) {
        for (int id : ids) {
            if (joker.isWild(id)) wildIds.add(id);
            else {
                int c = joker.effColor(id), n = joker.effNumber(id);
                cnt[c][n]++;
                cellIds[c][n].add(id);
            }
        }
        int w = wildIds.size();

        // with wrap, aces of a color may be reserved as ace-high (rank 14)
        int[] maxRes = new int[4];
        if (wrap) for (int c = 0; c < 4; c++) {
            // Reserve aces only where an ace-high could still join a run: a 12 or 13 of that
            // color, or a wild to bridge. Groups never use rank 14.
            if (cnt[c][1] > 0 && (cnt[c][13] > 0 || cnt[c][12] > 0 || w > 0)) maxRes[c] = cnt[c][1];
        }

        // enumerate all reserve combinations, keep the best total
        int[] res = new int[4], bestRes = new int[4];
        long best = Long.MIN_VALUE;
        // This is a mixed-radix count over the four colors. With two aces each, that is at most
        // 3^4 = 81 solves.
        int combos = (maxRes[0] + 1) * (maxRes[1] + 1) * (maxRes[2] + 1) * (maxRes[3] + 1);
        for (int k = 0; k < combos; k++) {
            int x = k;
            for (int c = 0; c < 4; c++) { res[c] = x % (maxRes[c] + 1); x /= maxRes[c] + 1; }
            applyReserve(res, true);
            long s = solve(w);
            applyReserve(res, false);
            // A strict > keeps the earliest combo on ties, and k=0 reserves nothing, so an equal
            // score prefers no reserve.
            if (s > best) { best = s; System.arraycopy(res, 0, bestRes, 0, 4); }
        }

        // This leaves cnt in the winning state, whose memo entries reconstruct replays.
        applyReserve(bestRes, true);
        for (int c = 0; c < 4; c++) for (int r = 0; r < bestRes[c]; r++) {
            // move the reserved ace ids to the ace-high cell
            List<Integer> ones = cellIds[c][1];
            // Cell ids must follow the counts, or take() would pop from an empty list.
            cellIds[c][14].add(ones.remove(ones.size() - 1));
        }

        Result out = new Result();
        reconstruct(w, out);
        attachLeftoverWilds(out);
        for (Meld m : out.melds) {
            out.covered += m.size();
            out.value += m.value();
        }
        return out;
    }

    private void applyReserve(int[] res, boolean on) {
        for (int c = 0; c < 4; c++) {
            int r = on ? res[c] : -res[c];
            cnt[c][1] -= r;
            cnt[c][14] += r;
        }
    }

    private Key key(int w) {
        long a = 0, b = w;
        int i = 0;
        for (int c = 0; c < 4; c++) for (int n = 1; n <= 14; n++) {
            long v = cnt[c][n];
            // 30 cells of 2 bits fill 60 bits of a. The remaining 26 cells sit at bits 4..55 of b.
            // Counts must stay within 0..3 and the wild count below 16.
            if (i < 30) a |= v << (i * 2);
            else b |= v << ((i - 30) * 2 + 4);
            i++;
        }
        return new Key(a, b);
    }

    private long meldGain(int len, int value) {
        // COVER: a 3-tile run scores 3000. VALUE: run 5-6-7 scores 1000*18 + 30, so length only
        // breaks pip ties.
        return objective == COVER ? 1000L * len : 1000L * value + 10L * len;
    }

    private long partialGain(int kind) { // kind: 0 adjacent, 1 gap, 2 twin
        // These stay below one meld tile's gain in either mode, so partials only decide between
        // otherwise equal arrangements.
        if (objective == COVER) return kind == 1 ? 40 : 60;
        return kind == 1 ? 4 : 6;
    }

    private static int val(int n) {
        // An ace played high is still worth 1 pip.
        return n == 14 ? 1 : n;
    }

    /** Recursive value of the current remaining counts (mutates cnt, restores on return). */
    private long solve(int w) {
        // find the first color present, and its highest rank
        int fc = -1, fn = -1;
        outer:
        for (int c = 0; c < 4; c++) for (int n = 14; n >= 1; n--) if (cnt[c][n] > 0) { fc = c; fn = n; break outer; }
        // An empty hand scores 0 and is never memoized; reconstruct stops on the same test.
        if (fc < 0) return 0;

        Key k = key(w);
        Node memoed = memo.get(k);
        if (memoed != null) return memoed.score();

        int choice = DEAD;
        cnt[fc][fn]--;
        long best = solve(w); // DEAD
        cnt[fc][fn]++;

        // GROUP containing fn
        if (fn <= 13) {
            int avail = 0;
            // Colors before fc hold no tiles at all, so only later colors can join the group.
            for (int c = fc + 1; c < 4; c++) if (cnt[c][fn] > 0) avail |= 1 << c;
            // This walks every subset of avail, down to the empty one, which ends the loop below.
            for (int sub = avail;; sub = (sub - 1) & avail) {
                int bits = Integer.bitCount(sub);
                for (int wu = 0; wu <= w; wu++) {
                    int size = 1 + bits + wu;
                    if (size < 3) continue;
                    // wu rises, so size only grows from here.
                    if (size > 4) break;
                    cnt[fc][fn]--;
                    for (int c = 0; c < 4; c++) if ((sub & (1 << c)) != 0) cnt[c][fn]--;
                    // Wilds in a group are valued at fn pips, e.g. 7,7,wild = 21.
                    long s = meldGain(size, fn * size) + solve(w - wu);
                    cnt[fc][fn]++;
                    for (int c = 0; c < 4; c++) if ((sub & (1 << c)) != 0) cnt[c][fn]++;
                    if (s > best) { best = s; choice = GROUP | (sub << 4) | (wu << 8); }
                }
                if (sub == 0) break;
            }
        }

        // RUN with fn as its highest real tile, extending downward; up to 2 wilds above fn
        int top = wrap ? 14 : 13;
        int[] consumed = new int[14];
        // fn is the highest real rank left in fc, so anything above it must be a wild, at most
        // two.
        for (int pre = 0; pre <= Math.min(2, w) && fn + pre <= top; pre++) {
            int wl = w - pre, len = pre, value = 0;
            for (int i = 1; i <= pre; i++) value += val(fn + i);
            int nc = 0;
            // The 13-tile cap means a run from 14 stops at 2, so one color's ace never serves as
            // both ends.
            for (int p = fn; p >= 1 && len < 13; p--) {
                // Decrements stay in place as p descends, so each longer run extends the previous
                // one. They are undone after the loop.
                if (cnt[fc][p] > 0) { cnt[fc][p]--; consumed[nc++] = p; }
                else if (wl > 0) { wl--; consumed[nc++] = -1; }
                else break;
                len++;
                value += val(p);
                if (len >= 3) {
                    long s = meldGain(len, value) + solve(wl);
                    if (s > best) { best = s; choice = RUN | (len << 4) | (pre << 9); }
                }
            }
            // Only real tiles are restored; wild use lived in wl alone.
            for (int i = 0; i < nc; i++) if (consumed[i] > 0) cnt[fc][consumed[i]]++;
        }

        // PARTIAL: fn leaves the hand together with one partner tile
        if (partials && fn <= 13) {
            for (int kind = 0; kind < 2; kind++) { // 0: fn-1, 1: fn-2
                int p = fn - 1 - kind;
                if (p < 1 || cnt[fc][p] <= 0) continue;
                cnt[fc][fn]--;
                cnt[fc][p]--;
                long s = partialGain(kind) + solve(w);
                cnt[fc][fn]++;
                cnt[fc][p]++;
                if (s > best) { best = s; choice = PARTIAL | (kind << 4); }
            }
            // A twin partial pairs fn with the same rank of a later color.
            for (int c = fc + 1; c < 4; c++) if (cnt[c][fn] > 0) {
                cnt[fc][fn]--;
                cnt[c][fn]--;
                long s = partialGain(2) + solve(w);
                cnt[fc][fn]++;
                cnt[c][fn]++;
                // Twin kinds are 2+c, so the partner color is recoverable (2..5 fits 4 bits).
                if (s > best) { best = s; choice = PARTIAL | ((2 + c) << 4); }
            }
        }

        memo.put(k, new Node(best, choice));
        return best;
    }

    // ---- extraction ----

    /** Pops the last live id of a tile face and decrements its count. */
    private int take(int c, int n) {
        cnt[c][n]--;
        List<Integer> l = cellIds[c][n];
        return l.remove(l.size() - 1);
    }

    private int takeWild(int[] wHolder) {
        wHolder[0]--;
        return wildIds.remove(wildIds.size() - 1);
    }

    private void reconstruct(int w, Result out) {
        int[] wh = {w};
        while (true) {
        int fc = -1, fn = -1;
        outer:
        for (int c = 0; c < 4; c++) for (int n = 14; n >= 1; n--) if (cnt[c][n] > 0) { fc = c; fn = n; break outer; }
        if (fc < 0) {
            out.leftover.addAll(wildIds);
            wildIds.clear();
            return;
        }
        // The key is rebuilt from the live counts. It matches a state solve memoized only if cnt
        // and the wild count mirror solve's path exactly.
        Node node = memo.get(key(wh[0]));
        // replay the decision stored by solve for this state
        int choice = node == null ? DEAD : node.choice();
        int kind = choice & 0xF;
        if (kind == DEAD) {
            out.leftover.add(take(fc, fn));
        } else if (kind == GROUP) {
            int sub = (choice >> 4) & 0xF;
            int wu = (choice >> 8) & 0x7;
            List<Integer> ids = new ArrayList<>();
            ids.add(take(fc, fn));
            for (int c = 0; c < 4; c++) if ((sub & (1 << c)) != 0) ids.add(take(c, fn));
            for (int i = 0; i < wu; i++) ids.add(takeWild(wh));
            Meld m = Meld.validateGroup(ids.stream().mapToInt(Integer::intValue).toArray(), joker);
            if (m != null) out.melds.add(m); else out.leftover.addAll(ids);
        } else if (kind == RUN) {
            int len = (choice >> 4) & 0x1F;
            int pre = (choice >> 9) & 0x3;
            // rebuild in run order: wilds above fn, then fn downward
            int total = len;
            int[] t = new int[total], rc = new int[total], rn = new int[total];
            // t[0] holds the lowest rank and t[total-1] the highest.
            int idx = total - 1; // fill from the high end
            for (int i = pre; i >= 1; i--) { t[idx] = takeWild(wh); rc[idx] = fc; rn[idx] = fn + i; idx--; }
            for (int p = fn; idx >= 0; p--) {
                // This uses the same preference as solve, a real tile before a wild, so
                // consumption matches the scored run.
                int id = cnt[fc][p] > 0 ? take(fc, p) : takeWild(wh);
                t[idx] = id; rc[idx] = fc; rn[idx] = p; idx--;
            }
            out.melds.add(new Meld(Meld.RUN, t, rc, rn));
        } else {
            int pk = (choice >> 4) & 0xF;
            int a = take(fc, fn);
            int b = pk < 2 ? take(fc, fn - 1 - pk) : take(pk - 2, fn);
            out.partials.add(new int[]{b, a}); // partner first
        }
        } // while
    }

    /** Appends leftover wilds to the first meld that accepts them. */
    private void attachLeftoverWilds(Result out) {
        // Walking backwards keeps unvisited indexes valid after remove(i).
        for (int i = out.leftover.size() - 1; i >= 0; i--) {
            int id = out.leftover.get(i);
            if (!joker.isWild(id)) continue;
            for (int m = 0; m < out.melds.size(); m++) {
                Meld added = out.melds.get(m).withAdded(id, joker, wrap);
                if (added != null) {
                    out.melds.set(m, added);
                    // With an int index this calls remove(int) and removes by position, not by
                    // value.
                    out.leftover.remove(i);
                    break;
                }
            }
        }
    }

    public static String describe(Result r) {
        return r.melds + " partial=" + r.partials.stream().map(p -> Tiles.name(p[0]) + "/" + Tiles.name(p[1])).toList()
                + " left=" + r.leftover.stream().map(Tiles::name).toList() + " cov=" + r.covered + " val=" + r.value;
    }

    static int[] toArray(List<Integer> l) {
        return l.stream().mapToInt(Integer::intValue).toArray();
    }

    static int[] concat(int[] a, int x) {
        int[] r = Arrays.copyOf(a, a.length + 1);
        r[a.length] = x;
        return r;
    }
}
