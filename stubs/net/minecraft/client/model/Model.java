// Stand-in for the game's Model (net.minecraft.client.model): a tree of parts posed from a render state.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public abstract class Model<S> {
	protected final ModelPart root;

	protected Model(ModelPart root) {
		this.root = root;
	}

	public void setupAnim(S state) {
	}

	/** Puts every part back to the pose it was baked with. */
	public final void resetPose() {
		root.resetPoseAll();
	}
}
