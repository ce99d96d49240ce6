// Stand-in for the game's Camera (net.minecraft.client): placed at the local player's eye each frame.
package net.minecraft.client;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

public class Camera {
	private Vec3 position = Vec3.ZERO;

	protected void setPosition(Vec3 pos) {
		this.position = pos;
	}

	public Vec3 position() {
		return position;
	}

	public void alignWithEntity(float partialTicks) {
		LocalPlayer player = Minecraft.getInstance().player;
		if (player != null) setPosition(player.getEyePosition());
	}
}
