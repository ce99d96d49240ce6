// Stand-in for the game's MouseButtonEvent (net.minecraft.client.input): a mouse button at a GUI point.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
