// Stand-in for the game's VillagerModel (net.minecraft.client.model.npc): the villager's part tree.
package net.minecraft.client.model.npc;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;

public class VillagerModel extends EntityModel<VillagerRenderState> {
	public VillagerModel(ModelPart root) {
		super(root);
	}

	/** head (hat with its rim, nose), body (jacket), arms, legs. */
	public static MeshDefinition createBodyModel() {
		return mesh(true);
	}

	/** The same without the hat. */
	public static MeshDefinition createNoHatModel() {
		return mesh(false);
	}

	private static MeshDefinition mesh(boolean hat) {
		MeshDefinition mesh = new MeshDefinition();
		MeshDefinition head = mesh.addOrReplaceChild("head");
		if (hat) head.addOrReplaceChild("hat").addOrReplaceChild("hat_rim");
		head.addOrReplaceChild("nose");
		mesh.addOrReplaceChild("body").addOrReplaceChild("jacket");
		mesh.addOrReplaceChild("arms");
		mesh.addOrReplaceChild("right_leg");
		mesh.addOrReplaceChild("left_leg");
		return mesh;
	}
}
