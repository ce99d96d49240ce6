// Stand-in for the game's PlayerList (net.minecraft.server.players): the online players.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import org.jspecify.annotations.Nullable;

public class PlayerList {
	/** Stand-in: the online players (the launcher adds and removes them). */
	public final List<ServerPlayer> players = new ArrayList<>();

	public @Nullable ServerPlayer getPlayer(UUID id) {
		for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
		return null;
	}
}
