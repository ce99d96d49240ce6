// Stand-in for the game's BlockPlaceContext (net.minecraft.world.item.context): where and how a block item is placed.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

public class BlockPlaceContext {
	private final Level level;
	private final @Nullable Player player;
	private final BlockPos pos;
	private final Direction horizontalDirection;

	/**
	 * The stack is not kept here; the game's context keeps it for getItemInHand.
	 */
	public BlockPlaceContext(Level level, @Nullable Player player, BlockPos pos, Direction horizontalDirection, ItemStack stack) {
		this.level = level;
		this.player = player;
		this.pos = pos;
		this.horizontalDirection = horizontalDirection;
	}

	public Level getLevel() {
		return level;
	}

	public @Nullable Player getPlayer() {
		return player;
	}

	public BlockPos getClickedPos() {
		return pos;
	}

	public Direction getHorizontalDirection() {
		return horizontalDirection;
	}
}
