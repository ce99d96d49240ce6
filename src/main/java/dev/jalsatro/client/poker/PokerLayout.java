package dev.jalsatro.client.poker;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;

import org.joml.Matrix4f;

/** Fixed positions of the table's felt, seats, card spots and dealer props,
 *  in the table frame. */
public final class PokerLayout {
    private PokerLayout() {}

    // felt
    public static final float TOP = 0.80F, RAIL_TOP = 0.86F, RAIL = 0.13F;
    /**
     * ARC_X + ARC_R equals XB (1.13 + 0.95 = 2.08), so the front corner arcs meet the side edges.
     * outline keeps this for any inset, since it shrinks xb and r by the same amount.
     */
    public static final float XB = 2.08F, ZB = -0.95F, ZF = 1.22F;
    public static final float ARC_R = 0.95F, ARC_X = 1.13F, ARC_Z = 0.27F;

    public static final float CARD_W = 0.118F, CARD_H = 0.166F, CARD_T = 0.0022F;
    public static final float CHIP_R = 0.036F, CHIP_T = 0.0078F;

    /** Seat positions by index, in the table frame. */
    public static final float[] SEAT_X = {2.50F,  1.50F, 0.50F, -0.50F, -1.50F, -2.50F};
    public static final float[] SEAT_Z = {0.50F,  1.50F, 1.50F,  1.50F,  1.50F,  0.50F};
    /** Cards lie on the felt in a shallow fan facing their player. */
    public static final float[] SPOT_X   = {1.62F, 1.20F, 0.40F, -0.40F, -1.20F, -1.62F};
    public static final float[] SPOT_Z   = {0.20F, 0.66F, 0.80F,  0.80F,  0.66F,  0.20F};
    public static final float[] SPOT_YAW = {  90F,   32F,   4F,    -4F,   -32F,   -90F};
    /** Each seat faces the felt. */
    public static final float[] SEAT_YAW = {-90F,  180F, 180F, 180F, 180F,  90F};

    // dealer, shoe, chip tray, pot and board positions
    public static final float DEALER_Z       = -1.30F;
    public static final float SHOE_X         =  0.78F, SHOE_Z = -0.70F;
    public static final float TRAY_Z         = -0.84F;
    public static final float POT_X          =  0.00F, POT_Z  =  0.22F;
    public static final float BOARD_Z        = -0.20F, DEALER_CARDS_Z = -0.44F;
    public static final float DEALER_CARD_SCALE = 1.30F;

    /** Transform from the table frame to the block frame for the given facing. */
    public static Matrix4f tableToBlock(Direction facing) {
        // The table frame is shifted by (1.5, -0.5), then rotated about the block centre. Facing
        // north gives angle 0, so the table origin lands at block (2.0, 0, 0).
        float a = (float) Math.toRadians(180.0F - facing.toYRot());
        return new Matrix4f().translate(0.5F, 0, 0.5F).rotateY(a).translate(1.5F, 0, -0.5F);
    }

    /** The rounded rectangle of the felt, or of anything inset from it. */
    public static List<float[]> outline(float inset, int arcSeg) {
        // Points run along the back edge from left to right, then down the right side and around
        // both front arcs. The closing edge back to the first point is left implicit.
        var pts = new ArrayList<float[]>();
        float xb = XB - inset, zb = ZB + inset, r = ARC_R - inset;
        pts.add(new float[] {-xb, zb});
        pts.add(new float[] {xb, zb});
        pts.add(new float[] {xb, ARC_Z});
        // Starts at 1 because angle 0 is the point (xb, ARC_Z), which is already added.
        for (int i = 1; i <= arcSeg; i++) {
            double a = Math.PI / 2 * i / arcSeg;
            pts.add(new float[] {ARC_X + (float) Math.cos(a) * r, ARC_Z + (float) Math.sin(a) * r});
        }
        pts.add(new float[] {-ARC_X, ARC_Z + r});
        for (int i = 1; i <= arcSeg; i++) {
            double a = Math.PI / 2 + Math.PI / 2 * i / arcSeg;
            pts.add(new float[] {-ARC_X + (float) Math.cos(a) * r, ARC_Z + (float) Math.sin(a) * r});
        }
        return pts;
    }

    /** Frame of a seat's card spot on the felt, turned by the spot's yaw. */
    public static Matrix4f spotFrame(int seat) {
        return new Matrix4f().translate(SPOT_X[seat], TOP, SPOT_Z[seat])
                .rotateY((float) Math.toRadians(SPOT_YAW[seat]));
    }

    /** Smoothstep of t clamped to 0..1. */
    public static float smooth(float t) {
        t = Math.max(0, Math.min(1, t));
        // For example, t = 0.25 gives 0.15625; the slope is zero at both ends.
        return t * t * (3 - 2 * t);
    }
}
