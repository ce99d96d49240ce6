// Stand-in for the game's GuiGraphicsExtractor (net.minecraft.client.gui): GUI drawing does nothing, text is recorded.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

public class GuiGraphicsExtractor {
	private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

	public int guiWidth() {
		return Gui.WIDTH;
	}

	public int guiHeight() {
		return Gui.HEIGHT;
	}

	public Matrix3x2fStack pose() {
		return pose;
	}

	public void fill(int x0, int y0, int x1, int y1, int argb) {
	}

	public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {
	}

	public void outline(int x, int y, int w, int h, int argb) {
	}

	public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h, int uWidth, int vHeight, int texWidth, int texHeight, int argb) {
	}

	public void text(Font font, String text, int x, int y, int argb) {
		host.Out.drawn(text);
	}

	public void text(Font font, Component text, int x, int y, int argb) {
		host.Out.drawn(text.getString());
	}

	public void centeredText(Font font, Component text, int cx, int y, int argb) {
		host.Out.drawn(text.getString());
	}

	/**
	 * Records the whole string once, unwrapped, where the game would draw it as several wrapped
	 * lines.
	 */
	public void textWithWordWrap(Font font, Component text, int x, int y, int width, int argb) {
		host.Out.drawn(text.getString());
	}
}
