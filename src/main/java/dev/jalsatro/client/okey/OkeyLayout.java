package dev.jalsatro.client.okey;

import dev.jalsatro.okey.Meld;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * All Okey table geometry in one place: the table and tile renderers read the poses returned
 * from here.
 *
 * Local frame: table-local block units, top face at {@link #TOP}; seat frames are a
 * rotateY(seat·π/2) of it.
 */
public final class OkeyLayout {
    private OkeyLayout() {
    }

    // ---- Geometry (block units) ----
    public static final float TOP = 0.8125f;       // table surface height
    public static final float HALF = 0.89f;        // table half-extent
    public static final float RIM = 0.055f;
    public static final float RIM_H = 0.018f;
    public static final float TW = 0.080f;         // tile size
    public static final float TH = 0.107f;
    public static final float TD = 0.0215f;        // tile thickness
    public static final float SP = 0.0845f;        // rack slot pitch (15 columns)
    public static final float RACK_HALF = 0.642f;
    public static final float RACK_Z0 = 0.662f;    // rack front / back edges
    public static final float RACK_Z1 = 0.830f;
    public static final float BACK_Z = 0.678f;
    public static final float BACK_H = 0.135f;
    public static final float STEP_Z = 0.748f;
    public static final float STEP_H = 0.068f;
    public static final float BASE_H = 0.011f;
    public static final float ROW0_Z = 0.716f;     // top rack row
    public static final float ROW1_Z = 0.792f;     // bottom rack row
    public static final float TILT = 16f;
    public static final float DISC_X = 0.515f;     // discard pile position in the seat frame
    public static final float DISC_Z = 0.515f;
    public static final float MELD_SCALE = 0.92f;

    // ====== seat frames ======

    /** Seat frame: a quarter turn about Y per seat. */
    public static Matrix4f seatFrame(int seat) {
        return new Matrix4f().rotateY((float) (seat * Math.PI / 2));
    }

    /** A rack slot in the seat's local frame — {@link #seatFrame} composition. */
    public static Matrix4f rackTileLocal(int slot, float lift, float lean) {
        // Slots 0-14 form the top row and 15-29 the bottom row, with column 7 centred. Example:
        // slot 22 is row 1, column 7, so x = 0.
        int row = slot / 15;
        int col = slot % 15;
        float x = (col - 7) * SP;
        float z = row == 0 ? ROW0_Z : ROW1_Z;
        // Top-row tiles stand on the rack step and bottom-row tiles on the base.
        float y = TOP + (row == 0 ? STEP_H : BASE_H) + lift;
        return new Matrix4f().translate(x, y, z)
                .rotateX((float) Math.toRadians(-(TILT + lean))).translate(0, TH / 2, 0);
    }

    /**
     * The seat's rack, optionally tilted about the X axis through the rack's front edge at
     * table height.
     */
    public static Matrix4f rackMatrix(int seat, float angleDeg) {
        Matrix4f m = seatFrame(seat);
        if (angleDeg != 0f) {
            // Shift, rotate and shift back make the pivot the rack's front edge at table height
            // rather than the seat origin.
            m.translate(0, TOP, RACK_Z0).rotateX((float) Math.toRadians(angleDeg)).translate(0, -TOP, -RACK_Z0);
        }
        return m;
    }

    public static Matrix4f rackTile(int seat, int slot, float lift, float lean) {
        return rackMatrix(seat, 0f).mul(rackTileLocal(slot, lift, lean));
    }

    // ====== flat poses (table frame) ======

    /** Lying flat, label up, at (x, z) with its bottom at height y, turned by yaw. */
    public static Matrix4f flatUp(float x, float y, float z, float yawRad) {
        // Lifting by half the thickness rests the tile's bottom face at y. The -90° X turn lays it
        // flat with the label up.
        return new Matrix4f().translate(x, y + TD / 2, z).rotateY(yawRad).rotateX(-(float) Math.PI / 2);
    }

    /** Lying flat, face down — for piles. */
    public static Matrix4f flatDown(float x, float y, float z, float yawRad) {
        return new Matrix4f().translate(x, y + TD / 2, z).rotateY(yawRad).rotateX((float) Math.PI / 2);
    }

    public static float seatYaw(int seat) {
        return (float) (seat * Math.PI / 2);
    }

    // ====== pile stacks ======

    /**
     * Draw-pile stacks: tiles face-down in stacks of five, laid in a centred grid.
     * {@code k} is the tile's index in the pile arrangement; {@code count} the pile size.
     */
    public static Matrix4f pileTile(int k, int count) {
        // Five tiles per stack, and an empty pile still counts one stack. Example: 48 tiles give
        // 10 stacks, so 2 rows of 5 columns.
        int stacks = Math.max(1, (count + 4) / 5);
        int rows = stacks <= 5 ? 1 : stacks <= 10 ? 2 : stacks <= 18 ? 3 : 4;
        int cols = (stacks + rows - 1) / rows;
        int s = k / 5;
        int level = k % 5;
        int col = s % cols;
        int row = s / cols;
        float x = (col - (cols - 1) / 2f) * 0.087f;
        float z = (row - (rows - 1) / 2f) * 0.114f;
        return flatDown(x, TOP + level * TD, z, 0f);
    }

    /** Surface height of the stack top, given the pile size (one to five tiles high). */
    public static float pileTopY(int count) {
        // Clamped to 1..5 levels, so an empty pile still reports one tile of height.
        return TOP + Math.min(5, Math.max(1, count)) * TD;
    }

    /** The gösterge tile sits atop the pile, label up and turned toward the viewer. */
    public static Matrix4f gosterge(int pileCount, int viewerSeat) {
        // The small lift keeps the gösterge off the stack-top plane so the two faces don't fight
        // in depth. With no pile it lies on the table.
        float y = pileCount > 0 ? pileTopY(pileCount) + 0.001f : TOP;
        return flatUp(0f, y, 0f, seatYaw(viewerSeat) + 0.12f);
    }

    // ====== discard piles (per seat) ======

    /** The i-th tile of a seat's discard pile; its small offset and turn come from the tile id. */
    public static Matrix4f discardTile(int seat, int i, int tile, int viewerSeat) {
        Vector3f p = new Vector3f(DISC_X, 0, DISC_Z);
        seatFrame(seat).transformPosition(p);
        // Offsets come only from the tile id, so a discard keeps the same pose every frame.
        float j1 = jitter(tile, 1) * 0.010f, j2 = jitter(tile, 2) * 0.010f;
        float yaw = seatYaw(viewerSeat) + jitter(tile, 3) * 0.16f;
        return flatUp(p.x + j1, TOP + i * TD, p.z + j2, yaw);
    }

    /** Discard pile position (base slot) for a seat, in table frame. */
    public static Matrix4f discardBase(int seat) {
        Vector3f p = new Vector3f(DISC_X, 0, DISC_Z);
        seatFrame(seat).transformPosition(p);
        return flatUp(p.x, TOP, p.z, seatYaw(seat));
    }

    public static float jitter(int tile, int k) {
        int h = (tile * 73856093) ^ (k * 19349663);
        h ^= h >>> 13;
        h *= 1540483477;
        h ^= h >>> 15;
        // The low 16 bits are spread evenly over -1..1.
        return (h & 0xFFFF) / 65535f * 2f - 1f; // -1..1, from the id alone — no randoms
    }

    // ====== melds ======

    /**
     * Poses for each of {@code owner}'s melds, laid flat from the left in up to three rows,
     * wrapping to the next row when one is full. Melds of the seat opposite the viewer are
     * turned around.
     */
    public static List<Matrix4f[]> meldPoses(List<Meld> melds, int owner, int viewer) {
        List<Matrix4f[]> out = new ArrayList<>();
        final float sp = 0.073853f;
        // the first row lies nearest the owner, later rows toward the table centre
        final float gap = 0.020f;
        final float[] rowZ = {0.585f, 0.475f, 0.365f};
        final float[] rowHalf = {0.42f, 0.40f, 0.30f};
        // The +4 and second modulo keep a negative owner-viewer difference in 0..3. A negative
        // viewer never flips.
        boolean flip = viewer >= 0 && ((owner - viewer) % 4 + 4) % 4 == 2;
        int row = 0; float x = -rowHalf[0];
        Matrix4f frame = seatFrame(owner);
        for (Meld m : melds) {
            if (m.owner != owner) {
                continue;
            }
            float w = m.size() * sp;
            // Wraps to the next row at most twice; on the third row melds keep extending past its
            // half-width.
            if (x + w > rowHalf[row] && row < 2) { row++; x = -rowHalf[row]; }
            Matrix4f[] ms = new Matrix4f[m.size()];
            for (int i = 0; i < m.size(); i++) {
                float cx = x + sp / 2 + i * sp;
                Matrix4f t = new Matrix4f(frame).translate(cx, 0.82239f, rowZ[row]);
                if (flip) {
                    t.rotateY((float) Math.PI);
                }
                t.rotateX(-(float) Math.PI / 2).scale(MELD_SCALE);
                ms[i] = t;
            }
            out.add(ms);
            x += w + gap;
        }
        return out;
    }

    // ====== animation ======

    /**
     * Tile transforms travel as decomposed affines: lerped translation, slerped rotation, linear
     * scale, parabolic height arc.
     */
    public static Matrix4f lerp(Matrix4f a, Matrix4f b, float t, float arc) {
        Vector3f pa = a.getTranslation(new Vector3f());
        Vector3f pb = b.getTranslation(new Vector3f());
        Vector3f sa = a.getScale(new Vector3f());
        Vector3f sb = b.getScale(new Vector3f());
        Quaternionf qa = a.getNormalizedRotation(new Quaternionf());
        Quaternionf qb = b.getNormalizedRotation(new Quaternionf());
        Vector3f p = pa.lerp(pb, t, new Vector3f());
        // 4t(1-t) is 0 at both ends and 1 at t = 0.5, so arc is the peak extra height.
        p.y += arc * 4f * t * (1f - t);
        Quaternionf q = qa.slerp(qb, t, new Quaternionf());
        // Only the x scale is interpolated and applied uniformly, so non-uniform scales are not
        // kept.
        float s = sa.x + (sb.x - sa.x) * t;
        return new Matrix4f().translate(p).rotate(q).scale(s);
    }

    public static float smooth(float t) {
        t = Math.max(0f, Math.min(1f, t));
        // Smoothstep: zero slope at both ends, and 0.5 maps to 0.5.
        return t * t * (3f - 2f * t);
    }

    /** Fast start, gentle settle. */
    public static float easeOut(float t) {
        t = Math.max(0f, Math.min(1f, t));
        return 1f - (1f - t) * (1f - t);
    }

    /** Gentle start, fast finish. */
    public static float easeIn(float t) {
        t = Math.max(0f, Math.min(1f, t));
        return t * t;
    }
}
