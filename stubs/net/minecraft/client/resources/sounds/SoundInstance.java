// Stand-in for the game's SoundInstance (net.minecraft.client.resources.sounds): a sound to play on the client.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

public interface SoundInstance {
	Identifier getIdentifier();
}
