// Stand-in for the game's BlockEntity (net.minecraft.world.level.block.entity): position, level, save/load, update tag.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import org.jspecify.annotations.Nullable;

public abstract class BlockEntity {
	private final BlockEntityType<?> type;
	protected @Nullable Level level;
	protected final BlockPos worldPosition;
	private BlockState blockState;
	private boolean remove;

	public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		this.type = type;
		this.worldPosition = pos.immutable();
		this.blockState = state;
	}

	public BlockEntityType<?> getType() {
		return type;
	}

	public @Nullable Level getLevel() {
		return level;
	}

	public void setLevel(Level level) {
		this.level = level;
	}

	public BlockPos getBlockPos() {
		return worldPosition;
	}

	public BlockState getBlockState() {
		return blockState;
	}

	/** The level keeps this in step when the state at the position changes within the same block. */
	public void setBlockState(BlockState state) {
		blockState = state;
	}

	public boolean isRemoved() {
		return remove;
	}

	public void setRemoved() {
		remove = true;
	}

	public void setChanged() {
	}

	protected void saveAdditional(ValueOutput out) {
	}

	protected void loadAdditional(ValueInput in) {
	}

	/** Stand-in for the game's load of a saved or received tag: runs loadAdditional. */
	public void loadWithComponents(ValueInput in) {
		loadAdditional(in);
	}

	public CompoundTag saveCustomOnly(HolderLookup.Provider registries) {
		CompoundTag tag = new CompoundTag();
		saveAdditional(tag.output());
		return tag;
	}

	/** id, x, y, z, then saveAdditional: what goes to disk. */
	public void saveWithFullMetadata(ValueOutput output) {
		output.putString("id", String.valueOf(BlockEntityType.getKey(type)));
		output.putInt("x", worldPosition.getX());
		output.putInt("y", worldPosition.getY());
		output.putInt("z", worldPosition.getZ());
		saveAdditional(output);
	}

	public void preRemoveSideEffects(BlockPos pos, BlockState state) {
	}

	public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
		return null;
	}

	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		return saveCustomOnly(registries);
	}
}
