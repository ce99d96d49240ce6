// Stand-in for the game's ParticleTypes (net.minecraft.core.particles): the particles the mod sends, by id.
package net.minecraft.core.particles;

public class ParticleTypes {
	public static final SimpleParticleType POOF = new SimpleParticleType("minecraft:poof");
	public static final SimpleParticleType HAPPY_VILLAGER = new SimpleParticleType("minecraft:happy_villager");
	public static final SimpleParticleType TOTEM_OF_UNDYING = new SimpleParticleType("minecraft:totem_of_undying");
}
