// Stand-in for Fabric API's HudElementRegistry (net.fabricmc.fabric.api.client.rendering.v1.hud): the HUD layers in draw order.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
	/** Stand-in: the layers by id, in the order they are drawn (first = bottom). */
	public static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

	private HudElementRegistry() {
	}

	public static void addLast(Identifier id, HudElement element) {
		ELEMENTS.put(id, element);
	}
}
