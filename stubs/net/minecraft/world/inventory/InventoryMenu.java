// Stand-in for the game's InventoryMenu (net.minecraft.world.inventory): only the 2x2 crafting grid.
package net.minecraft.world.inventory;

import java.util.Arrays;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu {
	private final ItemStack[] craft = new ItemStack[4];
	/**
	 * A bare four-slot array; setItem here notifies no menu, unlike the game's crafting grid.
	 */
	private final Container craftSlots = new Container() {
		@Override
		public int getContainerSize() {
			return craft.length;
		}

		@Override
		public ItemStack getItem(int slot) {
			return craft[slot];
		}

		@Override
		public void setItem(int slot, ItemStack stack) {
			craft[slot] = stack;
		}
	};

	public InventoryMenu() {
		Arrays.fill(craft, ItemStack.EMPTY);
	}

	public Container getCraftSlots() {
		return craftSlots;
	}
}
