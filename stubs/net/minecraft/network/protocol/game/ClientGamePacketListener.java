// Stand-in for the game's ClientGamePacketListener (net.minecraft.network.protocol.game): the client's play listener.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
