/*
 * Simulates released tiles as rigid boxes falling under gravity onto the table top, the square
 * table walls and time-limited obstacle boxes. It also records one pose per tick so that rendering
 * can interpolate between them. run() drives the whole simulation. It activates each tile once its
 * release time passes, seeding its velocities from the attached pose, advances every awake tile
 * through step() SUB times per tick, puts slow touching tiles to sleep, pushes overlapping pairs
 * apart in separate(), and writes the position and quaternion into rec on every SUB-th step.
 * pose() reads rec afterwards, blending from the stored release pose until the first recorded
 * tick.
 */
package dev.jalsatro.client.okey;

import java.util.List;
import java.util.Random;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Serbest kalan buyuk taslari masa yuzeyi, masa duvarlari ve zamanli kutu
 * engelleriyle fiziksel olarak yerlestiren simulasyon. Sonuc tur basina
 * kaydedilir ve {@link #pose(int, float)} ile aradegerlenir.
 */
public final class OkeyPhysics {

    private static final int SUB = 4;             // alt-adim / sunucu turu
    /**
     * Must equal 1/SUB. Velocities are in units per tick, and each sub-step advances them by a
     * quarter tick.
     */
    private static final float DT = 0.25f;        // tur / SUB
    private static final float G = 0.016f;        // tur^-2 (≈ 6.4 blok/sn^2)
    private static final float REST = 0.32f;      // geri sekme katsayisi
    private static final float MU = 0.26f;        // Coulomb surtunme katsayisi
    private static final float HX = 0.040f, HY = 0.0535f, HZ = 0.01075f; // tas yari-kenarlari
    /**
     * These are the local inverse inertia values of a unit-mass box with these half extents. For
     * example, 3/(HY²+HZ²) ≈ 3/0.002978 ≈ 1007. The impulse code therefore uses 1 as the inverse
     * mass.
     */
    private static final float IIX = 1007.451f;   // homojen kutu eylemsizlik tersi (yerel eksenler)
    private static final float IIY = 1748.6976f;
    private static final float IIZ = 672.3066f;
    /**
     * A corner whose x or z passes ±0.831 counts as penetrating a wall.
     */
    private static final float WALL = 0.831f;     // masada kalınma sınırı
    /**
     * Two tile centres closer than 0.08 in XZ count as overlapping.
     */
    private static final float SEP_R = 0.04f;     // daire ayırma yarıçapı

    private final int n, ticks;
    private final float[] release;                // tas basina serbest kalma ani
    private final Matrix4f[] releasePose;
    /**
     * Entry k is written at sub-step k*SUB. A tile that is not yet active at that step keeps zeros
     * there.
     */
    private final float[][] rec;                  // [b][(t+1)*7] tx ty tz qx qy qz qw

    /** Serbest kalmadan once tasin dunyadaki pozu. */
    public interface Attached {
        Matrix4f at(int b, float t);
    }

    /** [from, until) zaman araliginda gecerli XZ engel kutusu; ust yuksekligi top. */
    public record Box(float x0, float z0, float x1, float z1, float top, float from, float until) {
        /**
         * Transforms the eight tile corners by the matrix and keeps their XZ extent and highest Y.
         */
        public static Box of(Matrix4f tile, float scale, float from, float until) {
            float x0 = Float.MAX_VALUE, z0 = Float.MAX_VALUE;
            float x1 = -Float.MAX_VALUE, z1 = -Float.MAX_VALUE, top = -Float.MAX_VALUE;
            Vector3f c = new Vector3f();
            for (int i = 0; i < 8; i++) {
                c.set((i & 1) == 0 ? -HX : HX,
                      (i & 2) == 0 ? -HY : HY,
                      (i & 4) == 0 ? -HZ : HZ);
                tile.transformPosition(c);
                x0 = Math.min(x0, c.x);
                x1 = Math.max(x1, c.x);
                z0 = Math.min(z0, c.z);
                z1 = Math.max(z1, c.z);
                top = Math.max(top, c.y);
            }
            return new Box(x0, z0, x1, z1, top, from, until);
        }

        /**
         * The result covers both rectangles, takes the higher top and spans from the earlier start
         * to the later end.
         */
        public Box union(Box o) {
            return new Box(Math.min(x0, o.x0), Math.min(z0, o.z0), Math.max(x1, o.x1), Math.max(z1, o.z1),
                Math.max(top, o.top), Math.min(from, o.from), Math.max(until, o.until));
        }
    }

    private OkeyPhysics(int n, int ticks, float[] release) {
        this.n = n;
        this.ticks = ticks;
        this.release = release;
        this.releasePose = new Matrix4f[n];
        this.rec = new float[n][(ticks + 1) * 7];
    }

    public float release(int b) { return release[b]; }

    /** Buyuk tasin t aninda mutlak objeden-dunyaya matrisi. */
    public Matrix4f pose(int b, float t) {
        float r = release[b];
        // Gives the first recorded tick at or after release. For example, r=2.3 gives first=3, and
        // t=2.65 then gives u=0.35/0.7=0.5, halfway between the release pose and tick 3.
        int first = (int) Math.ceil(r);
        // A tile released after the last tick never got records, so it stays frozen at its release
        // pose.
        if (first > ticks) return new Matrix4f(releasePose[b]);
        if (t < first) {
            // An integer release time makes first-r zero. The guard avoids dividing by it and
            // yields the tick pose.
            float u = (first - r) < 1e-4f ? 1f : (t - r) / (first - r);
            return blend(releasePose[b], rec[b], first, u);
        }
        // Times past the end hold the last recorded pose.
        if (t >= ticks) return at(rec[b], ticks);
        int k = (int) Math.floor(t);
        float u = t - k;
        Matrix4f a = at(rec[b], k);
        return blend(a, rec[b], k + 1, u);
    }

    private static Matrix4f at(float[] r, int k) {
        int o = k * 7;
        return new Matrix4f().translation(r[o], r[o + 1], r[o + 2])
            .rotate(new Quaternionf(r[o + 3], r[o + 4], r[o + 5], r[o + 6]));
    }

    /**
     * Interpolates position linearly and rotation by slerp, from matrix a toward record entry k.
     */
    private static Matrix4f blend(Matrix4f a, float[] r, int k, float u) {
        int o = k * 7;
        Vector3f pa = a.getTranslation(new Vector3f());
        Quaternionf qa = a.getNormalizedRotation(new Quaternionf());
        Vector3f p = pa.lerp(new Vector3f(r[o], r[o + 1], r[o + 2]), u);
        Quaternionf q = qa.slerp(new Quaternionf(r[o + 3], r[o + 4], r[o + 5], r[o + 6]), u);
        return new Matrix4f().translation(p).rotate(q);
    }

    /**
     * attached(b, t): serbest kalmadan once tasin dunyadaki pozu
     * (objeden-dunyaya). push[i]: serbest kalirken eklenen dunya-frame
     * hiz. spin[i]: eklenen acisal hiz (dunya frame).
     */
    public static OkeyPhysics run(int n, float[] release, Attached attached,
                                  Vector3f[] push, Vector3f[] spin, List<Box> boxes, int ticks) {
        OkeyPhysics out = new OkeyPhysics(n, ticks, release);
        Vector3f[] p = new Vector3f[n], v = new Vector3f[n], w = new Vector3f[n];
        Quaternionf[] q = new Quaternionf[n];
        boolean[] active = new boolean[n], asleep = new boolean[n];
        int[] still = new int[n];
        // A single set of 24 slots is reused for every tile and sub-step. Contacts beyond 24 are
        // dropped.
        Contact[] cs = new Contact[24];
        for (int i = 0; i < cs.length; i++) cs[i] = new Contact();
        Matrix3f rot = new Matrix3f(), invI = new Matrix3f();
        int steps = ticks * SUB;

        // The bound is inclusive so that the last step records tick `ticks`.
        for (int step = 0; step <= steps; step++) {
            float t = step * DT;
            for (int b = 0; b < n; b++) {
                // Each tile is activated once, at the first sub-step whose time reaches its
                // release time.
                if (active[b] || t < release[b]) continue;
                // Serbest kalma: son alt-adimdaki poz farki dogrusal ve
                // acisal hizi verir.
                float tr = release[b];
                Matrix4f m1 = attached.at(b, tr), m0 = attached.at(b, tr - DT);
                out.releasePose[b] = new Matrix4f(m1);
                p[b] = m1.getTranslation(new Vector3f());
                q[b] = m1.getNormalizedRotation(new Quaternionf());
                // The position change over one sub-step (DT), multiplied by SUB, becomes a
                // per-tick velocity.
                v[b] = p[b].sub(m0.getTranslation(new Vector3f()), new Vector3f()).mul(SUB).add(push[b]);
                Quaternionf dq = new Quaternionf(q[b]).mul(m0.getNormalizedRotation(new Quaternionf()).invert());
                // dq rotates the previous pose into the current one, and its angle is 2·acos|w|.
                float ang = 2f * (float) Math.acos(Math.min(1f, Math.abs(dq.w)));
                Vector3f axis = new Vector3f(dq.x, dq.y, dq.z);
                // Flipping the axis when w is negative picks the shorter of the two equivalent
                // rotations.
                if (dq.w < 0) axis.negate();
                w[b] = axis.lengthSquared() > 1e-12f
                    ? axis.normalize().mul(ang * SUB) : new Vector3f();
                w[b].add(spin[b]);
                // Serbest kalma anindan bu alt-adima kadar konumu ilerlet.
                float lag = t - tr;
                // Catches up for the time since release without gravity. For example, release at
                // 2.1 first gets stepped at t=2.25, moving the tile by 0.15·v.
                p[b].fma(lag, v[b]);
                active[b] = true;
            }
            for (int b = 0; b < n; b++) {
                if (!active[b] || asleep[b]) continue;
                boolean touching = step(p[b], v[b], w[b], q[b], boxes, t, cs, rot, invI);
                // Temasta ve yavas kalan tas bir sure sonra uyutulur.
                float speed2 = v[b].lengthSquared();
                float wsp2 = w[b].lengthSquared();
                // Thresholds are a speed under 0.0012 per tick and a spin under 0.018 rad per
                // tick. The tile must also be touching something.
                if (touching && speed2 < 1.4400001e-6f && wsp2 < 3.2399996e-4f) {
                    // The tile sleeps on the 11th consecutive still sub-step. Any other sub-step
                    // resets the count.
                    if (++still[b] > 10) {   // 10 alt-adimdan uzun hareketsiz
                        asleep[b] = true;
                        v[b].zero();
                        w[b].zero();
                    }
                } else still[b] = 0;
            }
            // Runs after every tile has moved in this sub-step, so pairs are compared at their new
            // positions.
            separate(n, p, v, active, asleep, still);
            // Records once per tick. Sleeping tiles are recorded too, at their resting pose.
            if (step % SUB == 0) {
                int k = step / SUB;
                for (int b = 0; b < n; b++) {
                    if (!active[b]) continue;
                    int o = k * 7;
                    float[] r = out.rec[b];
                    r[o] = p[b].x; r[o+1] = p[b].y; r[o+2] = p[b].z;
                    r[o+3] = q[b].x; r[o+4] = q[b].y; r[o+5] = q[b].z; r[o+6] = q[b].w;
                }
            }
        }
        // Serbest kalmasi son turdan sonra olan tas: pose() onun bu anki pozunu verir.
        for (int b = 0; b < n; b++) if (!active[b]) out.releasePose[b] = attached.at(b, release[b]);
        return out;
    }

    /**
     * r is the corner offset from the centre in world axes, and nrm is the direction in which the
     * tile is pushed out.
     */
    private static final class Contact {
        final Vector3f r = new Vector3f(), nrm = new Vector3f();
        float pen;
        int axis; // 0 ust, 1 x+, 2 x-, 3 z+, 4 z-
    }

    /** Bir alt-adim; herhangi bir temas oldu mu. */
    private static boolean step(Vector3f p, Vector3f v, Vector3f w, Quaternionf q,
                                 List<Box> boxes, float t, Contact[] cs, Matrix3f rot, Matrix3f invI) {
        // Velocity is updated before position (semi-implicit Euler).
        v.y -= G * DT;
        p.fma(DT, v);
        float wl = w.length();
        if (wl > 1e-7f) {
            // World-frame spin is applied by left-multiplying the orientation.
            new Quaternionf().fromAxisAngleRad(
                w.x / wl, w.y / wl, w.z / wl, wl * DT).mul(q, q);
            q.normalize();
        }
        rot.set(q);
        // I^-1 = R * diag(IIX, IIY, IIZ) * R^T
        invI.set(rot).scale(IIX, IIY, IIZ).mul(new Matrix3f(rot).transpose());

        // Temas toplama
        int nc = 0;
        Vector3f c = new Vector3f(), local = new Vector3f();
        // Bits 0–2 of i choose the sign of each half extent, giving the eight corners.
        for (int i = 0; i < 8 && nc < cs.length; i++) {
            local.set((i & 1) == 0 ? -HX : HX,
                      (i & 2) == 0 ? -HY : HY,
                      (i & 4) == 0 ? -HZ : HZ);
            rot.transform(local, c);
            float rx = c.x, ry = c.y, rz = c.z;
            c.add(p);
            if (c.y < OkeyLayout.TOP)
                nc = add(cs, nc, rx, ry, rz, 0, OkeyLayout.TOP - c.y);
            // Crossing +WALL gets axis 2, whose normal is -x, so the tile is pushed back inward.
            if (c.x > WALL) nc = add(cs, nc, rx, ry, rz, 2, c.x - WALL);
            if (c.x < -WALL) nc = add(cs, nc, rx, ry, rz, 1, -WALL - c.x);
            if (c.z > WALL) nc = add(cs, nc, rx, ry, rz, 4, c.z - WALL);
            if (c.z < -WALL) nc = add(cs, nc, rx, ry, rz, 3, -WALL - c.z);
            for (Box bx : boxes) {
                // A box blocks only during [from, until).
                if (t < bx.from || t >= bx.until) continue;
                // Only corners strictly inside the rectangle and below the top count.
                if (c.x <= bx.x0 || c.x >= bx.x1 || c.z <= bx.z0
                 || c.z >= bx.z1 || c.y >= bx.top) continue;
                // Kutunun icindeki koseyi en kisa cikis yonune it.
                float up = bx.top - c.y;
                float l = c.x - bx.x0, r = bx.x1 - c.x;
                float bk = c.z - bx.z0, fr = bx.z1 - c.z;
                float h = Math.min(Math.min(l, r), Math.min(bk, fr));
                // Ust yuzeye yan yuzlerden biraz daha uzak olsa da yukari itilir.
                if (up <= h + 0.004f) nc = add(cs, nc, rx, ry, rz, 0, up);
                else if (h == l) nc = add(cs, nc, rx, ry, rz, 2, l);
                else if (h == r) nc = add(cs, nc, rx, ry, rz, 1, r);
                else if (h == bk) nc = add(cs, nc, rx, ry, rz, 4, bk);
                else nc = add(cs, nc, rx, ry, rz, 3, fr);
                // Stops the box loop once all slots are full. The corner loop checks the count
                // separately.
                if (nc >= cs.length) break;
            }
        }
        // With no contact, damping and position correction are skipped, and false resets the
        // caller's still counter.
        if (nc == 0) return false;

        // Sıralı impuls, 4 tur. Geri sekme yalnız ilk turda uygulanır.
        Vector3f vr = new Vector3f(), tmp = new Vector3f(), rn = new Vector3f(), imp = new Vector3f();
        for (int it = 0; it < 4; it++) {
            for (int i = 0; i < nc; i++) {
                Contact k = cs[i];
                // Velocity of the contact point is v + w×r.
                w.cross(k.r, vr).add(v); // temas noktasinin hizi
                float vn = vr.dot(k.nrm);
                // Contacts that are already separating receive no impulse.
                if (vn >= 0) continue;
                k.r.cross(k.nrm, rn);
                invI.transform(rn, tmp).cross(k.r);
                // This is the effective-mass denominator: the inverse mass is 1, plus the
                // rotational term n·((I⁻¹(r×n))×r).
                float kn = 1f + k.nrm.dot(tmp);
                // Bounce applies only on the first pass and only when approaching faster than 0.02
                // per tick, so resting tiles do not jitter.
                float e = it == 0 && vn < -0.02f ? REST : 0f;
                float jn = -(1f + e) * vn / kn;
                imp.set(k.nrm).mul(jn);
                v.add(imp);
                k.r.cross(imp, tmp);
                w.add(invI.transform(tmp));
                // Surtunme
                w.cross(k.r, vr).add(v);
                float vn2 = vr.dot(k.nrm);
                vr.fma(-vn2, k.nrm);
                float vt = vr.length();
                if (vt > 1e-7f) {
                    vr.div(vt);
                    k.r.cross(vr, rn);
                    invI.transform(rn, tmp).cross(k.r);
                    float kt = 1f + vr.dot(tmp);
                    // The friction impulse is capped at MU times this pass's normal impulse
                    // (Coulomb limit).
                    float jt = Math.min(vt / kt, MU * jn);
                    imp.set(vr).mul(-jt);
                    v.add(imp);
                    k.r.cross(imp, tmp);
                    w.add(invI.transform(tmp));
                }
            }
        }
        // Konum duzeltmesi: her eksen yonunde en derin girme kadar,
        // alt-adim basina sinirli.
        float up = 0, px = 0, nx = 0, pz = 0, nz = 0;
        // Only the deepest penetration in each direction is kept, so many corners do not add up
        // their corrections.
        for (int i = 0; i < nc; i++) {
            Contact k = cs[i];
            switch (k.axis) {
                case 0 -> up = Math.max(up, k.pen);
                case 1 -> px = Math.max(px, k.pen);
                case 2 -> nx = Math.max(nx, k.pen);
                case 3 -> pz = Math.max(pz, k.pen);
                default -> nz = Math.max(nz, k.pen);
            }
        }
        // Each correction is 90% of the depth, capped at 0.012 per sub-step. For example, a depth
        // of 0.02 gives 0.018, which is clamped to 0.012. Opposite walls cancel on each horizontal
        // axis.
        p.add(clampc((px - nx) * 0.9f), Math.min(up * 0.9f, 0.012f), clampc((pz - nz) * 0.9f));
        // Temas sirasinda donme ve yatay kaymayi sondur.
        w.mul(0.975f);
        // Horizontal damping happens only while the tile touches something.
        v.x *= 0.994f;
        v.z *= 0.994f;
        return true;
    }

    /** Tek alt-adimdaki yatay konum duzeltmesinin siniri. */
    private static float clampc(float d) {
        return Math.max(-0.012f, Math.min(0.012f, d));
    }

    private static int add(Contact[] cs, int nc, float rx, float ry, float rz, int axis, float pen) {
        // When the slots are full, the count is returned unchanged, so callers can keep calling
        // without checking.
        if (nc >= cs.length) return nc;
        Contact k = cs[nc];
        k.r.set(rx, ry, rz);
        k.pen = pen;
        k.axis = axis;
        switch (axis) {
            case 0 -> k.nrm.set(0, 1, 0);
            case 1 -> k.nrm.set(1, 0, 0);
            case 2 -> k.nrm.set(-1, 0, 0);
            case 3 -> k.nrm.set(0, 0, 1);
            default -> k.nrm.set(0, 0, -1);
        }
        return nc + 1;
    }

    /** XZ duzleminde ust uste binen tas ciftlerini iter ve birbirine
     *  yaklasan hizlari sondurur. */
    private static void separate(int n, Vector3f[] p, Vector3f[] v, boolean[] active,
                                 boolean[] asleep, int[] still) {
        // Pairs count as overlapping when their XZ centre distance is under 0.08.
        float d0 = SEP_R + SEP_R;
        for (int i = 0; i < n; i++) {
            if (!active[i]) continue;
            for (int j = i + 1; j < n; j++) {
                if (!active[j]) continue;
                if (asleep[i] && asleep[j]) continue; // ikisi de uyuyorsa atla
                // A vertical gap over 0.03 is treated as stacking, not overlap.
                if (Math.abs(p[i].y - p[j].y) > 0.03f) continue; // farkli yukseklikte
                float dx = p[j].x - p[i].x, dz = p[j].z - p[i].z;
                float d2 = dx * dx + dz * dz;
                if (d2 >= d0 * d0) continue;
                float d = (float) Math.sqrt(d2);
                if (d < 1e-5f) {
                    // For coincident centres, index parity gives a fixed direction. For example,
                    // i=0 and j=1 give 1, which is odd, so dx=-1.
                    dx = ((i * 7 + j) % 2) == 0 ? 1f : -1f;
                    dz = 0.3f;
                    d = (float) Math.hypot(dx, dz);
                }
                float over = d0 - d;
                // Overlaps smaller than 0.0015 are tolerated to avoid constant nudging.
                if (over < 0.0015f) continue;
                float nx = dx / d, nz = dz / d;
                // Each tile moves 12% of the overlap per sub-step, and a sleeping tile moves only
                // a quarter of that. For example, d=0.06 gives over=0.02 and push=0.0024.
                float push = over * 0.12f;
                float wi = asleep[i] ? 0.25f : 1f, wj = asleep[j] ? 0.25f : 1f;
                p[i].x -= nx * push * wi;
                p[i].z -= nz * push * wi;
                p[j].x += nx * push * wj;
                p[j].z += nz * push * wj;
                // A negative rel means the tiles approach along the normal. Adding half of it to
                // each tile cancels that approach exactly.
                float rel = (v[j].x - v[i].x) * nx + (v[j].z - v[i].z) * nz;
                if (rel < 0) {
                    float jj = rel * 0.5f;
                    v[i].x += nx * jj;
                    v[i].z += nz * jj;
                    v[j].x -= nx * jj;
                    v[j].z -= nz * jj;
                }
                if (over > 0.01f) {  // belirgin catismada uyuyanlari uyandir
                    if (asleep[i]) { asleep[i] = false; still[i] = 0; }
                    if (asleep[j]) { asleep[j] = false; still[j] = 0; }
                }
            }
        }
    }

    /** [-1, 1) araliginda duzgun dagilimli rastgele sayi. */
    static float rnd(Random r) {
        return r.nextFloat() * 2f - 1f;
    }

}
