// Stand-in for the game's DynamicTexture (net.minecraft.client.renderer.texture): a texture made from an image in memory.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
	/** Nothing is uploaded: the stand-in draws nothing. */
	public DynamicTexture(Supplier<String> label, NativeImage pixels) {
	}
}
