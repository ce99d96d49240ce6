// Stand-in for the game's Items (net.minecraft.world.item): the vanilla items the mod uses, registered under their ids.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class Items {
	public static final Item AIR = register("air");
	public static final Item EMERALD = register("emerald");
	public static final Item EMERALD_BLOCK = register("emerald_block");
	public static final Item DIAMOND = register("diamond");

	private static Item register(String name) {
		return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(name), new Item(new Item.Properties()));
	}
}
