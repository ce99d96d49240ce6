// Stand-in for Fabric API's KeyMappingHelper (net.fabricmc.fabric.api.client.keymapping.v1): adds a key mapping.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
	private KeyMappingHelper() {
	}

	/** Every KeyMapping is routed from its creation on, so this only hands it back. */
	public static KeyMapping registerKeyMapping(KeyMapping mapping) {
		return mapping;
	}
}
