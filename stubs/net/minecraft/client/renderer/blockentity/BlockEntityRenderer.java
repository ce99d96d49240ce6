// Stand-in for the game's BlockEntityRenderer (net.minecraft.client.renderer.blockentity): extract a state, then submit it.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public interface BlockEntityRenderer<T extends BlockEntity, S extends BlockEntityRenderState> {
	S createRenderState();

	/** No light engine here: everything is lit fully. */
	default void extractRenderState(T blockEntity, S state, float partialTicks, Vec3 cameraPos, ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
		// Only the light is set, and the breakProgress argument is ignored; the game's default
		// also stores position, block state and break progress in the state.
		state.lightCoords = BlockEntityRenderState.FULL_BRIGHT;
	}

	void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera);

	default boolean shouldRenderOffScreen() {
		return false;
	}

	default int getViewDistance() {
		return 64;
	}
}
