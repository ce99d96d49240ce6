// Stand-in for the game's RandomSource (net.minecraft.util): a java.util.Random behind the game's interface.
package net.minecraft.util;

import java.util.Random;

/**
 * Offers only three draws, unlike the game's RandomSource, which also has nextBoolean and
 * nextDouble.
 */
public interface RandomSource {
	static RandomSource create() {
		return create(new Random().nextLong());
	}

	static RandomSource create(long seed) {
		Random r = new Random(seed);
		return new RandomSource() {
			@Override
			public int nextInt(int bound) {
				return r.nextInt(bound);
			}

			@Override
			public long nextLong() {
				return r.nextLong();
			}

			@Override
			public float nextFloat() {
				return r.nextFloat();
			}
		};
	}

	int nextInt(int bound);

	long nextLong();

	float nextFloat();
}
