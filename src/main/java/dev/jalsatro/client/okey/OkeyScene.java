package dev.jalsatro.client.okey;

import dev.jalsatro.block.OkeyTableBlockEntity;
import dev.jalsatro.client.okey.OkeyPhysics.Box;
import dev.jalsatro.okey.Meld;
import dev.jalsatro.okey.OkeyMatch;
import dev.jalsatro.okey.Tiles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Masadaki (veya animasyondaki) tüm taşların o karedeki poz listesi.
 * <p>
 * Açılış ve el sonu fazlarında sıralı sahne oynatılır: raflar devrilir, taşlar harmanlanır,
 * yığına dizilir ve dağıtılır. Diğer fazlarda taşlar yerlerinde, kısa uçuş animasyonuyla çizilir.
 */
public final class OkeyScene {

    /** Tile.tag değerleri: taşın sahnedeki yeri. */
    public static final int T_NONE = 0, T_SLOT = 1, T_PILE = 2, T_DISC = 3, T_MELD = 4, T_GOST = 5, T_FLY = 6;
    /** Kısa uçuş animasyonunun süresi (kare). */
    public static final float FLY_T = 8f;

    public static final class Tile {
        public Matrix4f m;
        public int id;
        /** Renk tonu; -1 = ton yok. */
        public int tint = -1;
        public int tag;
        /** Yer kimliği: raf ve atıkta koltuk/sıra, perde per/sıra, yığında sıra. */
        public int a, b;
        Tile(Matrix4f m, int id, int tag, int a, int b) {
            this.m = m; this.id = id; this.tag = tag; this.a = a; this.b = b;
        }
    }

    public final List<Tile> tiles = new ArrayList<>();
    /** Sıralı sahnede rafların devrilme açısı (derece); 0 normal durum. */
    public final float[] rackAngle = new float[OkeyMatch.SEATS];
    /** Kazananın koltuğu (−1 yok); açılışta kazananın raf taşları boyanır. */
    public int winnerSeat = -1;

    /** Taşın sıralı sahnedeki başlangıç türü. */
    private static final int K_RACK = 0, K_DISC = 1, K_MELD = 2, K_GOST = 3, K_FIN = 4, K_PILE = 5;

    private OkeyScene() {}

    private Tile add(Matrix4f m, int id, int tag, int a, int b) {
        Tile t = new Tile(m, id, tag, a, b);
        tiles.add(t);
        return t;
    }

    /**
     * @param gameTime oyun saati ({@code OkeyTableBlockEntity#phaseStart} ile aynı zaman ekseninde).
     */
    public static OkeyScene build(OkeyTableBlockEntity be, int seat, int dir, int[] myHand, double gameTime) {
        OkeyScene s = new OkeyScene();
        int phase = be.phase();
        float t = (float) (gameTime - be.phaseStart());
        // SEQUENCE and RESULTS play the timed sequence; all other phases draw tiles in place.
        if (phase == OkeyTableBlockEntity.SEQUENCE || phase == OkeyTableBlockEntity.RESULTS) {
            s.buildSequence(be, seat, dir, myHand, t);
        } else {
            s.buildStatic(be, seat, dir, myHand, gameTime);
        }
        return s;
    }

