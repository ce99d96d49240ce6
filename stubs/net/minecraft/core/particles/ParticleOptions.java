// Stand-in for the game's ParticleOptions (net.minecraft.core.particles): a particle kind.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
