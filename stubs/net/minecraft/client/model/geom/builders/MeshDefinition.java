// Stand-in for the game's MeshDefinition (net.minecraft.client.model.geom.builders): a tree of named parts (no cubes).
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

public class MeshDefinition {
	private final Map<String, MeshDefinition> children = new LinkedHashMap<>();

	public MeshDefinition addOrReplaceChild(String name) {
		MeshDefinition child = new MeshDefinition();
		children.put(name, child);
		return child;
	}

	/**
	 * Parts are baked with no cubes and no starting pose, unlike the game's bake.
	 */
	public ModelPart bake() {
		Map<String, ModelPart> parts = new LinkedHashMap<>();
		children.forEach((name, child) -> parts.put(name, child.bake()));
		return new ModelPart(parts);
	}
}
