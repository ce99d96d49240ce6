// Stand-in for the game's RegistryFriendlyByteBuf (net.minecraft.network): the play-phase buffer payloads use.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
	public RegistryFriendlyByteBuf(ByteBuf source) {
		super(source);
	}
}
