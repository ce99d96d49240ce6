// Stand-in for Fabric API's ClientPlayNetworking (net.fabricmc.fabric.api.client.networking.v1): payloads to and from the server.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import host.Wire;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPlayNetworking {
	private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> HANDLERS = new HashMap<>();

	private ClientPlayNetworking() {
	}

	public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
		return HANDLERS.putIfAbsent(type, handler) == null;
	}

	/** Encodes and decodes the payload with its registered codec and queues it for the server. */
	public static void send(CustomPacketPayload payload) {
		Minecraft mc = Minecraft.getInstance();
		Wire.toServer.add(new Wire.Delivery(mc.player.getUUID(), PayloadTypeRegistry.serverboundPlay().roundTrip(payload)));
	}

	/** Stand-in: a payload arriving from the server goes to the handler of its type; one of an unknown type is dropped. */
	@SuppressWarnings("unchecked")
	public static void deliver(CustomPacketPayload payload) {
		PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) HANDLERS.get(payload.type());
		if (handler != null) handler.receive(payload, Minecraft::getInstance);
	}

	@FunctionalInterface
	public interface PlayPayloadHandler<T extends CustomPacketPayload> {
		void receive(T payload, Context context);
	}

	@FunctionalInterface
	public interface Context {
		Minecraft client();
	}
}
