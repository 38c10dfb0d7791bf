/*
 * Holds shared Compose colors as static longs, each built by ColorKt.Color from a packed ARGB
 * integer so the UI can refer to them by field. Fields with no initializer on their declaration
 * get their value in the static block, so every field is set once during class initialization.
 */
package app.ui2;

/**
 * UI color palette.
 */
public abstract class ColorPalette {
    public static final long colorBlack;
    public static final long colorDarkBlue;
    public static final long colorBlue = androidx.compose.ui.graphics.ColorKt.Color(4278221567L);
    public static final long colorTeal = androidx.compose.ui.graphics.ColorKt.Color(4281381063L);
    public static final long colorOrange = androidx.compose.ui.graphics.ColorKt.Color(4294939904L);
    public static final long colorIndigo = androidx.compose.ui.graphics.ColorKt.Color(4281648985L);
    public static final long colorRed = androidx.compose.ui.graphics.ColorKt.Color(4294916912L);
    public static final long colorYellow = androidx.compose.ui.graphics.ColorKt.Color(4294953984L);
    public static final long colorGray = androidx.compose.ui.graphics.ColorKt.Color(4287532691L);
    public static final long colorLightGray;
    public static final long colorWhite;
    public static final long colorNavy;
    public static final long colorScrim;

    static {
        androidx.compose.ui.graphics.ColorKt.Color(4289374890L);
        colorBlack = androidx.compose.ui.graphics.ColorKt.Color(4278190080L);
        colorDarkBlue = androidx.compose.ui.graphics.ColorKt.Color(4285295728L);
        colorLightGray = androidx.compose.ui.graphics.ColorKt.Color(4291940822L);
        colorWhite = androidx.compose.ui.graphics.ColorKt.Color(4294967295L);
        colorNavy = androidx.compose.ui.graphics.ColorKt.Color(4294111991L);
        // This is the only literal here without an L suffix. It fits in an int because it is below
        // 2147483647, while the other values are above 2^31 and need the long form to compile.
        colorScrim = androidx.compose.ui.graphics.ColorKt.Color(1711276032);
    }
}
