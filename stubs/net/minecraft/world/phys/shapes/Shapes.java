// Stand-in for the game's Shapes (net.minecraft.world.phys.shapes): building, joining and turning shapes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class Shapes {
	private static final VoxelShape EMPTY = new VoxelShape(List.of());
	private static final VoxelShape BLOCK = box(0, 0, 0, 1, 1, 1);

	private Shapes() {
	}

	public static VoxelShape empty() {
		return EMPTY;
	}

	public static VoxelShape block() {
		return BLOCK;
	}

	/**
	 * In this stub AABB silently swaps a reversed min and max; the game's box throws instead.
	 */
	public static VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) {
		return new VoxelShape(List.of(new AABB(x0, y0, z0, x1, y1, z1)));
	}

	/**
	 * This stub only lists the boxes together and keeps overlaps; the game merges them into one
	 * shape.
	 */
	public static VoxelShape or(VoxelShape first, VoxelShape... others) {
		List<AABB> all = new ArrayList<>(first.toAabbs());
		for (VoxelShape s : others) all.addAll(s.toAabbs());
		return new VoxelShape(all);
	}

	/** The shape as given faces north; each clockwise step turns it 90° about the block's vertical axis. */
	public static Map<Direction, VoxelShape> rotateHorizontal(VoxelShape north) {
		Map<Direction, VoxelShape> map = new EnumMap<>(Direction.class);
		VoxelShape s = north;
		for (Direction d : List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST)) {
			map.put(d, s);
			List<AABB> turned = new ArrayList<>();
			for (AABB b : s.toAabbs()) turned.add(new AABB(1 - b.minZ, b.minY, b.minX, 1 - b.maxZ, b.maxY, b.maxX));
			s = new VoxelShape(turned);
		}
		return map;
	}
}
