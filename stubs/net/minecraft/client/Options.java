// Stand-in for the game's Options (net.minecraft.client): the game language and the sneak key.
package net.minecraft.client;

import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

public class Options {
	public String languageCode = "en_us";
	public final KeyMapping keyShift = new KeyMapping("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT,
			KeyMapping.Category.register(Identifier.withDefaultNamespace("movement")));

	public void save() {
	}
}
