/*
 * Holds shared Compose colors, each built by ColorKt.Color from a packed ARGB integer, plus float
 * dimensions for layout and text. Most values come from constant initializers. Four dimensions are
 * instead derived from other fields in the static block, so their values follow whenever those
 * fields change.
 */
package app.ui2;

/**
 * Theme constants for colors and dimensions.
 */
public abstract class ThemeConstants {

    // Color palette
    public static final long colorDeepBlue = androidx.compose.ui.graphics.ColorKt.Color(4278241450L);
    public static final long colorDark = androidx.compose.ui.graphics.ColorKt.Color(4278240208L);
    public static final long colorNight = androidx.compose.ui.graphics.ColorKt.Color(4278221163L);
    public static final long colorSlate = androidx.compose.ui.graphics.ColorKt.Color(4278466095L);
    public static final long colorOcean = androidx.compose.ui.graphics.ColorKt.Color(4279513132L);
    public static final long colorTranslucent = androidx.compose.ui.graphics.ColorKt.Color(2786340908L);
    public static final long colorMist = androidx.compose.ui.graphics.ColorKt.Color(4292733414L);
    /**
     * This literal and the next three are below 2147483647, so they fit in an int and carry no L
     * suffix. The larger values above need the long form.
     */
    public static final long colorShadow = androidx.compose.ui.graphics.ColorKt.Color(604031146);
    public static final long colorOverlay = androidx.compose.ui.graphics.ColorKt.Color(335595690);
    public static final long colorHighlight = androidx.compose.ui.graphics.ColorKt.Color(1291897002);
    public static final long colorBorder = androidx.compose.ui.graphics.ColorKt.Color(520111711);
    public static final long colorForest = androidx.compose.ui.graphics.ColorKt.Color(4278208095L);
    public static final long colorFog = androidx.compose.ui.graphics.ColorKt.Color(4291053580L);
    public static final long colorSun = androidx.compose.ui.graphics.ColorKt.Color(4294964200L);
    public static final long colorPeach = androidx.compose.ui.graphics.ColorKt.Color(4293125096L);

    // Dimensions
    public static final float paddingLarge = 16;
    public static final float paddingSmall = 20;
    public static final float maxWidth = 640;
    public static final float captionSize;
    public static final float fontSizeMedium = 14;
    public static final float rowHeight = 40;
    public static final float fontSizeSmall = 12;
    public static final float headerSize;
    public static final float totalSpacing;
    public static final float footerSize;

    static {
        // The chained assignment gives captionSize and footerSize the same value as fontSizeSmall,
        // which is 12.
        footerSize = captionSize = ThemeConstants.fontSizeSmall;
        // headerSize equals fontSizeMedium, which is 14.
        headerSize = ThemeConstants.fontSizeMedium;
        // This relies on headerSize and footerSize being assigned first, giving 14 + 20 + 12 = 46.
        totalSpacing = ThemeConstants.headerSize + paddingSmall + footerSize;
    }
}
