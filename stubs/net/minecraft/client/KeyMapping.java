// Stand-in for the game's KeyMapping (net.minecraft.client): named key bindings with a press queue, routed by key code.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
	/** Stand-in: every mapping made, in creation order (the keyboard routes through it). */
	public static final List<KeyMapping> ALL = new ArrayList<>();

	private final String name;
	private final InputConstants.Key defaultKey;
	private InputConstants.Key key;
	private boolean isDown;
	private int clickCount;

	public KeyMapping(String name, int glfwKey, Category category) {
		this.name = name;
		this.defaultKey = InputConstants.Key.of(glfwKey);
		this.key = defaultKey;
		ALL.add(this);
	}

	/** A key press from the keyboard: queues a click on each mapping bound to that key. */
	public static void click(InputConstants.Key key) {
		for (KeyMapping km : ALL) {
			if (km.key.equals(key)) km.clickCount++;
		}
	}

	/** A key going down or up: each mapping bound to that key follows it. */
	public static void set(InputConstants.Key key, boolean down) {
		for (KeyMapping km : ALL) {
			if (km.key.equals(key)) km.setDown(down);
		}
	}

	/** Routing reads each mapping's current key, so there is nothing to rebuild. */
	public static void resetMapping() {
	}

	public boolean consumeClick() {
		if (clickCount == 0) return false;
		clickCount--;
		return true;
	}

	public boolean isDown() {
		return isDown;
	}

	public void setDown(boolean down) {
		this.isDown = down;
	}

	public boolean matches(InputConstants.Key key) {
		return this.key.equals(key);
	}

	public boolean matches(KeyEvent event) {
		return matches(InputConstants.getKey(event));
	}

	public void setKey(InputConstants.Key key) {
		this.key = key;
	}

	public InputConstants.Key getDefaultKey() {
		return defaultKey;
	}

	public String getName() {
		return name;
	}

	/** The bound key's label: the character for printable keys, else a short name. */
	public Component getTranslatedKeyMessage() {
		int code = key.getValue();
		String label = switch (code) {
			case 32 -> "Space";
			case 256 -> "Escape";
			case 257 -> "Enter";
			case 258 -> "Tab";
			case 259 -> "Backspace";
			case 340 -> "Left Shift";
			case 341 -> "Left Control";
			case 342 -> "Left Alt";
			case 344 -> "Right Shift";
			default -> code > 32 && code < 97 ? String.valueOf((char) code) : "Key " + code;
		};
		return Component.literal(label);
	}

	public record Category(Identifier id) {
		public static Category register(Identifier id) {
			return new Category(id);
		}
	}
}
