package app.ui2;

/**
 * UI color palette.
 */
public abstract class ColorPalette {
    /**
     * Each blank final below must be assigned exactly once in the static block, or the class will
     * not compile.
     */
    public static final long colorBlack;
    public static final long colorDarkBlue;
    public static final long colorBlue = g1.n_2.d(4278221567L);
    public static final long colorTeal = g1.n_2.d(4281381063L);
    public static final long colorOrange = g1.n_2.d(4294939904L);
    public static final long colorIndigo = g1.n_2.d(4281648985L);
    public static final long colorRed = g1.n_2.d(4294916912L);
    public static final long colorYellow = g1.n_2.d(4294953984L);
    public static final long colorGray = g1.n_2.d(4287532691L);
    public static final long colorLightGray;
    public static final long colorWhite;
    public static final long colorNavy;
    public static final long colorScrim;

    static {
        // The result is not stored. Inline initializers above this block run first, in textual
        // order.
        g1.n_2.d(4289374890L);
        colorBlack = g1.n_2.d(4278190080L);
        colorDarkBlue = g1.n_2.d(4285295728L);
        colorLightGray = g1.n_2.d(4291940822L);
        colorWhite = g1.n_2.d(4294967295L);
        colorNavy = g1.n_2.d(4294111991L);
        colorScrim = g1.n_2.c(1711276032);
    }
}
