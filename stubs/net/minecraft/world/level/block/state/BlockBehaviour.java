// Stand-in for the game's BlockBehaviour (net.minecraft.world.level.block.state): the overridable block hooks and Properties.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
	protected final Properties properties;

	protected BlockBehaviour(Properties properties) {
		this.properties = properties;
	}

	protected abstract MapCodec<? extends Block> codec();

	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return Shapes.block();
	}

	protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return properties.hasCollision ? getShape(state, level, pos, context) : Shapes.empty();
	}

	/**
	 * Always false in this stub; the game's default depends on the path type, the collision shape
	 * and the fluid.
	 */
	protected boolean isPathfindable(BlockState state, PathComputationType pathComputationType) {
		return false;
	}

	/**
	 * Only the replaceable flag counts here; the game also refuses when the item in hand is this
	 * block's own item.
	 */
	protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
		return properties.replaceable;
	}

	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		return InteractionResult.PASS;
	}

	protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
			InteractionHand hand, BlockHitResult hit) {
		return InteractionResult.TRY_WITH_EMPTY_HAND;
	}

	protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
			Direction dir, BlockPos neighbourPos, BlockState neighbourState, RandomSource random) {
		return state;
	}

	/** Stand-in: false when the properties said noLootTable() (the launcher reads no loot table file then). */
	public boolean hasLootTable() {
		return properties.lootTable;
	}

	public static class Properties {
		boolean replaceable;
		boolean hasCollision = true;
		boolean lootTable = true;

		public static Properties of() {
			return new Properties();
		}

		/**
		 * This and the next six setters change nothing in this stub; in the game each records its
		 * setting on the properties.
		 */
		public Properties setId(ResourceKey<Block> id) {
			return this;
		}

		public Properties mapColor(MapColor color) {
			return this;
		}

		public Properties strength(float strength) {
			return this;
		}

		public Properties sound(SoundType sound) {
			return this;
		}

		public Properties noOcclusion() {
			return this;
		}

		public Properties ignitedByLava() {
			return this;
		}

		public Properties pushReaction(PushReaction reaction) {
			return this;
		}

		public Properties noLootTable() {
			lootTable = false;
			return this;
		}

		public Properties noCollision() {
			hasCollision = false;
			return this;
		}

		public Properties replaceable() {
			replaceable = true;
			return this;
		}
	}
}
