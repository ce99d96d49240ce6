package dev.jalsatro.poker;

public final class Chips {
    private Chips() {}

    // Chip denominations, smallest first, with a matching ARGB colour per value.
    public static final int[] VALUES = {5, 10, 20, 50, 100, 500};
    public static final int[] COLORS = {0xFFC8302C, 0xFFF1EEE6, 0xFFE8B730, 0xFF2F9A4A, 0xFF2A2A2E, 0xFF7A3BB0};

    public static final int PER_UNIT = 10;

    // Decompose an amount using only the first `below` denominations, largest
    // of those first. Any leftover too small for the smallest chip is dropped.
    public static int[] breakdownBelow(int units, int below) {
        int[] out = new int[VALUES.length];
        int rem = units;
        // A non-positive below leaves top at -1, so every count is zero. For example, 135 with
        // below 3 gives six 20s, one 10 and one 5.
        int top = Math.min(below, VALUES.length) - 1;
        for (int i = top; i >= 0 && rem > 0; i--) {
            out[i] = rem / VALUES[i];
            rem -= out[i] * VALUES[i];
        }
        return out;
    }

    // Decompose an amount into chips, largest denominations first (greedy). Any
    // leftover too small for the smallest chip is dropped.
    public static int[] breakdown(int units) {
        int[] out = new int[VALUES.length];
        int rem = units;
        // Counts line up with VALUES by index. For example, 135 gives one each of 100, 20, 10 and
        // 5. Zero or negative amounts give all zeros.
        for (int i = VALUES.length - 1; i >= 0 && rem > 0; i--) {
            out[i] = rem / VALUES[i];
            rem -= out[i] * VALUES[i];
        }
        return out;
    }
}
