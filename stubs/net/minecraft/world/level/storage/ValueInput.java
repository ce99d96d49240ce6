// Stand-in for the game's ValueInput (net.minecraft.world.level.storage): where save data is read (see CompoundTag.input()).
package net.minecraft.world.level.storage;

import java.util.Optional;

public interface ValueInput {
	int getIntOr(String key, int defaultValue);

	long getLongOr(String key, long defaultValue);

	String getStringOr(String key, String defaultValue);

	Optional<int[]> getIntArray(String key);
}
