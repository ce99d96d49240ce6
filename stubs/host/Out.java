// Stand-in host (the game's screen and chat): the one place where what a player would see is printed,
// one tagged line each ([chat], [overlay], [sound], [text], ...), and where the text drawn in a frame is kept.
package host;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class Out {
	/** Name of the local player (the one the launcher's commands act as unless `as` is used). */
	public static String localName = "Player";
	/** Text drawn since the last frame began (GUI text, name tags, world text); `look` prints it. */
	public static final List<String> drawn = new ArrayList<>();
	/** The render types (with their textures) of the models drawn since the last frame began, once each; `look` prints them. */
	public static final Set<String> models = new LinkedHashSet<>();

	private Out() {
	}

	public static void line(String tag, String text) {
		System.out.println("[" + tag + "] " + text);
	}

	/** A chat or overlay message to a player: the local player's plain, another's prefixed with its name. */
	public static void message(String tag, String player, String text) {
		line(tag, player == null || player.equals(localName) ? text : "(" + player + ") " + text);
	}

	public static void drawn(String text) {
		if (text != null && !text.isBlank()) drawn.add(text);
	}
}
