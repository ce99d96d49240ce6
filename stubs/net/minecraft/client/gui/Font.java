// Stand-in for the game's Font (net.minecraft.client.gui): a fixed 6 px per character, lines 9 px high.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
	public static final int CHAR_WIDTH = 6;
	public final int lineHeight = 9;

	public int width(String text) {
		return text.length() * CHAR_WIDTH;
	}

	public int width(Component text) {
		return width(text.getString());
	}

	public int width(FormattedCharSequence text) {
		return width(text.plain());
	}

	/** Wraps at spaces (and at newlines) so that each line fits maxWidth; a longer word is cut. */
	public List<FormattedCharSequence> split(Component text, int maxWidth) {
		int max = Math.max(1, maxWidth / CHAR_WIDTH);
		List<FormattedCharSequence> lines = new ArrayList<>();
		// Lines are built from the plain string, so styles are lost, whereas the game's split
		// keeps each part's formatting.
		for (String para : text.getString().split("\n", -1)) {
			StringBuilder line = new StringBuilder();
			for (String word : para.split(" ", -1)) {
				if (line.length() > 0 && line.length() + 1 + word.length() > max) {
					add(lines, line.toString());
					line.setLength(0);
				}
				if (line.length() > 0) line.append(' ');
				line.append(word);
				while (line.length() > max) {
					add(lines, line.substring(0, max));
					line.delete(0, max);
				}
			}
			add(lines, line.toString());
		}
		return lines;
	}

	private static void add(List<FormattedCharSequence> lines, String line) {
		lines.add(() -> line);
	}

	public String plainSubstrByWidth(String text, int maxWidth) {
		return text.substring(0, Math.min(text.length(), Math.max(0, maxWidth / CHAR_WIDTH)));
	}

	public enum DisplayMode {
		NORMAL, SEE_THROUGH, POLYGON_OFFSET
	}
}
