// Stand-in for the game's SimpleParticleType (net.minecraft.core.particles): a particle kind known by its id.
package net.minecraft.core.particles;

public class SimpleParticleType implements ParticleOptions {
	private final String id;

	public SimpleParticleType(String id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return id;
	}
}
