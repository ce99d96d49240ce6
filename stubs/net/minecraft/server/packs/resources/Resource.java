// Stand-in for the game's Resource (net.minecraft.server.packs.resources): a file found in a pack.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

public class Resource {
	private final String packId;
	private final IoSupplier<InputStream> stream;

	public Resource(String packId, IoSupplier<InputStream> stream) {
		this.packId = packId;
		this.stream = stream;
	}

	public String sourcePackId() {
		return packId;
	}

	public InputStream open() throws IOException {
		return stream.get();
	}
}
