/*
 * Maps seat indices to table sides in the order south, east, north, west; dir reduces any int,
 * negatives included, by the seat count, and seatOf returns -1 for unlisted directions.
 */
package dev.jalsatro.okey;

import net.minecraft.core.Direction;

/** Koltuk numarası ile masaya göre yön arasındaki eşleme. */
public final class OkeySeats {

    private OkeySeats() {}

    private static final Direction[] DIRS = {
            Direction.SOUTH, Direction.EAST, Direction.NORTH, Direction.WEST };

    public static Direction dir(int seat) {
        return DIRS[((seat % OkeyMatch.SEATS) + OkeyMatch.SEATS) % OkeyMatch.SEATS];
    }

    public static int seatOf(Direction fromTable) {
        for (int i = 0; i < OkeyMatch.SEATS; i++) if (DIRS[i] == fromTable) return i;
        return -1;
    }
}