    // ------------------------------------------------------------------------------------
    // STATİK sahne (oyun içi + bekleme) — küçük fly animasyonlarıyla.
    // ------------------------------------------------------------------------------------
    private void buildStatic(OkeyTableBlockEntity be, int seat, int dir, int[] myHand, double gameTime) {
        OkeyMatch m = be.match();
        // Idle table: all 106 tiles in a full pile, each with its index as id.
        if (be.phase() == OkeyTableBlockEntity.LOBBY || !(m.handActive || be.phase() == OkeyTableBlockEntity.PLAY)) {
            for (int p = 0; p < Tiles.COUNT; p++) add(OkeyLayout.pileTile(p, Tiles.COUNT), p, T_NONE, 0, 0);
            return;
        }
        float el = (float) (gameTime - be.evAnimStart());
        // Animasyon zamanı negatifse veya süre dolduysa uçuş çizilmez.
        boolean flying = el >= 0f && el < FLY_T && m.evSeq > 0;
        // ev stays EV_NONE when nothing flies, so none of the skip checks below match.
        int ev = flying ? m.evType : OkeyMatch.EV_NONE;
        float fp = OkeyLayout.smooth(el / FLY_T);

        // Koltuklar + eller
        for (int gs = 0; gs < OkeyMatch.SEATS; gs++) {
            boolean cli = gs == seat && myHand != null;
            int mask = be.mask(gs);
            for (int i = 0; i < OkeyMatch.SLOTS; i++) {
                boolean has = cli ? myHand[i] >= 0 : (mask & (1 << i)) != 0;
                if (!has) continue;
                // The destination slot stays empty while the drawn tile flies in as a T_FLY tile.
                if ((ev == OkeyMatch.EV_DRAW || ev == OkeyMatch.EV_TAKE) && m.evSeat == gs && m.evTo == i) continue; // uçuşta
                add(OkeyLayout.rackTile(gs, i, 0f, 0f), cli ? myHand[i] : -1, T_SLOT, gs, i);
            }
        }
        // Yığın
        int pile = m.pileSize;
        for (int p = 0; p < pile; p++) add(OkeyLayout.pileTile(p, pile), -1, T_PILE, p, 0);
        // Gösterge
        if (m.gosterge >= 0) add(OkeyLayout.gosterge(pile, dir), m.gosterge, T_GOST, 0, 0);
        // Atılan taşlar
        for (int gs = 0; gs < OkeyMatch.SEATS; gs++) {
            int n = m.discardCount[gs];
            // Yalnız son 6 atık çizilir.
            int from = Math.max(0, n - 6);
            for (int i = from; i < n; i++) {
                if (ev == OkeyMatch.EV_DISCARD && m.evSeat == gs && i == n - 1) continue; // uçuşta
                add(OkeyLayout.discardTile(gs, i - from, m.discards[gs][i], dir), m.discards[gs][i], T_DISC, gs, i);
            }
        }
        // Açılan perler (her oyuncunun kendi alanında)
        List<Matrix4f[]> poses = new ArrayList<>();
        int[] meldBase = new int[m.melds.size()];
        for (int gs = 0; gs < OkeyMatch.SEATS; gs++) {
            List<Matrix4f[]> pp = OkeyLayout.meldPoses(m.melds, gs, dir);
            int k = 0;
            // meldPoses lists poses in the order of this seat's melds, so k walks them in step.
            // meldBase maps each meld to its pose in the merged list.
            for (int mi = 0; mi < m.melds.size(); mi++) if (m.melds.get(mi).owner == gs) {
                meldBase[mi] = poses.size();
                poses.add(pp.get(k++));
            }
        }
        for (int mi = 0; mi < m.melds.size(); mi++) {
            Meld md = m.melds.get(mi);
            // Melds with an owner outside 0–3 have no pose entry and are skipped.
            if (md.owner < 0 || md.owner > 3 || meldBase[mi] >= poses.size()) continue;
            Matrix4f[] mp = poses.get(meldBase[mi]);
            for (int i = 0; i < md.size(); i++) {
                // A tile being added to a meld is skipped here and drawn in flight instead.
                if (ev == OkeyMatch.EV_ISLE && m.evTo == mi && md.tiles[i] == m.evTile) continue; // uçuşta
                add(mp[i], md.tiles[i], T_MELD, mi, i);
            }
        }

        if (flying) {
            Matrix4f pa = null, pb = null;
            int fid = -1;
            float arc = 0.07f;
            int evS = m.evSeat;
            switch (ev) {
                case OkeyMatch.EV_DRAW -> {
                    // The pile has already shrunk, so the drawn tile starts one place above the
                    // current top.
                    pa = OkeyLayout.pileTile(pile, pile + 1); // çekerken üstteki bir sonraki taş
                    pb = OkeyLayout.rackTile(evS, m.evTo, 0f, 0f);
                    fid = evS == seat && myHand != null && m.evTo >= 0 ? myHand[m.evTo] : -1;
                }
                case OkeyMatch.EV_TAKE -> { // önceki oyuncunun attığı taşı alma
                    int prev = m.evFrom;
                    // The taken tile sat at the old end of the discard row, capped at visible slot
                    // 5. After taking, discardCount equals that index.
                    pa = OkeyLayout.discardTile(prev, Math.min(5, m.discardCount[prev]), m.evTile, dir);
                    pb = OkeyLayout.rackTile(evS, m.evTo, 0f, 0f);
                    fid = m.evTile;
                }
                case OkeyMatch.EV_DISCARD -> {
                    int n = m.discardCount[evS];
                    pa = OkeyLayout.rackTile(evS, Math.max(0, m.evFrom), 0.02f, 0f); // kaldırılma yuvasından
                    // n already counts the thrown tile, so the target is the last visible slot.
                    pb = OkeyLayout.discardTile(evS, Math.min(n, 6) - 1, m.evTile, dir);
                    fid = m.evTile;
                }
                case OkeyMatch.EV_FINISH -> { // bitiş taşı yığının üstüne düşer
                    pa = OkeyLayout.rackTile(evS, Math.max(0, m.evFrom), 0.02f, 0f);
                    pb = OkeyLayout.flatDown(0f, OkeyLayout.pileTopY(pile) + 0.002f, 0f, 0.3f);
                    fid = m.evTile;
                }
                case OkeyMatch.EV_ISLE -> {
                    if (m.evTo >= 0 && m.evTo < m.melds.size() && meldBase[m.evTo] < poses.size()) {
                        Meld md = m.melds.get(m.evTo);
                        Matrix4f[] mp = poses.get(meldBase[m.evTo]);
                        // If the tile is not in the meld, pb stays null and no flight is drawn.
                        for (int i = 0; i < md.size(); i++) if (md.tiles[i] == m.evTile) pb = mp[i];
                        pa = OkeyLayout.rackTile(evS, Math.max(0, m.evFrom), 0.02f, 0f);
                        fid = m.evTile;
                    }
                }
            }
            // Event types without a case leave both poses null, so nothing flies.
            if (pa != null && pb != null) {
                add(OkeyLayout.lerp(pa, pb, fp, arc), fid, T_FLY, evS, 0);
            }
        }
    }

