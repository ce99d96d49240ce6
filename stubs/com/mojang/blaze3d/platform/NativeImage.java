// Stand-in for the game's NativeImage (com.mojang.blaze3d.platform): ARGB pixels in memory, PNGs read with ImageIO.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
	private final int width;
	private final int height;
	private final int[] pixels;

	public NativeImage(int width, int height, boolean clear) {
		this.width = width;
		this.height = height;
		this.pixels = new int[width * height];
	}

	public static NativeImage read(InputStream in) throws IOException {
		BufferedImage img = ImageIO.read(in);
		if (img == null) throw new IOException("not an image");
		NativeImage out = new NativeImage(img.getWidth(), img.getHeight(), false);
		img.getRGB(0, 0, out.width, out.height, out.pixels, 0, out.width);
		return out;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getPixel(int x, int y) {
		return pixels[index(x, y)];
	}

	public void setPixel(int x, int y, int argb) {
		pixels[index(x, y)] = argb;
	}

	private int index(int x, int y) {
		if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
		return y * width + x;
	}

	/**
	 * The stub frees nothing, so the pixels stay readable after close; the game's NativeImage
	 * releases its native memory and refuses later access.
	 */
	@Override
	public void close() {
	}
}
