// Stand-in for the game's Inventory (net.minecraft.world.entity.player): 36 slots with stack merging.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.function.Predicate;

import host.Out;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
	private final Player player;
	private final ItemStack[] items = new ItemStack[36];

	public Inventory(Player player) {
		this.player = player;
		Arrays.fill(items, ItemStack.EMPTY);
	}

	@Override
	public int getContainerSize() {
		return items.length;
	}

	@Override
	public ItemStack getItem(int slot) {
		return items[slot];
	}

	@Override
	public void setItem(int slot, ItemStack stack) {
		items[slot] = stack;
	}

	/** The main hand holds the first hotbar slot. */
	public ItemStack getSelectedItem() {
		return items[0];
	}

	public int countItem(Item item) {
		int n = 0;
		for (ItemStack s : items) if (s.is(item)) n += s.getCount();
		return n;
	}

	/** Removes up to max matching items (all when max < 0; none, only counting, when max == 0); returns how many. */
	public int clearOrCountMatchingItems(Predicate<ItemStack> predicate, int max, Container craftSlots) {
		int n = clear(this, predicate, max, 0);
		return n + clear(craftSlots, predicate, max, n);
	}

	private static int clear(Container c, Predicate<ItemStack> predicate, int max, int done) {
		int n = 0;
		for (int i = 0; i < c.getContainerSize(); i++) {
			ItemStack s = c.getItem(i);
			if (s.isEmpty() || !predicate.test(s)) continue;
			if (max == 0) {
				n += s.getCount();
				continue;
			}
			int k = max < 0 ? s.getCount() : Math.min(max - done - n, s.getCount());
			if (k <= 0) break;
			s.shrink(k);
			if (s.isEmpty()) c.setItem(i, ItemStack.EMPTY);
			n += k;
		}
		return n;
	}

	/** Into stacks of the same item first, then into free slots; what does not fit drops at the player. */
	public void placeItemBackInInventory(ItemStack stack) {
		for (int i = 0; i < items.length && !stack.isEmpty(); i++) {
			ItemStack s = items[i];
			if (!s.isEmpty() && s.getItem() == stack.getItem() && s.getCount() < s.getMaxStackSize()) {
				int k = Math.min(s.getMaxStackSize() - s.getCount(), stack.getCount());
				s.grow(k);
				stack.shrink(k);
			}
		}
		for (int i = 0; i < items.length && !stack.isEmpty(); i++) {
			if (items[i].isEmpty()) {
				int k = Math.min(stack.getMaxStackSize(), stack.getCount());
				items[i] = new ItemStack(stack.getItem(), k);
				stack.shrink(k);
			}
		}
		if (!stack.isEmpty() && !player.level().isClientSide()) {
			Out.line("drop", stack.getItem().getId() + " x" + stack.getCount());
			stack.setCount(0);
		}
	}
}