    // ------------------------------------------------------------------------------------
    // Sıralı sahne — raf devrilmesi / harmanlama / yığına dizilme / dağıtım.
    // ------------------------------------------------------------------------------------
    // Zamanlama (kare): raf devrilmesi → taşların oturması → harmanlama → yığına dizilme → dağıtım.
    // The server's sequence clock (OkeyTableBlockEntity.T_*) times the same steps, so the values come from there.
    private static final int TOPPLE = OkeyTableBlockEntity.T_REVEAL, LAND = OkeyTableBlockEntity.T_TOPPLE,
            SHUFFLE = OkeyTableBlockEntity.T_SHUFFLE, SETTLE = OkeyTableBlockEntity.T_STACK;
    // Sonuç sahnesinde yığına dönüş ve dağıtım sonundaki gösterge zamanlaması.
    private static final int IDLE_SPAN = 120, IDLE_DEAL = 26, IDLE_SETTLE = 44;

    private void buildSequence(OkeyTableBlockEntity be, int seat, int dir, int[] myHand, float t) {
        OkeyMatch m = be.match();
        boolean resultPhase = be.phase() == OkeyTableBlockEntity.RESULTS;
        boolean open = resultPhase || be.seqReveal();
        // Devrilme ve oturma yalnız önceki el açılırken oynatılır.
        float tTop = t - (open ? TOPPLE : 0);
        float tSh = tTop - (open ? LAND : 0);
        float tSt = tSh - SHUFFLE;
        float tDe = tSt - SETTLE;
        // The seed depends only on the hand number and the table position, so the permutation
        // below is identical on every frame of the same hand.
        long seed = m.handNo * 1000003L + be.getBlockPos().asLong() * 31L;
        winnerSeat = open ? be.prevWinner() : -1;

        // 1) Her taşın başlangıç pozu + türü.
        Matrix4f[] startPose = new Matrix4f[Tiles.COUNT];
        int[] kind = new int[Tiles.COUNT];
        int[] kSeat = new int[Tiles.COUNT], kSlot = new int[Tiles.COUNT];

        if (open) {
            fillFromSnapshot(be, dir, startPose, kind, kSeat, kSlot);
        } else {
            for (int p = 0; p < Tiles.COUNT; p++) {
                startPose[p] = OkeyLayout.pileTile(p, Tiles.COUNT);
                kind[p] = K_PILE;
            }
        }

        // 2) Raf devrilme açısı + raf taşlarının fizik benzetimi.
        float rackA = open ? toppleAngle(tTop) : 0f;
        Arrays.fill(rackAngle, rackA);
        int[] bodyOf = new int[Tiles.COUNT];
        OkeyPhysics ph = open ? simFor(be, kind, kSeat, kSlot, startPose, bodyOf) : null;

        // 3) Sabit bir rastgele taş sırası (harmanlama / dağıtım sırası).
        int[] perm = new int[Tiles.COUNT];
        for (int i = 0; i < Tiles.COUNT; i++) perm[i] = i;
        Random rnd = new Random(seed);
        for (int i = 105; i > 0; i--) {
            int j = rnd.nextInt(i + 1);
            int tmp = perm[i]; perm[i] = perm[j]; perm[j] = tmp;
        }

        // 4) Dağıtım zamanlaması: eller başlayan oyuncudan sırayla, en çok 5'erli atışlarla
        //    yığının üstünden dağıtılır. Sonuç sahnesinde dağıtım yoktur.
        int starter = m.current;
        int handTiles = 0;
        int[] hSize = new int[OkeyMatch.SEATS];
        int[][] hSlots = new int[OkeyMatch.SEATS][];
        for (int gs = 0; gs < OkeyMatch.SEATS; gs++) {
            int mask = be.mask(gs);
            if (gs == seat && myHand != null) { // oturan oyuncu: kendi elinden
                mask = 0;
                for (int i = 0; i < OkeyMatch.SLOTS; i++) if (myHand[i] >= 0) mask |= 1 << i;
            }
            hSize[gs] = Integer.bitCount(mask);
            handTiles += hSize[gs];
            hSlots[gs] = new int[hSize[gs]];
            int k = 0;
            for (int i = 0; i < OkeyMatch.SLOTS; i++) if ((mask & (1 << i)) != 0) hSlots[gs][k++] = i;
        }
        // Tiles left after the hands, minus one for the gösterge. For hands of 15, 14, 14 and 14
        // (handTiles = 57) this gives 48. Pile positions 105 down to nPile + 1 are dealt, position
        // nPile becomes the gösterge and the rest stay closed.
        int nPile = Math.max(0, 105 - handTiles);
        int[] dSeat = new int[Tiles.COUNT];
        int[] dSlot = new int[Tiles.COUNT];
        float[] dTime = new float[Tiles.COUNT];
        Arrays.fill(dSeat, -1);
        // Dealing takes pile positions from the top down, so dSeat, dSlot and dTime are indexed by
        // pile position, not by tile.
        int idx = 105;
        final int PER_THROW = 5;         // bir atışta uçan taş
        final float STAGGER = 0.55f;     // taşlar arası (kare) — 9 kare uçuş → hafif örtüşme
        final float BEAT = 2.1f;         // atışlar arası (kare)
        int gIdx = 0;
        int[] given = new int[OkeyMatch.SEATS];
        // Seats are served in turn from the starter, at most PER_THROW tiles each, until every hand
        // is full. The idx guard stops dealing before the gösterge position.
        for (boolean any = true; any && !resultPhase; ) {
            any = false;
            for (int o = 0; o < OkeyMatch.SEATS; o++) {
                int gs = (starter + o) % OkeyMatch.SEATS;
                int take = Math.min(PER_THROW, hSize[gs] - given[gs]);
                if (take <= 0) continue;
                any = true;
                for (int k = 0; k < take && idx > nPile; k++) {
                    dSeat[idx] = gs;
                    dSlot[idx] = hSlots[gs][given[gs]++];
                    // A tile's start is its throw index times BEAT plus its place in the throw
                    // times STAGGER. The third tile of the second throw starts at 1 × 2.1 + 2 ×
                    // 0.55 = 3.2 frames.
                    dTime[idx--] = gIdx * BEAT + k * STAGGER;
                }
                gIdx++;
            }
        }

        // 5) Her taşı çiz.
        for (int p = 0; p < Tiles.COUNT; p++) {
            Matrix4f pose;
            // In the sequence the id is the array index unless a deal, the gösterge or a closed
            // tile overrides it. Slot fields stay 0.
            int id = p; // yeni sahnede fiziksel taş kimliği = dizi indeksi
            int tagv = T_NONE;

            // Raf taşları: devrilmeden önce rafta eğilir, devrilirken rafla döner,
            // bırakıldıktan sonra fizik pozunu izler.
            pose = startPose[p];
            if (kind[p] == K_RACK) {
                int d = kSeat[p];
                // Forward lean on entry rises over the first 14 frames and fades from t = 44 to
                // 56, before the topple at t = 60.
                float wob = open ? 54f * OkeyLayout.smooth(t / 14f)
                        * (1f - OkeyLayout.smooth((t - 44f) / 12f)) : 0f; // girişte öne eğilme
                int b = bodyOf[p];
                if (tTop < 0f || !open) {
                    pose = OkeyLayout.rackMatrix(d, 0f)
                            .mul(OkeyLayout.rackTileLocal(kSlot[p], 0f, wob));
                } else if (ph == null || b < 0 || tTop <= ph.release(b)) {
                    pose = OkeyLayout.rackMatrix(d, rackA)
                            .mul(OkeyLayout.rackTileLocal(kSlot[p], 0f, 0f));
                } else {
                    // Physics covers LAND frames only, so later frames keep the final simulated
                    // pose.
                    pose = ph.pose(b, Math.min(tTop, LAND));
                }
            }

            if (resultPhase) {
                // Sonuç sahnesi: taşlar bir süre sonra yığındaki yerlerine döner.
                float at = (tSh - (IDLE_SPAN - IDLE_DEAL)) / 22f;
                if (at > 0f) {
                    Matrix4f dest = OkeyLayout.pileTile(perm[p], Tiles.COUNT);
                    pose = OkeyLayout.lerp(pose, dest, OkeyLayout.smooth(at), 0.05f);
                }
                id = p; tagv = T_NONE;
            } else {
                // Harmanlama → yığına dizilme → dağıtım.
                if (tSh < 0f) {
                    id = p; tagv = T_NONE;
                } else {
                    // Harmanlama, taşın fizik sonundaki pozundan başlar.
                    Matrix4f from = (open && ph != null && kind[p] == K_RACK && bodyOf[p] >= 0)
                            ? ph.pose(bodyOf[p], LAND) : startPose[p];
                    float sp = Math.min(tSh, SHUFFLE);
                    pose = swirlPose(p, from, sp, seed);
                    // İlk 12 karede başlangıç pozundan girdaba yumuşak geçiş.
                    if (sp < 12f) pose = OkeyLayout.lerp(from, pose, OkeyLayout.smooth(sp / 12f), 0.03f);
                    if (tSt < 0f) {
                        id = p; tagv = T_NONE;
                    } else {
                        // Settling starts from the last swirl pose.
                        Matrix4f sw = swirlPose(p, from, SHUFFLE, seed);
                        int target = perm[p];
                        Matrix4f settle = OkeyLayout.pileTile(target, Tiles.COUNT);
                        // Pile position 105 starts about 17.8 frames after position 0. Each tile
                        // then takes 10 frames to settle.
                        float settleStart = target * 18f / 106f; // yığın sırasına göre gecikmeli yerleşme
                        float st = (tSt - settleStart) / 10f;
                        pose = st <= 0f ? sw : OkeyLayout.lerp(sw, settle, OkeyLayout.smooth(st), 0.06f);
                        if (tDe < 0f) {
                            id = p; tagv = T_NONE;
                        } else {
                            pose = settle;
                            // perm maps a tile to its pile position, and the deal tables are
                            // looked up by that position.
                            if (dSeat[target] >= 0) {
                                int d = dSeat[target];
                                // Each dealt tile flies 9 frames and counts as a rack tile once it
                                // lands.
                                float dt = (tDe - dTime[target]) / 9f;
                                if (dt <= 0f) { // henüz uçmadı — yığında dur
                                    id = p; tagv = T_NONE;
                                } else {
                                    Matrix4f dest = OkeyLayout.rackTile(d, dSlot[target], 0f, 0f);
                                    pose = OkeyLayout.lerp(settle, dest, OkeyLayout.smooth(dt), 0.09f);
                                    // Ids are revealed only for the local player's own slots.
                                    id = (d == seat && myHand != null) ? myHand[dSlot[target]] : -1;
                                    tagv = dt >= 1f ? T_SLOT : T_NONE;
                                }
                            } else if (target == nPile) {
                                // The gösterge turns over from tDe = 40 to 52.
                                float gstart = IDLE_SETTLE - 4f; // gösterge, kalan taşlar yerleşirken açılır
                                float gt = (tDe - gstart) / 12f;
                                id = m.gosterge; tagv = T_NONE;
                                if (gt > 0f) {
                                    pose = OkeyLayout.lerp(settle, OkeyLayout.gosterge(nPile, dir), OkeyLayout.smooth(gt), 0.08f);
                                }
                            } else {
                                // Closed tiles regroup into an nPile-sized pile from tDe = 38 over
                                // 14 frames.
                                float regroup = (tDe - (IDLE_SETTLE - 6f)) / 14f; // kalan kapalı taşlar kısaca süzülür
                                if (regroup > 0f) pose = OkeyLayout.lerp(settle, OkeyLayout.pileTile(target, nPile), OkeyLayout.smooth(regroup), 0.03f);
                                id = -1; tagv = T_NONE; // kapalı taş
                            }
                        }
                    }
                }
            }
            Tile added = add(pose, id, tagv, 0, 0);
            // Açılışta kazananın raf taşları altın tonunda boyanır.
            if (!resultPhase && open && tSh < 0f && kind[p] == K_RACK && kSeat[p] == winnerSeat) {
                added.tint = 0xFFFFF0B0;
            }
        }
    }

