// Stand-in for the game's Screen (net.minecraft.client.gui.screens): a full-window GUI with widgets; clicks go to buttons.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

public abstract class Screen {
	private final Component title;
	private final List<GuiEventListener> widgets = new ArrayList<>();
	public int width;
	public int height;
	protected Font font;
	protected Minecraft minecraft;

	protected Screen(Component title) {
		this.title = title;
	}

	public Component getTitle() {
		return title;
	}

	/** Stand-in: the screen's buttons in the order they were added (the last is on top). */
	public List<Button> buttons() {
		List<Button> out = new ArrayList<>();
		for (GuiEventListener w : widgets) {
			if (w instanceof Button b) out.add(b);
		}
		return out;
	}

	/** As the game does when the screen opens: size it, then build its widgets. */
	public final void init(Minecraft minecraft, int width, int height) {
		this.minecraft = minecraft;
		this.font = minecraft.font;
		this.width = width;
		this.height = height;
		rebuildWidgets();
	}

	protected void rebuildWidgets() {
		widgets.clear();
		init();
		setInitialFocus();
	}

	protected void init() {
	}

	protected void setInitialFocus() {
	}

	protected <T extends GuiEventListener> T addRenderableWidget(T widget) {
		widgets.add(widget);
		return widget;
	}

	public void setFocused(@Nullable GuiEventListener focused) {
	}

	public boolean isPauseScreen() {
		return true;
	}

	public void tick() {
	}

	public void onClose() {
		minecraft.gui.setScreen(null);
	}

	public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
	}

	/** Draws the visible buttons (their labels are the only text). */
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		for (Button b : buttons()) {
			if (b.visible) g.centeredText(font, b.getMessage(), b.getX() + b.getWidth() / 2, b.getY() + (b.getHeight() - 8) / 2, b.active ? 0xFFFFFFFF : 0xFFA0A0A0);
		}
	}

	/** Escape closes the screen. */
	public boolean keyPressed(KeyEvent event) {
		if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
			onClose();
			return true;
		}
		return false;
	}

	/** A left click presses the topmost visible, active button under the pointer. */
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		if (event.button() != GLFW.GLFW_MOUSE_BUTTON_LEFT) return false;
		List<Button> buttons = buttons();
		for (int i = buttons.size() - 1; i >= 0; i--) {
			Button b = buttons.get(i);
			if (b.visible && b.active && b.isMouseOver(event.x(), event.y())) {
				b.onPress();
				return true;
			}
		}
		return false;
	}

	public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
		return false;
	}

	public boolean mouseReleased(MouseButtonEvent event) {
		return false;
	}
}
