// Stand-in for the game's MinecraftServer (net.minecraft.server): the player list and the queue of server work.
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
	private final PlayerList playerList = new PlayerList();
	private final Deque<Runnable> queue = new ArrayDeque<>();

	public PlayerList getPlayerList() {
		return playerList;
	}

	/** Queued; runs at runQueued (the next tick), as the game runs it on the server thread. */
	public void execute(Runnable task) {
		queue.add(task);
	}

	/** Stand-in: runs the work queued so far (the launcher calls it each tick). */
	public void runQueued() {
		for (int n = queue.size(); n > 0; n--) queue.poll().run();
	}
}
