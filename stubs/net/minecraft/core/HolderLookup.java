// Stand-in for the game's HolderLookup (net.minecraft.core): only the opaque Provider passed to save calls.
package net.minecraft.core;

public interface HolderLookup<T> {
	interface Provider {
		/** Stand-in: the one provider the stand-in levels hand out. */
		Provider EMPTY = new Provider() {
		};
	}
}
