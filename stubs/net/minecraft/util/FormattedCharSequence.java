// Stand-in for the game's FormattedCharSequence (net.minecraft.util): a run of text, kept as its plain string.
package net.minecraft.util;

public interface FormattedCharSequence {
	/** Stand-in: the text it holds. */
	String plain();

	static FormattedCharSequence of(String text) {
		return () -> text;
	}
}
