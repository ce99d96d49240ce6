// Stand-in for the game's BuiltInRegistries (net.minecraft.core.registries): the static registries the mod fills.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
	public static final Registry<Block> BLOCK = new MappedRegistry<>();
	public static final Registry<Item> ITEM = new MappedRegistry<>();
	public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new MappedRegistry<>();
	public static final Registry<EntityType<?>> ENTITY_TYPE = new MappedRegistry<>();
	public static final Registry<SoundEvent> SOUND_EVENT = new MappedRegistry<>();

	static {
		// the vanilla entries load with the registries, as in the game (reading the fields loads their classes)
		loaded(Blocks.AIR, Items.AIR);
	}

	private static void loaded(Object... vanilla) {
	}

	private BuiltInRegistries() {
	}
}
