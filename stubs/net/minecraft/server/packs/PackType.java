// Stand-in for the game's PackType (net.minecraft.server.packs): the two kinds of pack contents and their folders.
package net.minecraft.server.packs;

public enum PackType {
	CLIENT_RESOURCES("assets"), SERVER_DATA("data");

	private final String directory;

	PackType(String directory) {
		this.directory = directory;
	}

	public String getDirectory() {
		return directory;
	}
}
