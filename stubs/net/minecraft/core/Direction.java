// Stand-in for the game's Direction (net.minecraft.core): the six directions with steps, yaw and rotation.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public enum Direction {
	DOWN(0, -1, 0, -1, Axis.Y),
	UP(0, 1, 0, -1, Axis.Y),
	NORTH(0, 0, -1, 2, Axis.Z),
	SOUTH(0, 0, 1, 0, Axis.Z),
	WEST(-1, 0, 0, 1, Axis.X),
	EAST(1, 0, 0, 3, Axis.X);

	private final int stepX;
	private final int stepY;
	private final int stepZ;
	/** S 0, W 1, N 2, E 3. */
	private final int data2d;
	private final Axis axis;

	Direction(int stepX, int stepY, int stepZ, int data2d, Axis axis) {
		this.stepX = stepX;
		this.stepY = stepY;
		this.stepZ = stepZ;
		this.data2d = data2d;
		this.axis = axis;
	}

	public int getStepX() {
		return stepX;
	}

	public int getStepY() {
		return stepY;
	}

	public int getStepZ() {
		return stepZ;
	}

	public Axis getAxis() {
		return axis;
	}

	public float toYRot() {
		return (data2d & 3) * 90;
	}

	/**
	 * Negative values wrap with floorMod here, so -1 gives EAST; the game takes the absolute
	 * remainder instead, which gives WEST for -1.
	 */
	public static Direction from2DDataValue(int value) {
		return switch (Math.floorMod(value, 4)) {
			case 0 -> SOUTH;
			case 1 -> WEST;
			case 2 -> NORTH;
			default -> EAST;
		};
	}

	public static Direction fromYRot(double yRot) {
		return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5) & 3);
	}

	public Direction getOpposite() {
		return switch (this) {
			case DOWN -> UP;
			case UP -> DOWN;
			case NORTH -> SOUTH;
			case SOUTH -> NORTH;
			case WEST -> EAST;
			case EAST -> WEST;
		};
	}

	/** Around the Y axis: N → E → S → W → N. */
	public Direction getClockWise() {
		return switch (this) {
			case NORTH -> EAST;
			case EAST -> SOUTH;
			case SOUTH -> WEST;
			case WEST -> NORTH;
			default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
		};
	}

	public String getName() {
		return name().toLowerCase(Locale.ROOT);
	}

	@Override
	public String toString() {
		return getName();
	}

	public enum Axis {
		X, Y, Z;

		public boolean isHorizontal() {
			return this != Y;
		}
	}

	public enum Plane implements Iterable<Direction> {
		HORIZONTAL(List.of(NORTH, EAST, SOUTH, WEST));

		private final List<Direction> faces;

		Plane(List<Direction> faces) {
			this.faces = faces;
		}

		@Override
		public Iterator<Direction> iterator() {
			return faces.iterator();
		}
	}
}
