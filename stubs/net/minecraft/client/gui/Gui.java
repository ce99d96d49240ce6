// Stand-in for the game's Gui (net.minecraft.client.gui): the open screen; opening one lays it out at 640x360.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;

public class Gui {
	public static final int WIDTH = 640;
	public static final int HEIGHT = 360;

	private final Minecraft minecraft;
	private @Nullable Screen screen;

	public Gui(Minecraft minecraft) {
		this.minecraft = minecraft;
	}

	public @Nullable Screen screen() {
		return screen;
	}

	public void setScreen(@Nullable Screen screen) {
		this.screen = screen;
		if (screen != null) screen.init(minecraft, WIDTH, HEIGHT);
	}
}
