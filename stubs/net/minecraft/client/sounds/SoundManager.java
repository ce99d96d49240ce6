// Stand-in for the game's SoundManager (net.minecraft.client.sounds): prints each sound played.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
	public void play(SoundInstance sound) {
		host.Out.line("sound", sound.getIdentifier().toString());
	}
}
