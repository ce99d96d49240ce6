// Stand-in for Fabric API's ServerPlayNetworking (net.fabricmc.fabric.api.networking.v1): server payload handlers and sends.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import host.Wire;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
	private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> HANDLERS = new HashMap<>();

	private ServerPlayNetworking() {
	}

	public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
			PlayPayloadHandler<T> handler) {
		return HANDLERS.putIfAbsent(type, handler) == null;
	}

	/** Encoded and decoded through the clientbound codec, then queued for that player's client. */
	public static void send(ServerPlayer player, CustomPacketPayload payload) {
		Wire.toClient.add(new Wire.Delivery(player.getUUID(), PayloadTypeRegistry.clientboundPlay().roundTrip(payload)));
	}

	/** Stand-in: a payload (already decoded) arrives from that player's client; its handler runs, if any. */
	@SuppressWarnings("unchecked")
	public static void deliver(ServerPlayer from, CustomPacketPayload payload) {
		PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) HANDLERS.get(payload.type());
		if (handler == null) return;
		handler.receive(payload, new Context() {
			@Override
			public MinecraftServer server() {
				return from.level().getServer();
			}

			@Override
			public ServerPlayer player() {
				return from;
			}
		});
	}

	@FunctionalInterface
	public interface PlayPayloadHandler<T extends CustomPacketPayload> {
		void receive(T payload, Context context);
	}

	public interface Context {
		MinecraftServer server();

		ServerPlayer player();
	}
}
