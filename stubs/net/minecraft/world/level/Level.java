// Stand-in for the game's Level (net.minecraft.world.level): an in-memory world with the game's setBlock rules and ticking.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import host.Out;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import org.jspecify.annotations.Nullable;

public abstract class Level implements LevelReader, ScheduledTickAccess {
	private final boolean clientSide;
	private final Map<BlockPos, BlockState> blocks = new HashMap<>();
	private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
	private final List<Entity> entities = new ArrayList<>();
	private final WorldBorder worldBorder = new WorldBorder();
	private final RandomSource random;
	private long gameTime;

	/** Stand-in: every position whose state changed (the launcher drains it to update the client). */
	public final Set<BlockPos> changedBlocks = new LinkedHashSet<>();
	/** Stand-in: every position sendBlockUpdated was called for (the launcher sends those block entities' updates). */
	public final Set<BlockPos> updatedEntities = new LinkedHashSet<>();
	/** Stand-in: the drops of a block destroyed with drops (destroyBlock, or a neighbour update that turns it to air
	 * on the server); the launcher sets it to read the block's loot table. */
	public BiConsumer<BlockPos, BlockState> dropResources = (pos, state) -> {
	};

	protected Level(boolean clientSide) {
		this.clientSide = clientSide;
		String seed = System.getProperty("host.seed");
		random = seed != null ? RandomSource.create(Long.parseLong(seed)) : RandomSource.create();
	}

	public boolean isClientSide() {
		return clientSide;
	}

	@Override
	public BlockState getBlockState(BlockPos pos) {
		BlockState s = blocks.get(pos);
		return s != null ? s : Blocks.AIR.defaultBlockState();
	}

	@Override
	public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
		return blockEntities.get(pos);
	}

	public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
		return setBlock(pos, state, Block.UPDATE_ALL);
	}

	/**
	 * Replaces the state. A changed block removes the old block entity (after its preRemoveSideEffects) and creates
	 * the new block's; then each neighbour's updateShape runs (unless flags hold UPDATE_KNOWN_SHAPE) and a changed
	 * result is set the same way (on the server, a neighbour turned to air is destroyed, with drops unless flags hold
	 * UPDATE_SUPPRESS_DROPS).
	 */
	public boolean setBlock(BlockPos pos, BlockState state, int flags) {
		pos = pos.immutable();
		BlockState old = getBlockState(pos);
		if (old == state) return false;
		if (state.is(Blocks.AIR)) blocks.remove(pos);
		else blocks.put(pos, state);
		changedBlocks.add(pos);
		BlockEntity be = blockEntities.get(pos);
		if (old.getBlock() != state.getBlock()) {
			if (be != null) {
				be.preRemoveSideEffects(pos, old);
				if (blockEntities.get(pos) == be) blockEntities.remove(pos);
				be.setRemoved();
			}
			if (state.getBlock() instanceof EntityBlock eb && getBlockState(pos) == state) {
				BlockEntity created = eb.newBlockEntity(pos, state);
				if (created != null) setBlockEntity(created);
			}
		} else if (be != null) {
			be.setBlockState(state);
		}
		if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0) {
			for (Direction d : Direction.values()) {
				BlockPos n = pos.relative(d);
				BlockState ns = getBlockState(n);
				BlockState updated = ns.updateShape(this, this, n, d.getOpposite(), pos, getBlockState(pos), random);
				if (updated == ns) continue;
				if (updated.is(Blocks.AIR) && !clientSide) destroyBlock(n, (flags & Block.UPDATE_SUPPRESS_DROPS) == 0);
				else if (!updated.is(Blocks.AIR)) setBlock(n, updated, flags);
			}
		}
		return true;
	}

	/** Turns the block to air, first handing its drops to dropResources when asked. */
	public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
		BlockState state = getBlockState(pos);
		if (state.is(Blocks.AIR)) return false;
		if (dropBlock && !clientSide) dropResources.accept(pos, state);
		return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
	}

	/** Stand-in: puts a block entity (a new or a loaded one) at its position in this level. */
	public void setBlockEntity(BlockEntity be) {
		be.setLevel(this);
		BlockEntity old = blockEntities.put(be.getBlockPos(), be);
		if (old != null && old != be) old.setRemoved();
	}

	/** Stand-in: every block entity, in creation order. */
	public Collection<BlockEntity> blockEntities() {
		return blockEntities.values();
	}

	/** Stand-in: the live list of entities. */
	public List<Entity> entities() {
		return entities;
	}

	public boolean addFreshEntity(Entity entity) {
		if (entity.isRemoved() || entities.contains(entity)) return false;
		entities.add(entity);
		return true;
	}

	/** Entities of that class whose box meets the given box. */
	public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
		List<T> found = new ArrayList<>();
		for (Entity e : entities) {
			if (!e.isRemoved() && type.isInstance(e) && e.getBoundingBox().intersects(box)) found.add(type.cast(e));
		}
		return found;
	}

	/**
	 * Stand-in: one game tick. The game time advances, each block entity whose block gives a ticker runs it, then each
	 * entity ticks; discarded entities leave the level.
	 */
	@SuppressWarnings("unchecked")
	public void tick() {
		gameTime++;
		for (BlockEntity be : List.copyOf(blockEntities.values())) {
			if (be.isRemoved()) continue;
			BlockState state = getBlockState(be.getBlockPos());
			if (!(state.getBlock() instanceof EntityBlock eb)) continue;
			BlockEntityTicker<BlockEntity> ticker = eb.getTicker(this, state, (BlockEntityType<BlockEntity>) be.getType());
			if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
		}
		for (Entity e : List.copyOf(entities)) {
			if (!e.isRemoved()) e.tick();
		}
		entities.removeIf(Entity::isRemoved);
	}

	public long getGameTime() {
		return gameTime;
	}

	public RandomSource getRandom() {
		return random;
	}

	public WorldBorder getWorldBorder() {
		return worldBorder;
	}

	public HolderLookup.Provider registryAccess() {
		return HolderLookup.Provider.EMPTY;
	}

	public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
		updatedEntities.add(pos.immutable());
	}

	public void playSound(@Nullable Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
		if (!clientSide) Out.line("sound", sound.location().toString());
	}

	public void playSound(@Nullable Entity except, double x, double y, double z, SoundEvent sound, SoundSource source,
			float volume, float pitch) {
		if (!clientSide) Out.line("sound", sound.location().toString());
	}
}
