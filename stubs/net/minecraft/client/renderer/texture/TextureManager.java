// Stand-in for the game's TextureManager (net.minecraft.client.renderer.texture): the registered textures by id.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
	/** Stand-in: the registered textures. */
	public final Map<Identifier, AbstractTexture> textures = new HashMap<>();

	public void register(Identifier id, AbstractTexture texture) {
		textures.put(id, texture);
	}
}
