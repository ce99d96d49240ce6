// Stand-in for the game's PathComputationType (net.minecraft.world.level.pathfinder): kinds of path search.
package net.minecraft.world.level.pathfinder;

public enum PathComputationType {
	LAND, WATER, AIR
}
