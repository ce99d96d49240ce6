// Stand-in for the game's Holder (net.minecraft.core): a direct reference to a registry value.
package net.minecraft.core;

public interface Holder<T> {
	T value();

	static <T> Holder<T> direct(T value) {
		return () -> value;
	}
}
