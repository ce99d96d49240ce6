// Stand-in for the game's Registry (net.minecraft.core): an id-to-value map; register returns its value.
package net.minecraft.core;

import java.util.Set;

import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

public interface Registry<T> {
	static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
		((MappedRegistry<V>) registry).put(id, value);
		return value;
	}

	/** Stand-in: the value registered under this id, or null. */
	@Nullable T get(Identifier id);

	@Nullable Identifier getKey(T value);

	/** Stand-in: every registered id, in registration order. */
	Set<Identifier> keySet();
}
