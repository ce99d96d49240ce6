/*
 * Holds one combination as three parallel arrays: tile ids by position, and the color and number
 * each position stands for, so a wild carries the value it fills in. The static validators turn
 * loose ids into a Meld or return null, and validate keeps the higher-valued reading when an input
 * is both a legal group and a legal run. withAdded and withSwapped build new Melds instead of
 * changing this one, and they preserve owner. encode and decode flatten melds into int arrays that
 * can be concatenated and read back in sequence.
 */
package dev.jalsatro.okey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Bir kombinasyon: seri, grup (3-4 taş) ya da çift. {@code repColor[i]} ve
 *  {@code repNumber[i]} i. konumdaki taşın temsil ettiği renk ve sayıdır;
 *  jokerler için yerini tuttukları taşınkidir. */
public final class Meld {
    /**
     * These constants are written as-is into slot 0 of the encoded array.
     */
    public static final int RUN = 0, GROUP = 1, PAIR = 2;

    public final int type;
    public final int[] tiles;      /* konuma göre sıralı, jokerler dahil */
    public final int[] repColor;
    public final int[] repNumber;
    /**
     * copy, append, prepend and encode all carry this value over.
     */
    public int owner = -1;         /* sahibi koltuk; -1 = atanmamış */

    public Meld(int type, int[] tiles, int[] repColor, int[] repNumber) {
        this.type = type;
        this.tiles = tiles;
        this.repColor = repColor;
        this.repNumber = repNumber;
    }

    public int size() { return tiles.length; }

    /** Temsil edilen sayıların toplamı; 14 (13'ten sonraki 1) 1 sayılır. */
    public int value() {
        int v = 0;
        // Example: a wrapped run 12 13 1 is stored as 12 13 14 and scores 12+13+1 = 26.
        for (int n : repNumber) v += n == 14 ? 1 : n;
        return v;
    }

    /**
     * For runs the positions are ascending, so these are the two ends; for groups every number is
     * the same.
     */
    public int lo() { return repNumber[0]; }
    public int hi() { return repNumber[repNumber.length - 1]; }

    public Meld copy() {
        Meld m = new Meld(type, tiles.clone(), repColor.clone(), repNumber.clone());
        m.owner = owner;
        return m;
    }

    /* ---------------- doğrulama ---------------- */

    public static Meld validate(int[] ids, Joker j, boolean wrap) {
        if (ids.length < 3) return null;
        Meld g = validateGroup(ids, j);
        Meld r = validateRun(ids, j, wrap);
        // Example: one plain 5 and two wilds is both a group (5+5+5 = 15) and a run 5 6 7 (18), so
        // the run wins; on a tie the group is returned.
        if (g != null && r != null) return r.value() > g.value() ? r : g;
        return g != null ? g : r;
    }

    /** 3-4 taş, aynı sayı, farklı renkler; jokerler eksik renkleri doldurur.
     *  Yalnız jokerden oluşan grup geçersizdir. */
    public static Meld validateGroup(int[] ids, Joker j) {
        if (ids.length < 3 || ids.length > 4) return null;
        int number = -1;
        // Indexed by effective color; wilds are set aside before any lookup because their effColor
        // is -1.
        boolean[] used = new boolean[4];
        List<Integer> wilds = new ArrayList<>();
        List<Integer> normals = new ArrayList<>();
        for (int id : ids) {
            if (j.isWild(id)) { wilds.add(id); continue; }
            int c = j.effColor(id), n = j.effNumber(id);
            // The first non-wild tile fixes the number the rest must match.
            if (number == -1) number = n;
            else if (n != number) return null;
            // A second tile of the same color makes the group invalid.
            if (used[c]) return null;
            used[c] = true;
            normals.add(id);
        }
        // Rejects a group made only of wilds.
        if (normals.isEmpty()) return null;
        int size = ids.length;
        int[] t = new int[size], rc = new int[size], rn = new int[size];
        int k = 0;
        // Plain tiles go first and wilds follow, then sortGroup puts every position in color
        // order.
        for (int id : normals) { t[k] = id; rc[k] = j.effColor(id); rn[k] = number; k++; }
        int c = 0;
        // With at most four tiles and one color per plain tile, a free color remains for every
        // wild.
        for (int id : wilds) {
            while (used[c]) c++;          /* jokere ilk boş renk verilir */
            used[c] = true;
            t[k] = id; rc[k] = c; rn[k] = number; k++;
        }
        sortGroup(t, rc, rn);
        return new Meld(GROUP, t, rc, rn);
    }

