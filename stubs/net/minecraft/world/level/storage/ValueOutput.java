// Stand-in for the game's ValueOutput (net.minecraft.world.level.storage): where save data is written (see CompoundTag.output()).
package net.minecraft.world.level.storage;

public interface ValueOutput {
	void putInt(String key, int value);

	void putLong(String key, long value);

	void putString(String key, String value);

	void putIntArray(String key, int[] value);
}
