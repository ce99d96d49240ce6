// Stand-in for the game's StreamEncoder (net.minecraft.network.codec): writes a value to a buffer.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
	void encode(O buf, T value);
}