    /** Devrilen rafın açı zaman çizelgesi (derece): devrilme, yatık bekleme, geri dönüş. */
    static float toppleAngle(float tt) {
        // Tilts to -95 over 12 frames, holds until 18, and is back upright by 32.
        if (tt <= 0f) return 0f;
        if (tt < 12f) return -95f * OkeyLayout.easeIn(tt / 12f); // hızlanarak devrilme
        if (tt < 18f) return -95f;                 // yatık bekleme
        if (tt < 32f) return -95f * (1f - OkeyLayout.smooth((tt - 18f) / 14f)); // geri dönüş
        return 0f;
    }

    /** Önceki elin son durumundan taşların başlangıç pozlarını ve türlerini kurar. */
    private static void fillFromSnapshot(OkeyTableBlockEntity be, int dir, Matrix4f[] startPose, int[] kind, int[] kSeat, int[] kSlot) {
        // placed marks tiles already set. The checks give precedence to rack, then discard, meld,
        // gösterge and finish tile. A repeated or out-of-range id is ignored.
        boolean[] placed = new boolean[Tiles.COUNT];
        int[] slots = be.prevSlots();
        // The rack snapshot is read only when it holds all 4 × 30 slots. Otherwise no tile starts
        // on a rack.
        if (slots.length >= 120) {
            for (int gs = 0; gs < OkeyMatch.SEATS; gs++) for (int i = 0; i < OkeyMatch.SLOTS; i++) {
                int id = slots[gs * OkeyMatch.SLOTS + i];
                if (id < 0 || id >= Tiles.COUNT || placed[id]) continue;
                placed[id] = true;
                kind[id] = K_RACK; kSeat[id] = gs; kSlot[id] = i;
                startPose[id] = OkeyLayout.rackTile(gs, i, 0f, 0f);
            }
        }
        int[] d = be.prevDiscards();
        // Discards are a flat list: for each seat, a count followed by that many ids. The k bound
        // stops at a short array.
        for (int k = 0, gs = 0; gs < OkeyMatch.SEATS && k < d.length; gs++) {
            int n = d[k++];
            int from = Math.max(0, n - 6); // görünür son 6 taş
            for (int i = 0; i < n && k < d.length; i++) {
                int id = d[k++];
                if (id < 0 || id >= Tiles.COUNT || placed[id]) continue;
                placed[id] = true;
                kind[id] = K_DISC; kSeat[id] = gs;
                int show = Math.max(0, i - from);
                // Tiles older than the last six share visible slot 0. With n = 9, tiles 0–2 go to
                // slot 0 and tiles 3–8 to slots 0–5.
                startPose[id] = i < from ? OkeyLayout.discardTile(gs, 0, id, dir) : OkeyLayout.discardTile(gs, show, id, dir);
            }
        }
        // Throwaway match used only to decode the previous melds.
        OkeyMatch mm = new OkeyMatch();
        mm.decodeMelds(be.prevMelds());
        for (int gs = 0; gs < OkeyMatch.SEATS; gs++) {
            List<Matrix4f[]> poses = OkeyLayout.meldPoses(mm.melds, gs, dir);
            int base = 0;
            for (Meld mel : mm.melds) {
                if (mel.owner != gs) continue;
                Matrix4f[] mp = poses.get(base++);
                for (int i = 0; i < mel.size(); i++) {
                    int id = mel.tiles[i];
                    if (id < 0 || id >= Tiles.COUNT || placed[id]) continue;
                    placed[id] = true;
                    kind[id] = K_MELD; startPose[id] = mp[i];
                }
            }
        }
        int pile = be.prevPile();
        int g = be.prevGosterge();
        if (g >= 0 && g < Tiles.COUNT && !placed[g]) {
            placed[g] = true; kind[g] = K_GOST; startPose[g] = OkeyLayout.gosterge(pile, dir);
        }
        int fin = be.prevFinish();
        if (fin >= 0 && fin < Tiles.COUNT && !placed[fin]) {
            placed[fin] = true; kind[fin] = K_FIN;
            startPose[fin] = OkeyLayout.flatDown(0f, OkeyLayout.pileTopY(pile) + 0.022f, 0f, 0.3f);
        }
        int idx = 0, total = 0;
        for (int p = 0; p < Tiles.COUNT; p++) if (!placed[p]) total++;
        for (int p = 0; p < Tiles.COUNT; p++) if (!placed[p]) {
            // Remaining tiles form a pile of their own count; max keeps that count at least 1.
            kind[p] = K_PILE; startPose[p] = OkeyLayout.pileTile(idx++, Math.max(total, 1));
        }
    }

