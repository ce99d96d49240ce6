// Stand-in for the game's KeyEvent (net.minecraft.client.input): a key press as the keyboard reports it.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
