package dev.jalsatro.okey;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Okey botu: hamlelerini kurallara uygun seçer, zaman zaman kasıtlı hatalar
 *  yapar. */
public final class OkeyBot {

    private static final double MISTAKE_DISCARD = 0.08; /* en iyi yerine başka taş atma */
    private static final double MISTAKE_SIDE = 0.15;    /* işe yarayan yan taşı almama */
    private static final double FORGET_INDICATOR = 0.25;/* göstergeyi göstermeyi unutma */
    private static final double MISTAKE_ISLEK = 0.02;   /* işlek taşı atmaya izin verme */

    private OkeyBot() {}

    /** Çekiş fazı: değer katan yan varsa al, yoksa ortadan çek. */
    public static OkeyMatch.Res drawPhase(OkeyMatch m, int seat, Random r) {
        int side = m.sideTile(seat);
        // The random roll happens only when the side tile is wanted. The tile is then left with
        // probability MISTAKE_SIDE.
        if (side >= 0 && wantsSide(m, seat, side) && r.nextDouble() > MISTAKE_SIDE) {
            OkeyMatch.Res res = m.takeSide(seat);
            if (res.succeeded()) return res;
        }
        // Once the middle pile is empty, the side tile is taken even if it is not wanted.
        if (m.pileSize == 0 && side >= 0) {                /* orta yığın tükendi */
            OkeyMatch.Res res = m.takeSide(seat);
            if (res.succeeded()) return res;
        }
        return m.draw(seat);
    }

    /** Yan taşı almak eli güçlendiriyor mu. */
    private static boolean wantsSide(OkeyMatch m, int seat, int side) {
        int[] hand = m.hand(seat);
        int[] with = Solver.concat(hand, side);
        if (m.mode == OkeyMatch.MODE_OKEY) {
            // In MODE_OKEY a wild on the side is always taken.
            if (m.joker.isWild(side)) return true;
            Solver.Result res = Solver.arrange(with, m.joker, true, Solver.COVER, true);
            if (!res.contains(side)) return false;
            /* taş elde daha çok taşı kombinasyona sokuyorsa al */
            Solver.Result before = Solver.arrange(hand, m.joker, true, Solver.COVER, false);
            // The tile is taken only if it raises the number of tiles placed in melds.
            return res.covered > before.covered;
        }
        /* açılmamışsa: taş seriyle ya da çiftlerle açmayı sağlıyorsa al */
        if (m.opened[seat] == OkeyMatch.OPEN_NONE) {
            Solver.Result res = Solver.arrange(with, m.joker, false, Solver.VALUE, false);
            if (res.value >= m.seriesReq() && res.contains(side)) return true;
            List<int[]> ps = Solver.pairs(with, m.joker);
            for (int[] p : ps) {
                // The side tile must belong to some pair, and the total pair count must meet the
                // opening requirement.
                if ((p[0] == side || p[1] == side) && ps.size() >= m.pairsReq()) return true;
            }
            return false;
        }
        /* işlek taş her zaman alınır; değilse seriyle açmışken kombinasyona giren taş */
        if (m.isIslek(side)) return true;
        Solver.Result res = Solver.arrange(with, m.joker, false, Solver.VALUE, false);
        // Only a seat with opened == OPEN_SERIES takes a non-islek tile that fits a meld.
        return m.opened[seat] == OkeyMatch.OPEN_SERIES && res.contains(side);
    }

    /** Taş atmadan önceki tek adım: gösterge, açma ya da işleme. Bir şey yapıldıysa true. */
    public static boolean preDiscardStep(OkeyMatch m, int seat, Random r, boolean[] indicatorDecided) {
        if (m.mode == OkeyMatch.MODE_OKEY) {
            // The flag is set before the roll. If the bot forgets once, it does not try again
            // while the same flag is passed in.
            if (!indicatorDecided[0] && m.canShowIndicator(seat)) {
                indicatorDecided[0] = true;
                if (r.nextDouble() > FORGET_INDICATOR) return m.showIndicator(seat).succeeded();
            }
            return false;
        }
        /* 1) yandan alınan taş kullanılmak zorundaysa kullan */
        int[] hand = m.hand(seat);
        // At least one tile must be left to discard.
        if (hand.length <= 1) return false;          /* atılacak taş kalmalı */
        if (m.mustUseSide(seat) && m.useSide(seat).succeeded()) return true;
        /* 2) henüz açılmamışsa açmayı dene */
        if (m.opened[seat] == OkeyMatch.OPEN_NONE) {
            Solver.Result res = Solver.arrange(hand, m.joker, false, Solver.VALUE, false);
            if (res.value >= m.seriesReq()) {
                m.sortRuns(seat);
                return m.open(seat).succeeded();
            }
            /* seriyle açmaya uzaksa çiftle aç */
            int pairs = Solver.pairCount(hand, m.joker);
            // Pairs are used only when the series value is under 80% of the requirement. With a
            // requirement of 101, that means below 80.8.
            if (pairs >= m.pairsReq() && res.value < m.seriesReq() * 0.8) {
                return m.openPairs(seat).succeeded();
            }
            return false;
        }
        /* 3) açıldıysa yeni kombinasyonları ya da çiftleri indir */
        if (m.opened[seat] == OkeyMatch.OPEN_SERIES) {
            Solver.Result res = Solver.arrange(hand, m.joker, false, Solver.VALUE, false);
            // Melds are laid down only if at least one tile stays in hand to discard.
            if (!res.melds.isEmpty() && res.covered < hand.length) {
                m.sortRuns(seat);
                if (m.open(seat).succeeded()) return true;
            }
        } else if (Solver.pairCount(hand, m.joker) > 0 && hand.length > 2) {
            if (m.openPairs(seat).succeeded()) return true;
        }
        /* 4) işlek taşı masadaki bir kombinasyona işle */
        for (int i = 0; i < OkeyMatch.SLOTS; i++) {
            int t = m.slots[seat][i];
            if (t < 0 || m.joker.isWild(t) || !m.isIslek(t)) continue;
            // The bot works through all 30 slots and stops at the first islek tile that isle
            // accepts.
            if (m.isle(seat, i, -1).succeeded()) return true;
        }
        return false;
    }

