// Stand-in for Fabric API's PayloadTypeRegistry (net.fabricmc.fabric.api.networking.v1): payload codecs per direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public interface PayloadTypeRegistry<B> {
	static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
		return Play.CLIENTBOUND;
	}

	static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
		return Play.SERVERBOUND;
	}

	<T extends CustomPacketPayload> CustomPacketPayload.TypeAndCodec<? super B, T> register(
			CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec);

	/** Stand-in: p encoded by its registered codec and decoded again; unregistered types throw IllegalStateException. */
	CustomPacketPayload roundTrip(CustomPacketPayload payload);

	final class Play implements PayloadTypeRegistry<RegistryFriendlyByteBuf> {
		static final Play CLIENTBOUND = new Play("clientbound");
		static final Play SERVERBOUND = new Play("serverbound");

		private final String direction;
		private final Map<CustomPacketPayload.Type<?>, StreamCodec<? super RegistryFriendlyByteBuf, ?>> codecs = new HashMap<>();

		private Play(String direction) {
			this.direction = direction;
		}

		@Override
		public <T extends CustomPacketPayload> CustomPacketPayload.TypeAndCodec<? super RegistryFriendlyByteBuf, T> register(
				CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
			// As in Fabric, a second registration of a type in the same direction throws, but each
			// direction keeps its own map.
			if (codecs.putIfAbsent(type, codec) != null)
				throw new IllegalArgumentException("Packet type " + type.id() + " is already registered " + direction);
			return new CustomPacketPayload.TypeAndCodec<>(type, codec);
		}

		@Override
		@SuppressWarnings("unchecked")
		public CustomPacketPayload roundTrip(CustomPacketPayload payload) {
			StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec =
					(StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) codecs.get(payload.type());
			if (codec == null) throw new IllegalStateException("Payload " + payload.type().id() + " is not registered " + direction);
			// Built without the RegistryAccess that the game's RegistryFriendlyByteBuf constructor
			// takes.
			RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
			codec.encode(buf, payload);
			CustomPacketPayload decoded = codec.decode(buf);
			// Bytes left over mean decode read less than encode wrote.
			if (buf.readableBytes() > 0)
				throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
			return decoded;
		}
	}
}
