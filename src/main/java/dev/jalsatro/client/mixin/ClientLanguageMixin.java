/*
 * Answers the client's language lookups from ModLang first: a key it resolves to a non-null string
 * wins over the game's own table, and any other key falls through to the normal lookup.
 */
package dev.jalsatro.client.mixin;

import dev.jalsatro.client.ModLang;

import net.minecraft.client.resources.language.ClientLanguage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Serves our lang files. */
@Mixin(ClientLanguage.class)
public abstract class ClientLanguageMixin {

    /**
     * Runs at HEAD and cancels only when ModLang has a value, so the vanilla lookup and its
     * defaultValue still apply to every other key.
     */
    @Inject(method = "getOrDefault", at = @At("HEAD"), cancellable = true)
    private void jalsatro$get(String key, String defaultValue, CallbackInfoReturnable<String> cir) {
        String v = ModLang.translate(key);
        if (v != null) cir.setReturnValue(v);
    }

    @Inject(method = "has", at = @At("HEAD"), cancellable = true)
    private void jalsatro$has(String key, CallbackInfoReturnable<Boolean> cir) {
        // Keeps has() in step with getOrDefault, so keys served only by ModLang still count as
        // present.
        if (ModLang.translate(key) != null) cir.setReturnValue(true);
    }
}
