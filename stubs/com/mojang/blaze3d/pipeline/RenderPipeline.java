// Stand-in for the game's RenderPipeline (com.mojang.blaze3d.pipeline): an opaque named token.
package com.mojang.blaze3d.pipeline;

public final class RenderPipeline {
	private final String name;

	public RenderPipeline(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
