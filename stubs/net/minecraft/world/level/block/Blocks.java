// Stand-in for the game's Blocks (net.minecraft.world.level.block): the vanilla blocks the mod and the launcher use.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class Blocks {
	/** What an empty cell holds: replaceable, no collision, no drops. */
	public static final Block AIR = Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace("air"),
			new Block(BlockBehaviour.Properties.of().replaceable().noCollision().noLootTable()));
}
