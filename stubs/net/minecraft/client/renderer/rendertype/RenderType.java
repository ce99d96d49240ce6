// Stand-in for the game's RenderType (net.minecraft.client.renderer.rendertype): an opaque named token.
package net.minecraft.client.renderer.rendertype;

public final class RenderType {
	private final String name;

	RenderType(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
