// Stand-in for the game's MeshTransformer (net.minecraft.client.model.geom.builders): a change applied to a mesh.
package net.minecraft.client.model.geom.builders;

@FunctionalInterface
public interface MeshTransformer {
	MeshDefinition apply(MeshDefinition mesh);

	/** The stand-in mesh has no cubes, so scaling leaves its part tree as it is. */
	static MeshTransformer scaling(float scale) {
		return mesh -> mesh;
	}
}
