package dev.jalsatro.okey;

/**
 * Tile identity model. 106 tiles: two copies (ids) of each of 52 colored faces plus two false Okeys.
 * Faces are ranks 1..13 in colors red(0) black(1) blue(2) yellow(3); a face id is {@code color*26+(number-1)*2+copy}.
 * False Okeys are ids 104..105.
 */
public final class Tiles {
    private Tiles() {}

    public static final int COUNT = 106;
    public static final int FAKE_0 = 104, FAKE_1 = 105;

    public static final int RED = 0, BLACK = 1, BLUE = 2, YELLOW = 3;

    public static boolean isFake(int id) {
        // Every id from 104 up counts as fake; range checks belong to valid().
        return id >= FAKE_0;
    }

    public static int color(int id) {
        return isFake(id) ? -1 : id / 26;
    }

    /** 1..13; false Okey has no number. */
    public static int number(int id) {
        // Example: id 65 gives color 65/26 = 2, number (65%26)/2+1 = 7, and copy 1.
        return isFake(id) ? 0 : (id % 26) / 2 + 1;
    }

    public static int of(int color, int number, int copy) {
        return color * 26 + (number - 1) * 2 + copy;
    }

    public static boolean valid(int id) {
        return id >= 0 && id < COUNT;
    }

    public static String name(int id) {
        // Negative ids print as a placeholder instead of throwing.
        if (id < 0) return "--";
        if (isFake(id)) return "S*";
        return "KSMY".charAt(color(id)) + String.valueOf(number(id));
    }
}
