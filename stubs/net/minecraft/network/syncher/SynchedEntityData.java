// Stand-in for the game's SynchedEntityData (net.minecraft.network.syncher): only the Builder handed to defineSynchedData.
package net.minecraft.network.syncher;

public class SynchedEntityData {
	public static class Builder {
	}
}