    // ------------------------------------------------------------------------------------
    // Açılış fizik benzetimi: raf taşları devrilen raflardan düşer. Benzetim arka planda
    // hesaplanır; hazır olana dek anlık poz kullanılır.
    // ------------------------------------------------------------------------------------
    /** Son 8 benzetimin önbelleği (erişim sırasına göre). */
    private static final Map<Long, CompletableFuture<OkeyPhysics>> SIMS = new LinkedHashMap<>(16, 0.75f, true) {
        // Access-ordered map: inserting a ninth key drops the least recently used simulation.
        @Override protected boolean removeEldestEntry(Map.Entry<Long, CompletableFuture<OkeyPhysics>> e) {
            return size() > 8;
        }
    };
    /** Tek arka plan işçisi (daemon). */
    private static final ExecutorService SIM_EXEC =
            Executors.newSingleThreadExecutor(r -> {
                // Daemon thread, so a pending simulation never keeps the JVM alive.
                Thread t = new Thread(r, "Jalsatro okey fizik"); t.setDaemon(true); return t;
            });

    private static OkeyPhysics simFor(OkeyTableBlockEntity be, int[] kind, int[] kSeat,
            int[] kSlot, Matrix4f[] startPose, int[] bodyOf) {
        int n = 0;
        // Bodies are numbered in tile order over rack tiles only; every other tile gets -1.
        for (int p = 0; p < Tiles.COUNT; p++) bodyOf[p] = kind[p] == K_RACK ? n++ : -1;
        // The key covers table position, phase start and previous rack contents, so a new opening
        // or a different snapshot starts a new simulation.
        long key = be.getBlockPos().asLong() * 31L + be.phaseStart() * 1000003L + Arrays.hashCode(be.prevSlots());
        CompletableFuture<OkeyPhysics> fut = SIMS.get(key);
        if (fut == null) {
            int[] bSeat = new int[n], bSlot = new int[n];
            float[] release = new float[n];
            Vector3f[] push = new Vector3f[n];
            Vector3f[] omega = new Vector3f[n];
            Random rr = new Random(key);
            for (int p = 0; p < Tiles.COUNT; p++) if (bodyOf[p] >= 0) {
                int b = bodyOf[p], gs = kSeat[p], i = kSlot[p];
                bSeat[b] = gs; bSlot[b] = i;
                // Bırakılma anı: sütuna göre kademeli, küçük rastgele gecikmeyle; alt sıra biraz sonra.
                int row = i / OkeyMatch.ROW, col = i % OkeyMatch.ROW;
                // Release times stay at or below 11.6 frames, before toppleAngle reaches -95 at
                // frame 12. Bottom-row tiles (slots 15–29) start 0.8 later. Without jitter, slot
                // 29 gives 9.8 + 14 × 0.05 = 10.5.
                release[b] = Math.min(11.6f, (row == 0 ? 9f : 9.8f) + col * 0.05f + OkeyPhysics.rnd(rr) * 0.5f);
                // Koltuk çerçevesinde itiş ve dönüş.
                Vector3f pv = new Vector3f(
                        OkeyPhysics.rnd(rr) * 0.028f,
                        0.008f + rr.nextFloat() * 0.022f,
                        -(0.022f + rr.nextFloat() * 0.045f));
                push[b] = OkeyLayout.seatFrame(gs).transformDirection(pv);
                omega[b] = OkeyLayout.seatFrame(gs).transformDirection(
                        new Vector3f(
                                -rr.nextFloat() * 0.5f,
                                OkeyPhysics.rnd(rr) * 0.3f,
                                OkeyPhysics.rnd(rr) * 0.2f));
            }
            // Engeller: her koltuğun raf panelleri, belirtilen zaman aralığında etkin.
            List<Box> solids = new ArrayList<>();
            for (int w = 0; w < OkeyMatch.SEATS; w++) {
                // The first two panels block only from 11.6 to 18.5 frames, while the racks lie
                // toppled. The third box stays active from frame 12 on.
                solids.add(seatBox(w, -0.658f, 0.524f, 0.658f, 0.722f, 0.83049995f, 11.6f, 18.5f));
                solids.add(seatBox(w, -0.642f, 0.59099996f, 0.642f, 0.722f, 0.8985f, 11.6f, 18.5f));
                solids.add(seatBox(w, -0.662f, 0.662f, 0.662f, 0.890f, 1.1125f, 12.0f, 1e9f));
            }
            Box pile = null;
            Box[] disc = new Box[OkeyMatch.SEATS];
            for (int p = 0; p < Tiles.COUNT; p++) {
                switch (kind[p]) {
                    // All discards of one seat merge into one box; & 3 keeps the seat index inside
                    // the array.
                    case K_DISC -> { // aynı oyuncunun atıkları tek engel
                        Box b = Box.of(startPose[p], 1.0f, -1f, 1e9f);
                        int g = kSeat[p] & 3;
                        disc[g] = disc[g] == null ? b : disc[g].union(b);
                    }
                    case K_MELD -> solids.add(Box.of(startPose[p], 1.0f, -1f, 1e9f));
                    case K_GOST, K_FIN, K_PILE -> { // gösterge, bitiş taşı ve yığın tek engel
                        Box b = Box.of(startPose[p], 1.0f, -1f, 1e9f);
                        pile = pile == null ? b : pile.union(b);
                    }
                }
            }
            if (pile != null) solids.add(pile);
            for (Box d : disc) if (d != null) solids.add(d);
            final int bodyCount = n;
            fut = CompletableFuture.supplyAsync(() ->
                            OkeyPhysics.run(bodyCount, release, (b, ct) -> OkeyLayout.rackMatrix(bSeat[b], toppleAngle(ct))
                                    .mul(OkeyLayout.rackTileLocal(bSlot[b], 0f, 0f)), push, omega, solids, 36),
                    SIM_EXEC);
            SIMS.put(key, fut);
            // The first request only submits the job. This frame and later ones use rack poses
            // until the future completes.
            return null; // benzetim hazır olana dek anlık poz
        }
        try {
            // getNow returns null while the job runs and throws if it failed. Either way the
            // caller falls back to rack poses, and the failed future stays cached under this key.
            return fut.getNow(null);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Box seatBox(int seat, float x0, float z0, float x1, float z1, float y, float r0, float r1) {
        Vector3f a = OkeyLayout.seatFrame(seat).transformPosition(new Vector3f(x0, 0f, z0));
        Vector3f b = OkeyLayout.seatFrame(seat).transformPosition(new Vector3f(x1, 0f, z1));
        return new Box(Math.min(a.x, b.x), Math.min(a.z, b.z), Math.max(a.x, b.x), Math.max(a.z, b.z), y, r0, r1);
    }

    /** Harmanlama girdabında taşın o anki pozu (SHUFFLE boyunca). */
    private static Matrix4f swirlPose(int p, Matrix4f pre, float sp, long seed) {
        Vector3f o = pre.getTranslation(new Vector3f());
        float r0 = (float) Math.hypot(o.x, o.z);
        float a0 = (float) Math.atan2(o.z, o.x);
        // Yarıçap: en az rastgele bir değer, en çok 0.44; dönerken hafifçe dalgalanır.
        float jr = 0.1f + (OkeyLayout.jitter(p, (int) (seed & 255) + 31) + 1f) / 2f * 0.3f;
        float r1 = Math.min(Math.max(r0, jr), 0.44f);
        // Even and odd tiles circle in opposite directions.
        float dir = (p % 2 == 0) ? 1f : -1f;
        float spin = dir * (0.075f + 0.05f * (OkeyLayout.jitter(p, 32) + 1f) / 2f);
        float total = SHUFFLE;
        // Total turn over the shuffle is spin × 64 × 0.9 radians.
        float sa = a0 + spin * total * OkeyLayout.smooth(sp / total) * 0.9f;
        r1 *= 1f + 0.14f * (float) Math.sin(sp * 0.19f + p);
        // Heights differ by p % 4 steps of 0.0014, so neighbouring tiles do not share one plane.
        float y0 = OkeyLayout.TOP + (p % 4) * 0.0014f;
        return OkeyLayout.flatDown(r1 * (float) Math.cos(sa), y0, r1 * (float) Math.sin(sa),
                -sa + OkeyLayout.jitter(p, 33));
    }
}
