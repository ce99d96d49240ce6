/*
 * Offers the client's start of an attack and of an item use first to the Okey client, then to the
 * Poker client. When either claims the click, the vanilla action is skipped, so a seated player's
 * click reaches only the table.
 */
package dev.jalsatro.client.mixin;

import dev.jalsatro.client.okey.OkeyClient;
import dev.jalsatro.client.poker.PokerClient;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Seated clicks go to the table: left click / sol tık = attack, right click / sağ tık = use. */
@Mixin(Minecraft.class)
public abstract class MinecraftMixin {

    @Inject(method = "startAttack", at = @At("HEAD"), cancellable = true)
    private void jalsatro$attack(CallbackInfoReturnable<Boolean> cir) {
        // setReturnValue cancels startAttack and makes it return false; Poker is not asked once
        // Okey claims the click.
        if (OkeyClient.onAttack() || PokerClient.onAttack()) cir.setReturnValue(false);
    }

    @Inject(method = "startUseItem", at = @At("HEAD"), cancellable = true)
    private void jalsatro$use(CallbackInfo ci) {
        // startUseItem returns nothing, so cancelling alone skips the use.
        if (OkeyClient.onUse() || PokerClient.onUse()) ci.cancel();
    }
}
