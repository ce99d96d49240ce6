// Stand-in for the game's OverlayTexture (net.minecraft.client.renderer.texture): the packed "no overlay" value.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
	public static final int NO_OVERLAY = 655360;

	private OverlayTexture() {
	}
}
