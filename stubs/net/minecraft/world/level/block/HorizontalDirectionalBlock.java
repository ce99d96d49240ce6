// Stand-in for the game's HorizontalDirectionalBlock (net.minecraft.world.level.block): a block with a horizontal facing.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public abstract class HorizontalDirectionalBlock extends Block {
	/**
	 * The game reuses BlockStateProperties.HORIZONTAL_FACING here; this stub makes its own
	 * property.
	 */
	public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class,
			Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);

	protected HorizontalDirectionalBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	protected abstract MapCodec<? extends HorizontalDirectionalBlock> codec();
}
