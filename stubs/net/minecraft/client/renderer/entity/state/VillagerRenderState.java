// Stand-in for the game's VillagerRenderState (net.minecraft.client.renderer.entity.state): a villager's look for a frame.
package net.minecraft.client.renderer.entity.state;

public class VillagerRenderState extends EntityRenderState {
	public float yRot;
	public float xRot;
	public boolean isUnhappy;
}
