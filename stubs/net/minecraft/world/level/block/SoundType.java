// Stand-in for the game's SoundType (net.minecraft.world.level.block): block sound set tokens.
package net.minecraft.world.level.block;

public class SoundType {
	public static final SoundType WOOD = new SoundType();
}
