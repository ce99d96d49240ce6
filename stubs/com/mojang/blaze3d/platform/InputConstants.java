// Stand-in for the game's InputConstants (com.mojang.blaze3d.platform): keys as values compared by GLFW key code.
package com.mojang.blaze3d.platform;

import net.minecraft.client.input.KeyEvent;

public final class InputConstants {
	private InputConstants() {
	}

	public static Key getKey(KeyEvent event) {
		return Key.of(event.key());
	}

	public static final class Key {
		private final int value;

		private Key(int value) {
			this.value = value;
		}

		/** Stand-in: the key with this GLFW key code. */
		public static Key of(int glfwCode) {
			return new Key(glfwCode);
		}

		public int getValue() {
			return value;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Key k && k.value == value;
		}

		@Override
		public int hashCode() {
			return value;
		}
	}
}
