// Stand-in for the game's BlockEntityRenderState (net.minecraft.client.renderer.blockentity.state): per-frame data of a block entity.
package net.minecraft.client.renderer.blockentity.state;

public class BlockEntityRenderState {
	/** Packed block and sky light 15/15. */
	public static final int FULL_BRIGHT = 15728880;

	public int lightCoords;
}
