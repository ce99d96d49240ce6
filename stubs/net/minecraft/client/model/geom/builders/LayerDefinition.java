// Stand-in for the game's LayerDefinition (net.minecraft.client.model.geom.builders): a mesh with its texture size, baked to parts.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

public class LayerDefinition {
	private final MeshDefinition mesh;
	private final int texWidth, texHeight;

	private LayerDefinition(MeshDefinition mesh, int texWidth, int texHeight) {
		this.mesh = mesh;
		this.texWidth = texWidth;
		this.texHeight = texHeight;
	}

	public static LayerDefinition create(MeshDefinition mesh, int texWidth, int texHeight) {
		return new LayerDefinition(mesh, texWidth, texHeight);
	}

	public LayerDefinition apply(MeshTransformer transformer) {
		return new LayerDefinition(transformer.apply(mesh), texWidth, texHeight);
	}

	/**
	 * The texture size is never used here; the game's bakeRoot passes texWidth and texHeight on to
	 * bake the cubes.
	 */
	public ModelPart bakeRoot() {
		return mesh.bake();
	}
}
