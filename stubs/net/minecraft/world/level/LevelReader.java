// Stand-in for the game's LevelReader (net.minecraft.world.level): a BlockGetter handed to updateShape.
package net.minecraft.world.level;

public interface LevelReader extends BlockGetter {
}
