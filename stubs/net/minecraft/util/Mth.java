// Stand-in for the game's Mth (net.minecraft.util): the maths helpers the mod uses.
package net.minecraft.util;

public class Mth {
	public static final float PI = (float) Math.PI;
	public static final float DEG_TO_RAD = PI / 180.0F;

	/**
	 * Exact Math.sin and Math.cos here; the game's Mth reads a lookup table, so values can differ
	 * slightly.
	 */
	public static float sin(float a) {
		return (float) Math.sin(a);
	}

	public static float cos(float a) {
		return (float) Math.cos(a);
	}

	public static float lerp(float delta, float start, float end) {
		return start + delta * (end - start);
	}

	/** Into [-180, 180). */
	public static float wrapDegrees(float degrees) {
		float d = degrees % 360.0F;
		if (d >= 180.0F) d -= 360.0F;
		if (d < -180.0F) d += 360.0F;
		return d;
	}

	public static float clamp(float v, float min, float max) {
		return v < min ? min : Math.min(v, max);
	}
}
