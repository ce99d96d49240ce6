/*
 * Maps board points to drawing coordinates on a 2.0 by 1.0 board and maps clicked coordinates back
 * to points. The left half holds points 7 to 18 and the right half holds 1 to 6 and 19 to 24, with
 * the bar and the borne-off tray between and beyond them. columnX and pick are inverses of each
 * other. localToBoard turns a local hit position into board space before pick is called.
 */
package dev.jalsatro.tavla;

public final class BoardLayout {

	public static final double WIDTH = 2.0;

	public static final double FRAME = 0.06;
	public static final double BAR_W = 0.10;
	public static final double TRAY_W = 0.14;

	// width of one point column
	public static final double PW = 0.14166666666666664;

	public static final double LEFT_X0 = FRAME, LEFT_X1 = 0.9099999999999999;
	public static final double BAR_X0 = LEFT_X1, BAR_X1 = 1.01;
	public static final double RIGHT_X0 = BAR_X1, RIGHT_X1 = 1.8599999999999999;
	public static final double TRAY_X0 = RIGHT_X1, TRAY_X1 = 1.99;

	public static final double Z0 = 0.06;
	public static final double Z1 = 0.94;
	public static final double MID = 0.50;
	public static final double TRI_LEN = 0.38;

	public static final double STACK_LEN = 0.43;

	public static final int ROW = 5;
	public static final double CHECKER_R = 0.041;
	public static final double CHECKER_H = 0.018;
	public static final double OFF_SLAB = 0.022;

	/**
	 * Pick results reuse Board's relative BAR and OFF numbers, with -1 for no hit.
	 */
	public static final int PICK_NONE = -1, PICK_OFF = 0, PICK_BAR = 25;

	public static final double GAP = 0.004;

	private BoardLayout() {
	}

	/**
	 * For example, abs 6 starts at RIGHT_X0 and abs 1 lies five columns further right; abs 12 and
	 * abs 13 share the leftmost column at FRAME.
	 */
	public static double columnX(int abs) {
		if (abs <= 6) return RIGHT_X0 + (6 - abs) * PW;
		if (abs <= 12) return FRAME + (12 - abs) * PW;
		if (abs <= 18) return FRAME + (abs - 13) * PW;
		return RIGHT_X0 + (abs - 19) * PW;
	}

	public static boolean isBottom(int abs) {
		return abs <= 12;
	}

	public static double[] checkerCenter(int abs, int index, int count) {
		double x = columnX(abs) + PW / 2.0;
		// Five checkers fit per column; index % ROW makes the sixth checker reuse the first slot's
		// position.
		double off = 0.045 + (index % ROW) * 0.08600000000000001;
		// Bottom points stack upward from Z1 and top points stack downward from Z0.
		double z = isBottom(abs) ? Z1 - off : Z0 + off;
		return new double[]{x, z};
	}

	public static double[] barCenter(int player, int index, int count) {
		// This is the bar's centre, (BAR_X0 + BAR_X1) / 2.
		double x = 0.96;
		// Spacing shrinks as the bar fills; 6 checkers give 0.348 / 5 = 0.0696 rather than 0.082.
		double s = Math.min(0.082, 0.348 / Math.max(1, count - 1));
		double start = 0.051000000000000004;
		// White stacks away from MID toward larger z, black toward smaller z.
		double z = player == 0 ? MID + start + index * s : MID - start - index * s;
		return new double[]{x, z};
	}

	public static int pick(double x, double z) {
		// A small margin around the board still counts as a hit, and x past the tray or within the
		// frame is clamped into a column.
		if (x < -0.05 || x > WIDTH + 0.05 || z < -0.05 || z > 1.05) return PICK_NONE;
		if (x >= TRAY_X0) return PICK_OFF;
		if (x >= BAR_X0 && x < BAR_X1) return PICK_BAR;
		boolean bottom = z >= MID;
		if (x < BAR_X0) {
			int col = clamp((int) Math.floor((x - LEFT_X0) / PW), 0, 5);
			// These are the inverse of columnX; for example, col 0 at the bottom left is 12 and at
			// the top left is 13.
			return bottom ? 12 - col : 13 + col;
		}
		int col = clamp((int) Math.floor((x - RIGHT_X0) / PW), 0, 5);
		return bottom ? 6 - col : 19 + col;
	}

	private static int clamp(int v, int lo, int hi) {
		return Math.max(lo, Math.min(hi, v));
	}

	public static double[] localToBoard(double lx, double lz, float yRotDeg) {
		// The rotation is about (0.5, 0.5). A yaw of 180 gives theta 0 and leaves points
		// unchanged, while a yaw of 0 mirrors them through the centre.
		double theta = Math.toRadians(-(180.0 - yRotDeg));
		double cx = lx - 0.5, cz = lz - 0.5;
		// Rounding cos and sin to -1, 0 or 1 snaps the rotation to quarter turns.
		double c = Math.round(Math.cos(theta));
		double s = Math.round(Math.sin(theta));
		double bx = cx * c + cz * s;
		double bz = -cx * s + cz * c;
		return new double[]{bx + 0.5, bz + 0.5};
	}
}
