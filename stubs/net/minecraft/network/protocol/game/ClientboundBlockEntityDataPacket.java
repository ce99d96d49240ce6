// Stand-in for the game's ClientboundBlockEntityDataPacket (net.minecraft.network.protocol.game): a block entity's update tag.
package net.minecraft.network.protocol.game;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
	private final BlockEntityType<?> type;
	private final CompoundTag tag;

	private ClientboundBlockEntityDataPacket(BlockEntityType<?> type, CompoundTag tag) {
		this.type = type;
		this.tag = tag;
	}

	public static ClientboundBlockEntityDataPacket create(BlockEntity be) {
		// With no level this stub falls back to an empty lookup; the game's create reads the block
		// entity's level and needs one.
		HolderLookup.Provider registries = be.getLevel() != null ? be.getLevel().registryAccess() : HolderLookup.Provider.EMPTY;
		return new ClientboundBlockEntityDataPacket(be.getType(), be.getUpdateTag(registries));
	}

	public BlockEntityType<?> getType() {
		return type;
	}

	public CompoundTag getTag() {
		return tag;
	}
}
