// Stand-in for the game's Item (net.minecraft.world.item): an item kind, known by its registry id.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import org.jspecify.annotations.Nullable;

public class Item implements ItemLike {
	public static final Map<Block, Item> BY_BLOCK = new HashMap<>();

	public Item(Item.Properties properties) {
	}

	public static Item byBlock(Block block) {
		return BY_BLOCK.getOrDefault(block, Items.AIR);
	}

	@Override
	public Item asItem() {
		return this;
	}

	public int getDefaultMaxStackSize() {
		// Always 64 here; the game reads each item's own max stack size.
		return 64;
	}

	/** Stand-in: the id it was registered under. */
	public @Nullable Identifier getId() {
		return BuiltInRegistries.ITEM.getKey(this);
	}

	@Override
	public String toString() {
		return String.valueOf(getId());
	}

	public static class Properties {
		/**
		 * The id is ignored here; the game requires one.
		 */
		public Properties setId(ResourceKey<Item> id) {
			return this;
		}

		public Properties useBlockDescriptionPrefix() {
			return this;
		}
	}
}
