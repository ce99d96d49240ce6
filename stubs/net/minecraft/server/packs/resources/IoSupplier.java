// Stand-in for the game's IoSupplier (net.minecraft.server.packs.resources): opens something that may fail with IOException.
package net.minecraft.server.packs.resources;

import java.io.IOException;

@FunctionalInterface
public interface IoSupplier<T> {
	T get() throws IOException;
}
