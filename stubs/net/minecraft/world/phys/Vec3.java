// Stand-in for the game's Vec3 (net.minecraft.world.phys): an immutable double vector.
package net.minecraft.world.phys;

import net.minecraft.core.Vec3i;

/**
 * This stub has no equals or hashCode, so vectors compare by identity; the game's Vec3 compares
 * the three components.
 */
public class Vec3 {
	public static final Vec3 ZERO = new Vec3(0, 0, 0);

	public final double x;
	public final double y;
	public final double z;

	public Vec3(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public static Vec3 atCenterOf(Vec3i v) {
		return new Vec3(v.getX() + 0.5, v.getY() + 0.5, v.getZ() + 0.5);
	}

	public static Vec3 atBottomCenterOf(Vec3i v) {
		return new Vec3(v.getX() + 0.5, v.getY(), v.getZ() + 0.5);
	}

	public Vec3 add(double dx, double dy, double dz) {
		return new Vec3(x + dx, y + dy, z + dz);
	}

	public Vec3 add(Vec3 v) {
		return add(v.x, v.y, v.z);
	}

	public Vec3 subtract(Vec3 v) {
		return add(-v.x, -v.y, -v.z);
	}

	public Vec3 scale(double f) {
		return new Vec3(x * f, y * f, z * f);
	}

	public Vec3 lerp(Vec3 to, double t) {
		return new Vec3(x + (to.x - x) * t, y + (to.y - y) * t, z + (to.z - z) * t);
	}

	public double lengthSqr() {
		return x * x + y * y + z * z;
	}

	public double length() {
		return Math.sqrt(lengthSqr());
	}

	public double distanceToSqr(Vec3 v) {
		return subtract(v).lengthSqr();
	}

	public double distanceTo(Vec3 v) {
		return Math.sqrt(distanceToSqr(v));
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
