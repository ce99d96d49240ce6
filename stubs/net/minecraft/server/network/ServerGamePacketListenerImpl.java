// Stand-in for the game's ServerGamePacketListenerImpl (net.minecraft.server.network): a player's connection (sounds print).
package net.minecraft.server.network;

import host.Out;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
	public final ServerPlayer player;

	public ServerGamePacketListenerImpl(ServerPlayer player) {
		this.player = player;
	}

	public void send(Packet<?> packet) {
		// Prints sound packets and drops the rest; the game sends every packet to the client.
		if (packet instanceof ClientboundSoundPacket sound) Out.line("sound", sound.getSound().value().location().toString());
	}
}
