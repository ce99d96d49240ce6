// Stand-in for the game's ScheduledTickAccess (net.minecraft.world.level): handed to updateShape; nothing is scheduled.
package net.minecraft.world.level;

public interface ScheduledTickAccess {
}
