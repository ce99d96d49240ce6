// Stand-in for the game's AbstractTexture (net.minecraft.client.renderer.texture): a texture (no GPU here).
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
	@Override
	public void close() {
	}
}
