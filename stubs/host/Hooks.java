// Stand-in host (the game's client-to-server hand-over): what the client does with a click that no mixin took;
// the launcher fills these in.
package host;

public final class Hooks {
	/** The game's use of the crosshair target (right click): the block's use on both sides. */
	public static Runnable use = () -> {};
	/** The game's attack of the crosshair target (left click). */
	public static Runnable attack = () -> {};

	private Hooks() {
	}
}
