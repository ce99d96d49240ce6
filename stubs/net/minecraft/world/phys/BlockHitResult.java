// Stand-in for the game's BlockHitResult (net.minecraft.world.phys): a ray hit on a block face, or a miss.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
	private final BlockPos blockPos;
	private final boolean miss;

	public BlockHitResult(Vec3 location, Direction side, BlockPos pos, boolean inside) {
		this(false, location, pos);
	}

	private BlockHitResult(boolean miss, Vec3 location, BlockPos pos) {
		super(location);
		this.miss = miss;
		this.blockPos = pos;
	}

	public static BlockHitResult miss(Vec3 location, Direction side, BlockPos pos) {
		return new BlockHitResult(true, location, pos);
	}

	@Override
	public Type getType() {
		return miss ? Type.MISS : Type.BLOCK;
	}

	public BlockPos getBlockPos() {
		return blockPos;
	}
}
