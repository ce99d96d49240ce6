package dev.jalsatro.client.mixin;

import dev.jalsatro.client.okey.OkeyClient;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Top-view camera: moves to a bird's-eye viewpoint of the table while
 *  {@link OkeyClient#topView} is on. {@link OkeyClient#topViewCamera}
 *  already eases and returns the camera position. */
@Mixin(Camera.class)
public abstract class CameraMixin {

    @Shadow
    protected abstract void setPosition(Vec3 pos);

    @Shadow
    public abstract Vec3 position();

    /**
     * Runs at TAIL so vanilla has already placed the camera; position() is then the normal eye
     * point that the top view eases away from.
     */
    @Inject(method = "alignWithEntity", at = @At("TAIL"))
    private void jalsatro$topView(float partialTicks, CallbackInfo ci) {
        Vec3 p = OkeyClient.topViewCamera(position(), partialTicks);
        // Null means the top view is fully off or the player is not seated, and the vanilla
        // position stays.
        if (p != null) setPosition(p);
    }
}
