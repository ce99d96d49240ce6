// Stand-in for the game's ModelFeatureRenderer (net.minecraft.client.renderer.feature): only its crumbling overlay type.
package net.minecraft.client.renderer.feature;

public class ModelFeatureRenderer {
	/** Block-breaking progress drawn over a model. */
	public record CrumblingOverlay(int progress) {
	}
}
