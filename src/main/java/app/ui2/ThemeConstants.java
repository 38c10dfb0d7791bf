package app.ui2;

/**
 * Theme constants for colors and dimensions.
 */
public abstract class ThemeConstants {

    // Color palette
    public static final long colorDeepBlue = g1.n_2.d(4278241450L);
    public static final long colorDark = g1.n_2.d(4278240208L);
    public static final long colorNight = g1.n_2.d(4278221163L);
    public static final long colorSlate = g1.n_2.d(4278466095L);
    public static final long colorOcean = g1.n_2.d(4279513132L);
    public static final long colorTranslucent = g1.n_2.d(2786340908L);
    public static final long colorMist = g1.n_2.d(4292733414L);
    public static final long colorShadow = g1.n_2.c(604031146);
    public static final long colorOverlay = g1.n_2.c(335595690);
    public static final long colorHighlight = g1.n_2.c(1291897002);
    public static final long colorBorder = g1.n_2.c(520111711);
    public static final long colorForest = g1.n_2.d(4278208095L);
    public static final long colorFog = g1.n_2.d(4291053580L);
    public static final long colorSun = g1.n_2.d(4294964200L);
    public static final long colorPeach = g1.n_2.d(4293125096L);

    // Dimensions
    public static final float paddingLarge = 16;
    public static final float paddingSmall = 20;
    public static final float maxWidth = 640;
    /**
     * captionSize, headerSize, totalSpacing and footerSize are blank finals set in the static
     * block.
     */
    public static final float captionSize;
    public static final float fontSizeMedium = 14;
    public static final float rowHeight = 40;
    public static final float fontSizeSmall = 12;
    public static final float headerSize;
    public static final float totalSpacing;
    public static final float footerSize;

    static {
        footerSize = captionSize = ThemeConstants.fontSizeSmall;
        headerSize = ThemeConstants.fontSizeMedium;
        // Reads go through the class name, which the compiler does not check for definite
        // assignment. Moved above the headerSize assignment, this would still compile but read 0.
        // Now it is 14 + 20 + 12 = 46.
        totalSpacing = ThemeConstants.headerSize + paddingSmall + footerSize;
    }
}
