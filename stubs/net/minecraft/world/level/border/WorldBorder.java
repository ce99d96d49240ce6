// Stand-in for the game's WorldBorder (net.minecraft.world.level.border): a square border around 0,0.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
	/** Half the side length, in blocks (the game's default border is 59,999,968 wide). */
	public double radius = 29_999_984;

	public boolean isWithinBounds(BlockPos pos) {
		return pos.getX() + 1 > -radius && pos.getX() < radius && pos.getZ() + 1 > -radius && pos.getZ() < radius;
	}
}
