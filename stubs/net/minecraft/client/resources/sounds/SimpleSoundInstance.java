// Stand-in for the game's SimpleSoundInstance (net.minecraft.client.resources.sounds): one sound event at a point.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance implements SoundInstance {
	private final SoundEvent sound;

	public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, RandomSource random, double x, double y, double z) {
		// Unlike the game, drops source, volume, pitch, random and position.
		this.sound = sound;
	}

	@Override
	public Identifier getIdentifier() {
		return sound.location();
	}
}
