// Stand-in for the game's CreativeModeTab (net.minecraft.world.item): a tab; only its Output is used.
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
	@FunctionalInterface
	public interface Output {
		void accept(ItemLike item);
	}
}
