// Stand-in for the game's ModelPart (net.minecraft.client.model.geom): a named part with rotations and child parts.
package net.minecraft.client.model.geom;

import java.util.Map;
import java.util.NoSuchElementException;

public final class ModelPart {
	public float xRot, yRot, zRot;
	private final Map<String, ModelPart> children;

	public ModelPart(Map<String, ModelPart> children) {
		this.children = children;
	}

	public boolean hasChild(String name) {
		return children.containsKey(name);
	}

	public ModelPart getChild(String name) {
		ModelPart part = children.get(name);
		if (part == null) throw new NoSuchElementException("Can't find part " + name);
		return part;
	}

	/** Baked parts start unrotated; this puts this part and all below it back there. */
	public void resetPoseAll() {
		xRot = yRot = zRot = 0f;
		for (ModelPart child : children.values()) child.resetPoseAll();
	}
}
