/*
 * Wires the mod's client side once at startup: loads language settings, binds block entity
 * renderers for the three table types, hides the seat entity with a no-op renderer, initialises
 * the okey and poker clients, hooks their per-tick work and adds their HUD layers.
 */
package dev.jalsatro.client;

import dev.jalsatro.JalsatroBlocks;
import dev.jalsatro.client.okey.OkeyClient;
import dev.jalsatro.client.okey.OkeyHud;
import dev.jalsatro.client.okey.OkeyTableRenderer;
import dev.jalsatro.client.poker.PokerClient;
import dev.jalsatro.client.poker.PokerHud;
import dev.jalsatro.client.poker.PokerTableRenderer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.resources.Identifier;

public class JalsatroClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		ModLang.load(); // ayarlar, renderer'lardan once

		BlockEntityRenderers.register(JalsatroBlocks.TAVLA_TABLE_ENTITY, TavlaTableRenderer::new);
		BlockEntityRenderers.register(JalsatroBlocks.OKEY_TABLE_ENTITY, OkeyTableRenderer::new);
		BlockEntityRenderers.register(JalsatroBlocks.POKER_TABLE_ENTITY, PokerTableRenderer::new);
		// Oturma koltugu gorunmez.
		EntityRendererRegistry.register(JalsatroBlocks.SEAT, NoopRenderer::new);

		OkeyClient.init();
		PokerClient.init();
		// Start-tick hooks run before any end-tick hook of the same client tick, so each game's
		// preTick always precedes its tick.
		ClientTickEvents.START_CLIENT_TICK.register(OkeyClient::preTick);
		ClientTickEvents.START_CLIENT_TICK.register(PokerClient::preTick);
		ClientTickEvents.END_CLIENT_TICK.register(PokerClient::tick);
		ClientTickEvents.END_CLIENT_TICK.register(OkeyClient::tick);
		// Both HUD elements are appended after the existing layers, so they draw on top of them.
		HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("jalsatro", "okey_hud"), OkeyHud::render);
		HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("jalsatro", "poker_hud"), PokerHud::render);
	}
}
