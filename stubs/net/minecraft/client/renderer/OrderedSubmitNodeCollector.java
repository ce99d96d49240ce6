// Stand-in for the game's OrderedSubmitNodeCollector (net.minecraft.client.renderer): what a renderer submits for a frame.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public interface OrderedSubmitNodeCollector {
	<S> void submitModel(Model<? super S> model, S renderState, PoseStack pose, RenderType type, int light, int overlay, int outlineColor, ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling);

	void submitCustomGeometry(PoseStack pose, RenderType type, SubmitNodeCollector.CustomGeometryRenderer renderer);

	void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow, Font.DisplayMode mode, int light, int argb, int backgroundArgb, int outlineArgb);

	void submitNameTag(PoseStack pose, Vec3 attachment, int offsetY, Component name, boolean seeThrough, int light, CameraRenderState camera);
}
