// Stand-in for the game's InteractionResult (net.minecraft.world): the outcome of a use.
package net.minecraft.world;

/** TRY_WITH_EMPTY_HAND: useItemOn declined; the game then calls useWithoutItem (main hand). */
public enum InteractionResult {
	SUCCESS, SUCCESS_SERVER, CONSUME, FAIL, PASS, TRY_WITH_EMPTY_HAND;
}
