// Stand-in for the game's DeltaTracker (net.minecraft.client): the frame's partial tick.
package net.minecraft.client;

@FunctionalInterface
public interface DeltaTracker {
	DeltaTracker ZERO = () -> 0f;

	float getGameTimeDeltaPartialTick();
}
