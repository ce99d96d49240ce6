// Stand-in for the game's BlockHitResult (net.minecraft.world.phys): a ray hit on a block face, or a miss.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
	private final Direction direction;
	private final BlockPos blockPos;
	private final boolean miss;
	private final boolean inside;

	public BlockHitResult(Vec3 location, Direction side, BlockPos pos, boolean inside) {
		this(false, location, side, pos, inside);
	}

	private BlockHitResult(boolean miss, Vec3 location, Direction side, BlockPos pos, boolean inside) {
		super(location);
		this.miss = miss;
		this.direction = side;
		this.blockPos = pos;
		this.inside = inside;
	}

	public static BlockHitResult miss(Vec3 location, Direction side, BlockPos pos) {
		return new BlockHitResult(true, location, side, pos, false);
	}

	@Override
	public Type getType() {
		return miss ? Type.MISS : Type.BLOCK;
	}

	public BlockPos getBlockPos() {
		return blockPos;
	}

	public Direction getDirection() {
		return direction;
	}

	public boolean isInside() {
		return inside;
	}
}
