// Stand-in for the game's frame collector (net.minecraft.client.renderer): draws nothing, records the text and model textures submitted.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class SubmitNodeRecorder implements SubmitNodeCollector {
	@Override
	public OrderedSubmitNodeCollector order(int order) {
		// The order is ignored: every order submits to this same recorder, so nothing is sorted by
		// draw order as in the game.
		return this;
	}

	/** Poses the model from the state, as the game does before drawing it. */
	@Override
	public <S> void submitModel(Model<? super S> model, S renderState, PoseStack pose, RenderType type, int light, int overlay, int outlineColor, ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
		model.setupAnim(renderState);
		host.Out.models.add(type.toString());
	}

	@Override
	public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {
		renderer.render(pose.last(), VertexConsumer.NONE);
	}

	@Override
	public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow, Font.DisplayMode mode, int light, int argb, int backgroundArgb, int outlineArgb) {
		host.Out.drawn(text.plain());
	}

	@Override
	public void submitNameTag(PoseStack pose, Vec3 attachment, int offsetY, Component name, boolean seeThrough, int light, CameraRenderState camera) {
		host.Out.drawn(name.getString());
	}
}
