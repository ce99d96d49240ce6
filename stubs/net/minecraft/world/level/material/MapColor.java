// Stand-in for the game's MapColor (net.minecraft.world.level.material): map colour tokens.
package net.minecraft.world.level.material;

public final class MapColor {
	public static final MapColor WOOD = new MapColor();
	public static final MapColor COLOR_GREEN = new MapColor();

	private MapColor() {
	}
}