    /**
     * Exchange sort by represented color; repNumber is left unswapped because it is the same at
     * every group position.
     */
    private static void sortGroup(int[] t, int[] rc, int[] rn) {
        for (int a = 0; a < t.length; a++)
            for (int b = a + 1; b < t.length; b++)
                if (rc[b] < rc[a]) {
                    int x;
                    x = t[a]; t[a] = t[b]; t[b] = x;
                    x = rc[a]; rc[a] = rc[b]; rc[b] = x;
                }
    }

    /** 3-13 taş, tek renk, ardışık sayılar; jokerler boşlukları doldurur.
     *  {@code wrap} açıksa 1, 13'ten sonra 14 olarak da gelebilir (12 13 1).
     *  Yalnız jokerden oluşan seri geçersizdir. */
    public static Meld validateRun(int[] ids, Joker j, boolean wrap) {
        if (ids.length < 3 || ids.length > 13) return null;
        int color = -1;
        List<Integer> wilds = new ArrayList<>();
        List<Integer> normals = new ArrayList<>();
        for (int id : ids) {
            if (j.isWild(id)) { wilds.add(id); continue; }
            int c = j.effColor(id);
            // Only the color is checked here; tryRun checks that the numbers are distinct and
            // consecutive.
            if (color == -1) color = c;
            else if (c != color) return null;
            normals.add(id);
        }
        if (normals.isEmpty()) return null;
        // First tries 1 as the low end, then, with wrap on, as 14. Example: 12 13 1 spans 1..13
        // with 10 gaps and fails, but 12 13 14 spans three numbers and passes.
        Meld best = tryRun(normals, wilds, j, color, false, wrap);
        if (best == null && wrap) best = tryRun(normals, wilds, j, color, true, true);
        return best;
    }

    private static Meld tryRun(List<Integer> normals, List<Integer> wilds, Joker j,
                               int color, boolean oneHigh, boolean wrap) {
        int top = wrap ? 14 : 13;
        int[] nums = new int[normals.size()];
        for (int i = 0; i < nums.length; i++) {
            int n = j.effNumber(normals.get(i));
            nums[i] = (oneHigh && n == 1) ? 14 : n;
        }
        int[] sorted = nums.clone();
        Arrays.sort(sorted);
        for (int i = 1; i < sorted.length; i++)
            if (sorted[i] == sorted[i - 1]) return null;
        int lo = sorted[0], hi = sorted[sorted.length - 1];
        int span = hi - lo + 1;
        // Gaps is the count of missing interior numbers; each one needs a wild.
        int gaps = span - sorted.length;
        int w = wilds.size();
        if (gaps > w) return null;
        int extra = w - gaps;
        // Spare wilds extend the run upward first, then downward. Example without wrap: 5 6 with
        // two wilds gives 5 6 7 8; 12 13 with two wilds gives 11 12 13.
        while (extra > 0 && hi < top) { hi++; extra--; }
        while (extra > 0 && lo > 1) { lo--; extra--; }
        // Rejected when neither end can absorb the remaining wilds.
        if (extra > 0) return null;
        int len = hi - lo + 1;
        // With wrap, a run reaching from 1 up to 14 has 14 positions and is rejected by the 13
        // limit.
        if (len > 13 || hi > top) return null;
        int[] t = new int[len], rc = new int[len], rn = new int[len];
        Arrays.fill(t, -1);
        // Each plain tile goes to the position given by its number's offset from lo; any positions
        // left at -1 are filled by wilds below.
        for (int i = 0; i < nums.length; i++) t[nums[i] - lo] = normals.get(i);
        int wi = 0;
        for (int p = 0; p < len; p++) {
            rc[p] = color;
            rn[p] = lo + p;
            if (t[p] == -1) t[p] = wilds.get(wi++);   /* boş konumlara jokerler sırayla */
        }
        return new Meld(RUN, t, rc, rn);
    }

