// Stand-in for the game's VertexConsumer (com.mojang.blaze3d.vertex): a chained vertex sink; NONE draws nothing.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
	/** Stand-in: a consumer that drops every vertex. */
	VertexConsumer NONE = new VertexConsumer() {
	};

	default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
		return this;
	}

	default VertexConsumer setColor(int argb) {
		return this;
	}

	default VertexConsumer setUv(float u, float v) {
		return this;
	}

	default VertexConsumer setOverlay(int overlay) {
		return this;
	}

	default VertexConsumer setLight(int light) {
		return this;
	}

	default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
		return this;
	}
}