    public static OkeyMatch.Res discardPhase(OkeyMatch m, int seat, Random r, long now) {
        if (m.mode == OkeyMatch.MODE_OKEY) {
            int fin = m.finishingSlot(seat);
            if (fin >= 0) return m.finish(seat, fin);
        }
        if (m.mustUseSide(seat)) {                   /* yandan alınan taş kullanılmak zorunda */
            m.useSide(seat);
        }
        if (m.handSize(seat) == 0) return OkeyMatch.Res.err("not_now");
        int tile = chooseDiscard(m, seat, r);
        int slot = -1;
        // If the tile appears in no slot, slot stays -1. If it appears in several, the last one is
        // used.
        for (int i = 0; i < OkeyMatch.SLOTS; i++) if (m.slots[seat][i] == tile) slot = i;
        OkeyMatch.Res res = m.discard(seat, slot, now);
        // A CONFIRM result is retried exactly once with the same slot.
        if (res.code() == OkeyMatch.Res.CONFIRM) res = m.discard(seat, slot, now);
        return res;
    }

    /** Atılacak taş: önce kombinasyon dışında kalanlardan, yoksa yarım
     *  kombinasyonlardan, o da yoksa çıkınca eli en az bozan taş. Bazen en iyi
     *  yerine sonraki adaylardan biri seçilir. */
    static int chooseDiscard(OkeyMatch m, int seat, Random r) {
        int[] hand = m.hand(seat);
        Joker j = m.joker;
        boolean is101 = m.mode == OkeyMatch.MODE_101;
        Solver.Result res = Solver.arrange(hand, j, !is101, is101 ? Solver.VALUE : Solver.COVER, true);
        // This is decided once per call. In about 2% of calls islek tiles become candidates.
        boolean allowIslek = r.nextDouble() < MISTAKE_ISLEK;
        List<Integer> cand = new ArrayList<>();
        // Wilds are never discard candidates.
        for (int t : res.leftover) if (!j.isWild(t) && (allowIslek || !m.isIslek(t))) cand.add(t);
        if (cand.isEmpty()) {
            for (int[] p : res.partials) for (int t : p)
                if (!j.isWild(t) && (allowIslek || !m.isIslek(t))) cand.add(t);
        }
        if (cand.isEmpty()) {
            /* her taş kombinasyonda: çıkınca kalan elin en çok dizildiği taşı seç */
            int best = -1, bestCov = -1;
            for (int t : hand) {
                if (j.isWild(t) || (!allowIslek && m.isIslek(t))) continue;
                int[] rest = without(hand, t);
                int cov = Solver.arrange(rest, j, !is101, Solver.COVER, false).covered;
                if (cov > bestCov) { bestCov = cov; best = t; }
            }
            if (best >= 0) return best;
            // If every non-wild tile is islek, the first non-wild is chosen. If all tiles are
            // wild, the first tile is chosen.
            for (int t : hand) if (!j.isWild(t)) return t;
            return hand[0];
        }
        /* 101'de açmışsa önce değeri büyük taşlardan kurtul */
        final boolean opened = is101 && m.opened[seat] != OkeyMatch.OPEN_NONE;
        // Order: highest hand value first when opened in 101, then least useful, then highest
        // number.
        cand.sort((a, b) -> {
            if (opened) {
                int c = Integer.compare(j.handValue(b), j.handValue(a));
                if (c != 0) return c;
            }
            int c = Integer.compare(usefulness(hand, a, j), usefulness(hand, b, j));
            if (c != 0) return c;
            return Integer.compare(j.effNumber(b), j.effNumber(a));
        });
        if (cand.size() > 1 && r.nextDouble() < MISTAKE_DISCARD) {
            // nextInt gives 0 or 1, so index 1 or 2 is chosen. With two candidates it is always
            // index 1.
            return cand.get(1 + r.nextInt(Math.min(2, cand.size() - 1)));
        }
        return cand.get(0);
    }

    /** Taşın eldeki bağlantı puanı: aynı renkte komşu +3, bir aralıklı +2,
     *  aynı taş +1; başka renkte aynı sayı +2; her joker +1. */
    static int usefulness(int[] hand, int t, Joker j) {
        int c = j.effColor(t), n = j.effNumber(t);
        int u = 0;
        for (int o : hand) {
            if (o == t) continue;
            if (j.isWild(o)) { u++; continue; }
            int oc = j.effColor(o), on = j.effNumber(o);
            if (oc == c) {
                int d = Math.abs(on - n);
                // 1 and 13 count as neighbours, in both directions.
                if (d == 1 || (n == 1 && on == 13) || (n == 13 && on == 1)) u += 3;
                else if (d == 2) u += 2;
                else if (d == 0) u += 1;     /* iki kopya: çift adayı */
            } else if (on == n) u += 2;
        }
        return u;
    }

    /**
     * Removes only the first occurrence of t. If t is missing, the last element is dropped
     * instead.
     */
    static int[] without(int[] a, int t) {
        int[] r = new int[a.length - 1];
        int k = 0; boolean skip = false;
        for (int x : a) {
            if (x == t && !skip) skip = true;
            else if (k < r.length) r[k++] = x;
        }
        return r;
    }
}