    /** Çift: iki taş, aynı etkin renk ve sayı; joker eşinin yerini tutar. */
    public static Meld validatePair(int[] ids, Joker j) {
        if (ids.length != 2) return null;
        int a = ids[0], b = ids[1];
        boolean wa = j.isWild(a), wb = j.isWild(b);
        int c, n;
        if (wa && wb) { c = j.color(); n = j.number(); }          /* iki joker: okeyin kendisi */
        else if (wa) { c = j.effColor(b); n = j.effNumber(b); }   /* taş belirler */
        else if (wb) { c = j.effColor(a); n = j.effNumber(a); }
        else if (j.effColor(a) == j.effColor(b) && j.effNumber(a) == j.effNumber(b)) {
            c = j.effColor(a); n = j.effNumber(a);                /* aynı sayı-renk, farklı taş */
        } else return null;
        // Both positions hold the same represented color and number.
        return new Meld(PAIR, new int[]{a, b}, new int[]{c, c}, new int[]{n, n});
    }

    /** Taşı ekleyerek yeni bir kombinasyon döndürür; eklenemiyorsa null.
     *  Çiftlere ekleme yapılmaz. */
    public Meld withAdded(int id, Joker j, boolean wrap) {
        if (type == PAIR) return null;
        int top = wrap ? 14 : 13;
        boolean wild = j.isWild(id);
        if (type == GROUP) {
            // A group cannot grow beyond four tiles.
            if (size() >= 4) return null;
            int number = repNumber[0];
            boolean[] used = new boolean[4];
            // Marks the colors already represented, including those held by wilds.
            for (int c : repColor) used[c] = true;
            int c;
            if (wild) {
                c = 0;
                while (used[c]) c++;       /* joker ilk boş rengi alır */
            } else {
                // A plain tile must match the group's number.
                if (j.effNumber(id) != number) return null;
                c = j.effColor(id);
                if (used[c]) {
                    /* renk bir jokerde: joker boş bir renge kaydırılır, taş o rengi alır */
                    int wpos = -1;
                    for (int i = 0; i < size(); i++)
                        if (repColor[i] == c && j.isWild(tiles[i])) wpos = i;
                    // If the color is held by a plain tile, the new tile cannot join.
                    if (wpos < 0) return null;
                    int free = 0;
                    while (used[free]) free++;   /* eksik renk var: size<=3 */
                    // Works on a copy so that this meld keeps the wild's old color.
                    Meld m = copy();
                    m.repColor[wpos] = free;
                    Meld r = append(m, id, c, number);
                    sortGroup(r.tiles, r.repColor, r.repNumber);
                    return r;
                }
            }
            Meld r = append(this, id, c, number);
            sortGroup(r.tiles, r.repColor, r.repNumber);
            return r;
        }
        // A run cannot grow beyond 13 tiles.
        if (size() >= 13) return null;
        int color = repColor[0], lo = lo(), hi = hi();
        if (wild) {
            // A wild is placed at the high end while it stays at or below top; with wrap on, after
            // 13 it stands for 14.
            if (hi < top) return append(this, id, color, hi + 1);
            if (lo > 1) return prepend(this, id, color, lo - 1);
            return null;
        }
        if (j.effColor(id) != color) return null;
        int n = j.effNumber(id);
        // The n <= 13 check keeps a plain append from representing a number above 13.
        if (n == hi + 1 && n <= 13) return append(this, id, color, n);
        // A 1 placed after 13 is stored as 14, which matches how tryRun represents a wrapped run.
        if (wrap && n == 1 && hi == 13) return append(this, id, color, 14);
        if (n == lo - 1 && n >= 1) return prepend(this, id, color, n);
        return null;
    }

