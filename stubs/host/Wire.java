// Stand-in host (the game's network connection): payloads on their way between the server and the client.
// Senders encode and decode each payload through its registered StreamCodec before queueing it; the launcher delivers.
package host;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

public final class Wire {
	/** A payload (already round-tripped through its codec) for or from the player with this UUID. */
	public record Delivery(UUID player, Object payload) {
	}

	public static final Deque<Delivery> toClient = new ArrayDeque<>();
	public static final Deque<Delivery> toServer = new ArrayDeque<>();

	private Wire() {
	}
}
