// Stand-in for the game's MappedRegistry (net.minecraft.core): the map behind a Registry.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

public class MappedRegistry<T> implements Registry<T> {
	private final Map<Identifier, T> byId = new LinkedHashMap<>();
	private final Map<T, Identifier> byValue = new IdentityHashMap<>();

	/**
	 * This registry is never frozen, so entries can be added at any time; the game's registries
	 * throw once frozen.
	 */
	void put(Identifier id, T value) {
		if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration: " + id);
		byId.put(id, value);
		byValue.put(value, id);
	}

	@Override
	public T get(Identifier id) {
		return byId.get(id);
	}

	@Override
	public Identifier getKey(T value) {
		return byValue.get(value);
	}

	@Override
	public Set<Identifier> keySet() {
		return byId.keySet();
	}
}