    /** Taşın yerini alabileceği jokerin konumu; yoksa -1. */
    public int wildSwapIndex(int id, Joker j) {
        // A wild cannot replace a wild, and pairs are never swapped.
        if (j.isWild(id) || type == PAIR) return -1;
        int c = j.effColor(id), n = j.effNumber(id);
        for (int i = 0; i < size(); i++) {
            if (!j.isWild(tiles[i])) continue;
            // In a run the tile must match the wild's color and number; a 1 also matches a wild
            // standing for 14.
            if (type == RUN && repColor[i] == c
                    && (repNumber[i] == n || (repNumber[i] == 14 && n == 1))) return i;
            // In a group the number must match and no other position may hold the tile's color;
            // withSwapped then gives the position the tile's own color.
            if (type == GROUP && repNumber[i] == n) {
                boolean colorTaken = false;
                for (int k = 0; k < size(); k++)
                    if (k != i && repColor[k] == c) colorTaken = true;
                if (!colorTaken) return i;
            }
        }
        return -1;
    }

    /** {@code index} konumundaki taşı {@code id} ile değiştirir; gruplarda renk
     *  yeniden atanır ve sıralanır. */
    public Meld withSwapped(int index, int id, Joker j) {
        // For runs only the tile id changes, since wildSwapIndex already matched the position's
        // color and number.
        Meld m = copy();
        m.tiles[index] = id;
        if (type == GROUP) {
            m.repColor[index] = j.effColor(id);
            sortGroup(m.tiles, m.repColor, m.repNumber);
        }
        return m;
    }

    /**
     * Copies every array one slot longer, so this meld is left unchanged.
     */
    private static Meld append(Meld m, int id, int c, int n) {
        int s = m.size();
        Meld r = new Meld(m.type, Arrays.copyOf(m.tiles, s + 1), Arrays.copyOf(m.repColor, s + 1),
                Arrays.copyOf(m.repNumber, s + 1));
        r.tiles[s] = id; r.repColor[s] = c; r.repNumber[s] = n;
        r.owner = m.owner;
        return r;
    }

    private static Meld prepend(Meld m, int id, int c, int n) {
        int s = m.size();
        int[] t = new int[s + 1], rc = new int[s + 1], rn = new int[s + 1];
        t[0] = id; rc[0] = c; rn[0] = n;
        System.arraycopy(m.tiles, 0, t, 1, s);
        System.arraycopy(m.repColor, 0, rc, 1, s);
        System.arraycopy(m.repNumber, 0, rn, 1, s);
        Meld r = new Meld(m.type, t, rc, rn);
        r.owner = m.owner;
        return r;
    }

    /* ---------------- kodlama ---------------- */

    /** Düz dizi: tür, sahip, boy, ardından taşlar, renkler, sayılar. */
    public int[] encode() {
        // Example: a three-tile meld encodes as 3 + 3*3 = 12 ints.
        int n = size();
        int[] out = new int[3 + n * 3];
        out[0] = type;
        out[1] = owner;
        out[2] = n;
        System.arraycopy(tiles, 0, out, 3, n);
        System.arraycopy(repColor, 0, out, 3 + n, n);
        System.arraycopy(repNumber, 0, out, 3 + 2 * n, n);
        return out;
    }

    /** {@code off}'tan bir kombinasyon okur; okunan eleman sayısı {@code consumed[0]}'a yazılır. */
    public static Meld decode(int[] a, int off, int[] consumed) {
        // The size sits at offset 2, and consumed lets the caller step to the next meld in a
        // concatenated array.
        int n = a[off + 2];
        Meld m = new Meld(a[off], Arrays.copyOfRange(a, off + 3, off + 3 + n),
                Arrays.copyOfRange(a, off + 3 + n, off + 3 + 2 * n),
                Arrays.copyOfRange(a, off + 3 + 2 * n, off + 3 + 3 * n));
        m.owner = a[off + 1];
        consumed[0] = 3 + 3 * n;
        return m;
    }

    @Override
    public String toString() {
        // The prefix shows the type: R, G or P.
        StringBuilder b = new StringBuilder(type == RUN ? "R[" : type == GROUP ? "G[" : "P[");
        for (int i = 0; i < size(); i++) {
            if (i > 0) b.append(' ');
            b.append(Tiles.name(tiles[i]));
        }
        return b.append(']').toString();
    }
}
