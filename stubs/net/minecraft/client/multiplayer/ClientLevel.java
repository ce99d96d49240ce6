// Stand-in for the game's ClientLevel (net.minecraft.client.multiplayer): the client's copy of the world.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class ClientLevel extends Level {
	public ClientLevel() {
		super(true);
	}

	/** Walks the ray in 1/32 steps; the first block that is not air counts as a full cube and is hit. */
	public BlockHitResult clip(ClipContext context) {
		Vec3 from = context.getFrom();
		Vec3 to = context.getTo();
		Vec3 step = to.subtract(from);
		int n = Math.max(1, (int) Math.ceil(step.length() * 32));
		BlockPos last = null;
		for (int i = 0; i <= n; i++) {
			Vec3 p = from.lerp(to, i / (double) n);
			BlockPos pos = BlockPos.containing(p.x, p.y, p.z);
			if (pos.equals(last)) continue;
			if (!getBlockState(pos).isAir()) return new BlockHitResult(p, face(last, pos), pos, last == null);
			last = pos;
		}
		return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to.x, to.y, to.z));
	}

	/** The face of {@code pos} the ray came in through from {@code prev}. */
	private static Direction face(BlockPos prev, BlockPos pos) {
		if (prev == null) return Direction.UP;
		if (pos.getX() != prev.getX()) return pos.getX() > prev.getX() ? Direction.WEST : Direction.EAST;
		if (pos.getY() != prev.getY()) return pos.getY() > prev.getY() ? Direction.DOWN : Direction.UP;
		return pos.getZ() > prev.getZ() ? Direction.NORTH : Direction.SOUTH;
	}
}
