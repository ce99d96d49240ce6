// Stand-in for the game's MutableComponent (net.minecraft.network.chat): the one Component kind; styles are not kept.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import org.jspecify.annotations.Nullable;

public class MutableComponent implements Component {
	private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

	private final @Nullable String text;
	private final @Nullable String key;
	private final Object[] args;
	private final List<Component> siblings = new ArrayList<>();

	MutableComponent(@Nullable String text, @Nullable String key, Object[] args) {
		this.text = text;
		this.key = key;
		this.args = args;
	}

	/** Stand-in: the translation key, or null for literal text. */
	public @Nullable String key() {
		return key;
	}

	/** Stand-in: the translation arguments. */
	public Object[] args() {
		return args;
	}

	public MutableComponent append(String s) {
		return append(Component.literal(s));
	}

	public MutableComponent append(Component c) {
		siblings.add(c);
		return this;
	}

	/**
	 * This and the next two style methods drop their argument and return the component unchanged;
	 * the game's versions set formatting or colour on its style.
	 */
	public MutableComponent withStyle(ChatFormatting format) {
		return this;
	}

	public MutableComponent withStyle(ChatFormatting... formats) {
		return this;
	}

	public MutableComponent withColor(int rgb) {
		return this;
	}

	@Override
	public MutableComponent copy() {
		MutableComponent c = new MutableComponent(text, key, args);
		c.siblings.addAll(siblings);
		return c;
	}

	@Override
	public String getString() {
		StringBuilder sb = new StringBuilder(key == null ? text : format(Language.getInstance().getOrDefault(key, key), args));
		for (Component s : siblings) sb.append(s.getString());
		return sb.toString();
	}

	/** %s, %n$s and %%; any other placeholder or a missing argument leaves the pattern as it is. */
	private static String format(String pattern, Object[] args) {
		StringBuilder sb = new StringBuilder();
		Matcher m = FORMAT.matcher(pattern);
		int pos = 0;
		int next = 0;
		while (m.find(pos)) {
			sb.append(pattern, pos, m.start());
			String type = m.group(2);
			if (type.equals("%") && m.group(1) == null) {
				sb.append('%');
			} else if (type.equals("s")) {
				int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
				if (i < 0 || i >= args.length) return pattern;
				sb.append(args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]));
			} else {
				return pattern;
			}
			pos = m.end();
		}
		return sb.append(pattern, pos, pattern.length()).toString();
	}

	@Override
	public String toString() {
		// Gives the plain text; the game's toString describes the contents, style and siblings
		// instead.
		return getString();
	}
}
