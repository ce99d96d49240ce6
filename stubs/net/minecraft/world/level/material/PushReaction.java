// Stand-in for the game's PushReaction (net.minecraft.world.level.material): how pistons treat a block or entity.
package net.minecraft.world.level.material;

public enum PushReaction {
	NORMAL, DESTROY, BLOCK, IGNORE, PUSH_ONLY
}
