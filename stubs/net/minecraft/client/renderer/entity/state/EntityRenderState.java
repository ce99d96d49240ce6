// Stand-in for the game's EntityRenderState (net.minecraft.client.renderer.entity.state): per-frame data of an entity.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
	public float ageInTicks;
}
