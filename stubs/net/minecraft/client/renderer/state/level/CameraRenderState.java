// Stand-in for the game's CameraRenderState (net.minecraft.client.renderer.state.level): the camera for a frame.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class CameraRenderState {
	public Vec3 pos = Vec3.ZERO;
	public final Quaternionf orientation = new Quaternionf();
}
