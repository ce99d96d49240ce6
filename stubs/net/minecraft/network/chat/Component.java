// Stand-in for the game's Component (net.minecraft.network.chat): literal or translatable text with siblings.
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

public interface Component {
	static MutableComponent literal(String text) {
		return new MutableComponent(text, null, new Object[0]);
	}

	static MutableComponent translatable(String key) {
		return new MutableComponent(null, key, new Object[0]);
	}

	static MutableComponent translatable(String key, Object... args) {
		return new MutableComponent(null, key, args);
	}

	static MutableComponent empty() {
		return literal("");
	}

	/** The text: literal, or the translation through Language with its arguments, then the siblings. */
	String getString();

	MutableComponent copy();

	default FormattedCharSequence getVisualOrderText() {
		return FormattedCharSequence.of(getString());
	}
}
