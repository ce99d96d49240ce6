/*
 * Hooks the two static entry points through which a key event reaches the key mappings: the click
 * on a press and the press-state change. Each event goes first to the Okey client, then to the
 * Poker client, and when either claims it the vanilla method is cancelled at its head, so no key
 * mapping sees that key.
 */
package dev.jalsatro.client.mixin;

import com.mojang.blaze3d.platform.InputConstants;

import dev.jalsatro.client.okey.OkeyClient;
import dev.jalsatro.client.poker.PokerClient;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The keyboard's routing to key mappings: while seated, the tables take their keys first. */
@Mixin(KeyMapping.class)
public abstract class KeyMappingMixin {

    @Inject(method = "click", at = @At("HEAD"), cancellable = true)
    private static void jalsatro$click(InputConstants.Key key, CallbackInfo ci) {
        // Here the second argument is true, and in set it is false, so interceptKey can tell a
        // click from a state change; the || stops at Okey's claim, so Poker is not asked.
        if (OkeyClient.interceptKey(key, true, true) || PokerClient.interceptKey(key, true, true)) ci.cancel();
    }

    @Inject(method = "set", at = @At("HEAD"), cancellable = true)
    private static void jalsatro$set(InputConstants.Key key, boolean state, CallbackInfo ci) {
        // Both presses and releases pass through here, so the pressed state goes on as given.
        if (OkeyClient.interceptKey(key, false, state) || PokerClient.interceptKey(key, false, state)) ci.cancel();
    }
}
