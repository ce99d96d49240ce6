package dev.jalsatro.okey;

/** Göstergeden belirlenen okey: göstergeyle aynı renk, bir üst sayı (13'ten
 *  sonra 1). Bu renk ve sayıdaki taşlar joker olarak kullanılır; sahte okey
 *  ise okeyin rengi ve sayısıyla normal taş sayılır. */
public record Joker(int color, int number) {

    /**
     * The okey is one above the indicator in the same color, and 13 wraps to 1. An indicator of 13
     * gives an okey of 1.
     */
    public static Joker fromIndicator(int gosterge) {
        int n = Tiles.number(gosterge);
        return new Joker(Tiles.color(gosterge), n == 13 ? 1 : n + 1);
    }

    public boolean isWild(int id) {
        // Negative ids are never wild. A fake okey is never wild either, even though it counts as
        // the okey's color and number.
        return id >= 0 && !Tiles.isFake(id)
                && Tiles.color(id) == color && Tiles.number(id) == number;
    }

    /** Taşın etkin rengi: joker için -1, sahte okey için okeyin rengi. */
    public int effColor(int id) {
        if (isWild(id)) return -1;
        return Tiles.isFake(id) ? color : Tiles.color(id);
    }

    /** Taşın etkin sayısı: joker için 0, sahte okey için okeyin sayısı. */
    public int effNumber(int id) {
        if (isWild(id)) return 0;
        return Tiles.isFake(id) ? number : Tiles.number(id);
    }

    /** Taşın eldeki değeri: jokerin değeri okeyin sayısıdır. */
    public int handValue(int id) {
        // A wild is valued at the okey's number, where effNumber would give 0.
        return isWild(id) ? number : effNumber(id);
    }
}
