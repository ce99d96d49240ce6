/*
 * Mod entry point that, on initialization, touches the block, sound and network holder classes in
 * turn so their registrations run, then logs one line saying the mod loaded.
 */
package dev.jalsatro;

import dev.jalsatro.net.OkeyNet;
import dev.jalsatro.net.PokerNet;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jalsatro — masa oyunları modu (Tavla, Okey ve Poker masaları).
 */
public class Jalsatro implements ModInitializer {
    public static final String MOD_ID = "jalsatro";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        JalsatroBlocks.init();
        JalsatroSounds.init();
        OkeyNet.init();
        PokerNet.init();
        LOGGER.info("Jalsatro yüklendi.");
    }
}
