/*
 * Measures and caches per-glyph widths of the SCNotationParts font and supplies fixed per-size
 * layout numbers for staff text sizes 4 to 16. getInstance builds one shared instance. It loads
 * the parts and sync typefaces, then measures a run of 1000 copies of each of five characters
 * through measureTextWidth and divides each result by 1000. measureTextWidth takes its Paint text
 * size from stemLengthForSize for regular weight and from bracketHeightForSize for bold. The
 * get...Width methods read those cached fields back by exact size, and the Carlito, Amaranth and
 * chord typefaces load from assets only on their first request. The static size methods need no
 * instance, several multiply by AppSettings.density on every call, and all of them match sizes by
 * exact float equality.
 */
package app.ui3;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import app.model.Mood;

/**
 * Singleton that caches average glyph widths of the notation parts font for text sizes 4-16
 * and provides size-indexed layout values and lazily loaded typefaces.
 * Access via getInstance().
 */
public final class NotationFontMetrics {

    /**
     * Shared instance, null until the first getInstance call finishes; getInstance assigns it only
     * after every width field of the new object has been measured.
     */
    public static NotationFontMetrics cachedInstance;

    // Typefaces
    public Typeface partsTypeface;
    /**
     * partsTypeface and syncTypeface are set in getInstance; every other typeface field stays null
     * until its lazy getter first runs.
     */
    public Typeface syncTypeface;
    /**
     * Two Carlito groups exist side by side: carlitoTypeface and its bold and italic siblings are
     * filled by getCarlitoForStyle, while carlitoFace, carlitoItalicFace and carlitoBoldFace are
     * filled by the getCarlito...Typeface getters.
     */
    public Typeface carlitoTypeface;
    public Typeface carlitoBoldTypeface;
    public Typeface carlitoItalicTypeface;
    public Typeface carlitoBoldItalicTypeface;
    public Typeface chordTypeface;
    public Typeface amaranthTypeface;
    public Typeface carlitoFace;
    public Typeface carlitoItalicFace;
    public Typeface carlitoBoldFace;

    // ---- Pre-measured glyph widths per text size ----

    // U+03FF glyph
    public float widthSym1At4, widthSym1At5, widthSym1At6, widthSym1At7, widthSym1At8;
    /**
     * Regular per-glyph widths in pixels at each staff text size, filled by getInstance as the
     * bounds width of a 1000-glyph run divided by 1000; as float fields they read 0 before that.
     */
    public float widthSym1At9, widthSym1At10, widthSym1At11, widthSym1At12;
    public float widthSym1At13, widthSym1At14, widthSym1At15, widthSym1At16;

    // & (U+0026) glyph
    public float widthSym2At4, widthSym2At5, widthSym2At6, widthSym2At7, widthSym2At8;
    public float widthSym2At9, widthSym2At10, widthSym2At11, widthSym2At12;
    public float widthSym2At13, widthSym2At14, widthSym2At15, widthSym2At16;

    // U+0400 glyph
    public float widthSym3At4, widthSym3At5, widthSym3At6, widthSym3At7, widthSym3At8;
    public float widthSym3At9, widthSym3At10, widthSym3At11, widthSym3At12;
    public float widthSym3At13, widthSym3At14, widthSym3At15, widthSym3At16;

    // U+0401 glyph
    public float widthSym4At4, widthSym4At5, widthSym4At6, widthSym4At7, widthSym4At8;
    public float widthSym4At9, widthSym4At10, widthSym4At11, widthSym4At12;
    public float widthSym4At13, widthSym4At14, widthSym4At15, widthSym4At16;

    // $ glyph
    public float widthDollarAt4, widthDollarAt5, widthDollarAt6, widthDollarAt7, widthDollarAt8;
    public float widthDollarAt9, widthDollarAt10, widthDollarAt11, widthDollarAt12;
    public float widthDollarAt13, widthDollarAt14, widthDollarAt15, widthDollarAt16;

    // Bold widths (text sizes 4-8)
    public float boldSym1At4, boldSym1At5, boldSym1At6, boldSym1At7, boldSym1At8;
    /**
     * Bold widths exist only for sizes 4 to 8, the sizes for which bracketHeightForSize has its
     * own entries, and they are measured at that unscaled text size rather than a density-scaled
     * one.
     */
    public float boldSym2At4, boldSym2At5, boldSym2At6, boldSym2At7, boldSym2At8;
    public float boldSym3At4, boldSym3At5, boldSym3At6, boldSym3At7, boldSym3At8;
    public float boldSym4At4, boldSym4At5, boldSym4At6, boldSym4At7, boldSym4At8;
    public float boldDollarAt4, boldDollarAt5, boldDollarAt6, boldDollarAt7, boldDollarAt8;

    // ========================================================================
    // Singleton factory
    // ========================================================================

    public static NotationFontMetrics getInstance() {
        // The instance is built only once. Every cached width reflects AppSettings.density as it
        // was at this first call, and later changes to uiScale never update them.
        if (cachedInstance == null) {
            // Work happens on a local object and is published only at the end, so cachedInstance
            // is not handed out with unloaded typefaces or zero widths.
            NotationFontMetrics m = new NotationFontMetrics();
            // partsTypeface must be set before any measureTextWidth call below, because
            // Paint.setTypeface with null falls back to the default typeface and the widths would
            // then belong to another font; AppSettings.appContext must already be set.
            m.partsTypeface = Typeface.createFromAsset(AppSettings.appContext.getAssets(), "font/SCNotationParts.ttf");
            m.syncTypeface = Typeface.createFromAsset(AppSettings.appContext.getAssets(), "font/SCNotationSync.ttf");

            // Average glyph widths, measured over 1000 repetitions of each glyph
            String s;

            // U+03FF
            s = "";
            // A run of 1000 glyphs is measured because Rect.width() is an integer; dividing the
            // run width by 1000 keeps three decimals per glyph. Example: a run 6234 px wide gives
            // 6.234 px per glyph, where the bounds of a single glyph give only a whole number.
            for (int i = 0; i < 1000; i++) s += "\u03FF";
            // Regular widths use stemLengthForSize as the Paint text size, which already includes
            // AppSettings.density; at density 2 and size 4 the run is drawn at 60 px.
            m.widthSym1At4  = m.measureTextWidth(s, 4f, false) / 1000f;
            m.widthSym1At5  = m.measureTextWidth(s, 5f, false) / 1000f;
            m.widthSym1At6  = m.measureTextWidth(s, 6f, false) / 1000f;
            m.widthSym1At7  = m.measureTextWidth(s, 7f, false) / 1000f;
            m.widthSym1At8  = m.measureTextWidth(s, 8f, false) / 1000f;
            m.widthSym1At9  = m.measureTextWidth(s, 9f, false) / 1000f;
            m.widthSym1At10 = m.measureTextWidth(s, 10f, false) / 1000f;
            m.widthSym1At11 = m.measureTextWidth(s, 11f, false) / 1000f;
            m.widthSym1At12 = m.measureTextWidth(s, 12f, false) / 1000f;
            m.widthSym1At13 = m.measureTextWidth(s, 13f, false) / 1000f;
            m.widthSym1At14 = m.measureTextWidth(s, 14f, false) / 1000f;
            m.widthSym1At15 = m.measureTextWidth(s, 15f, false) / 1000f;
            m.widthSym1At16 = m.measureTextWidth(s, 16f, false) / 1000f;

            // Bold U+03FF
            m.boldSym1At4  = m.measureTextWidth(s, 4f, true) / 1000f;
            m.boldSym1At5  = m.measureTextWidth(s, 5f, true) / 1000f;
            m.boldSym1At6  = m.measureTextWidth(s, 6f, true) / 1000f;
            m.boldSym1At7  = m.measureTextWidth(s, 7f, true) / 1000f;
            m.boldSym1At8  = m.measureTextWidth(s, 8f, true) / 1000f;

            // & (U+0026)
            s = "";
            // s must be reset to empty before each new glyph; otherwise the run would still hold
            // the previous 1000 glyphs and every width would average two different glyphs.
            for (int i = 0; i < 1000; i++) s += "&";
            m.widthSym2At4  = m.measureTextWidth(s, 4f, false) / 1000f;
            m.widthSym2At5  = m.measureTextWidth(s, 5f, false) / 1000f;
            m.widthSym2At6  = m.measureTextWidth(s, 6f, false) / 1000f;
            m.widthSym2At7  = m.measureTextWidth(s, 7f, false) / 1000f;
            m.widthSym2At8  = m.measureTextWidth(s, 8f, false) / 1000f;
            m.widthSym2At9  = m.measureTextWidth(s, 9f, false) / 1000f;
            m.widthSym2At10 = m.measureTextWidth(s, 10f, false) / 1000f;
            m.widthSym2At11 = m.measureTextWidth(s, 11f, false) / 1000f;
            m.widthSym2At12 = m.measureTextWidth(s, 12f, false) / 1000f;
            m.widthSym2At13 = m.measureTextWidth(s, 13f, false) / 1000f;
            m.widthSym2At14 = m.measureTextWidth(s, 14f, false) / 1000f;
            m.widthSym2At15 = m.measureTextWidth(s, 15f, false) / 1000f;
            m.widthSym2At16 = m.measureTextWidth(s, 16f, false) / 1000f;

            // Bold passes reuse the same string s, measured at bracketHeightForSize; only sizes 4
            // to 8 are measured, since every larger size would map to the same fallback text size
            // of 22.
            m.boldSym2At4  = m.measureTextWidth(s, 4f, true) / 1000f;
            m.boldSym2At5  = m.measureTextWidth(s, 5f, true) / 1000f;
            m.boldSym2At6  = m.measureTextWidth(s, 6f, true) / 1000f;
            m.boldSym2At7  = m.measureTextWidth(s, 7f, true) / 1000f;
            m.boldSym2At8  = m.measureTextWidth(s, 8f, true) / 1000f;

            // U+0400
            s = "";
            // Same pattern for U+0400: a fresh 1000-glyph run, thirteen regular sizes, then five
            // bold sizes.
            for (int i = 0; i < 1000; i++) s += "\u0400";
            m.widthSym3At4  = m.measureTextWidth(s, 4f, false) / 1000f;
            m.widthSym3At5  = m.measureTextWidth(s, 5f, false) / 1000f;
            m.widthSym3At6  = m.measureTextWidth(s, 6f, false) / 1000f;
            m.widthSym3At7  = m.measureTextWidth(s, 7f, false) / 1000f;
            m.widthSym3At8  = m.measureTextWidth(s, 8f, false) / 1000f;
            m.widthSym3At9  = m.measureTextWidth(s, 9f, false) / 1000f;
            m.widthSym3At10 = m.measureTextWidth(s, 10f, false) / 1000f;
            m.widthSym3At11 = m.measureTextWidth(s, 11f, false) / 1000f;
            m.widthSym3At12 = m.measureTextWidth(s, 12f, false) / 1000f;
            m.widthSym3At13 = m.measureTextWidth(s, 13f, false) / 1000f;
            m.widthSym3At14 = m.measureTextWidth(s, 14f, false) / 1000f;
            m.widthSym3At15 = m.measureTextWidth(s, 15f, false) / 1000f;
            m.widthSym3At16 = m.measureTextWidth(s, 16f, false) / 1000f;

            m.boldSym3At4  = m.measureTextWidth(s, 4f, true) / 1000f;
            m.boldSym3At5  = m.measureTextWidth(s, 5f, true) / 1000f;
            m.boldSym3At6  = m.measureTextWidth(s, 6f, true) / 1000f;
            m.boldSym3At7  = m.measureTextWidth(s, 7f, true) / 1000f;
            m.boldSym3At8  = m.measureTextWidth(s, 8f, true) / 1000f;

            // U+0401
            s = "";
            for (int i = 0; i < 1000; i++) s += "\u0401";
            m.widthSym4At4  = m.measureTextWidth(s, 4f, false) / 1000f;
            m.widthSym4At5  = m.measureTextWidth(s, 5f, false) / 1000f;
            m.widthSym4At6  = m.measureTextWidth(s, 6f, false) / 1000f;
            m.widthSym4At7  = m.measureTextWidth(s, 7f, false) / 1000f;
            m.widthSym4At8  = m.measureTextWidth(s, 8f, false) / 1000f;
            m.widthSym4At9  = m.measureTextWidth(s, 9f, false) / 1000f;
            m.widthSym4At10 = m.measureTextWidth(s, 10f, false) / 1000f;
            m.widthSym4At11 = m.measureTextWidth(s, 11f, false) / 1000f;
            m.widthSym4At12 = m.measureTextWidth(s, 12f, false) / 1000f;
            m.widthSym4At13 = m.measureTextWidth(s, 13f, false) / 1000f;
            m.widthSym4At14 = m.measureTextWidth(s, 14f, false) / 1000f;
            m.widthSym4At15 = m.measureTextWidth(s, 15f, false) / 1000f;
            m.widthSym4At16 = m.measureTextWidth(s, 16f, false) / 1000f;

            m.boldSym4At4  = m.measureTextWidth(s, 4f, true) / 1000f;
            m.boldSym4At5  = m.measureTextWidth(s, 5f, true) / 1000f;
            m.boldSym4At6  = m.measureTextWidth(s, 6f, true) / 1000f;
            m.boldSym4At7  = m.measureTextWidth(s, 7f, true) / 1000f;
            m.boldSym4At8  = m.measureTextWidth(s, 8f, true) / 1000f;

            // $
            s = "";
            for (int i = 0; i < 1000; i++) s += "$";
            m.widthDollarAt4  = m.measureTextWidth(s, 4f, false) / 1000f;
            m.widthDollarAt5  = m.measureTextWidth(s, 5f, false) / 1000f;
            m.widthDollarAt6  = m.measureTextWidth(s, 6f, false) / 1000f;
            m.widthDollarAt7  = m.measureTextWidth(s, 7f, false) / 1000f;
            m.widthDollarAt8  = m.measureTextWidth(s, 8f, false) / 1000f;
            m.widthDollarAt9  = m.measureTextWidth(s, 9f, false) / 1000f;
            m.widthDollarAt10 = m.measureTextWidth(s, 10f, false) / 1000f;
            m.widthDollarAt11 = m.measureTextWidth(s, 11f, false) / 1000f;
            m.widthDollarAt12 = m.measureTextWidth(s, 12f, false) / 1000f;
            m.widthDollarAt13 = m.measureTextWidth(s, 13f, false) / 1000f;
            m.widthDollarAt14 = m.measureTextWidth(s, 14f, false) / 1000f;
            m.widthDollarAt15 = m.measureTextWidth(s, 15f, false) / 1000f;
            m.widthDollarAt16 = m.measureTextWidth(s, 16f, false) / 1000f;

            m.boldDollarAt4  = m.measureTextWidth(s, 4f, true) / 1000f;
            m.boldDollarAt5  = m.measureTextWidth(s, 5f, true) / 1000f;
            m.boldDollarAt6  = m.measureTextWidth(s, 6f, true) / 1000f;
            m.boldDollarAt7  = m.measureTextWidth(s, 7f, true) / 1000f;
            m.boldDollarAt8  = m.measureTextWidth(s, 8f, true) / 1000f;

            // Published after all 90 width fields (65 regular and 25 bold) and both eager
            // typefaces are filled.
            cachedInstance = m;
        }
        // Later calls return this same object without measuring again; the width fields are
        // public, so any later write to them is seen by every caller.
        return cachedInstance;
    }

    // ========================================================================
    // Measured glyph widths
    // ========================================================================

    /** U+0026 glyph width at given sizePx. */
    public float getSym2Width(float sizePx) {
        // Sizes match only by exact float equality, so 10f returns widthSym2At10 while 10.5f falls
        // through; any size that is not a whole number from 4 to 16 returns 0.
        if (sizePx == 4) return widthSym2At4;
        if (sizePx == 5) return widthSym2At5;
        if (sizePx == 6) return widthSym2At6;
        if (sizePx == 7) return widthSym2At7;
        if (sizePx == 8) return widthSym2At8;
        if (sizePx == 9) return widthSym2At9;
        if (sizePx == 10) return widthSym2At10;
        if (sizePx == 11) return widthSym2At11;
        if (sizePx == 12) return widthSym2At12;
        if (sizePx == 13) return widthSym2At13;
        if (sizePx == 14) return widthSym2At14;
        if (sizePx == 15) return widthSym2At15;
        if (sizePx == 16) return widthSym2At16;
        return 0;
    }

    /** Bold U+0026 width at given sizePx. */
    public float getBoldSym2Width(float sizePx) {
        // Only sizes 4 to 8 were measured in bold; any other size returns 0 rather than falling
        // back to the regular width.
        if (sizePx == 4) return boldSym2At4;
        if (sizePx == 5) return boldSym2At5;
        if (sizePx == 6) return boldSym2At6;
        if (sizePx == 7) return boldSym2At7;
        if (sizePx == 8) return boldSym2At8;
        return 0;
    }

    /** U+400 glyph width at given sizePx. */
    public float getSym3Width(float sizePx) {
        // Same exact-match lookup as getSym2Width over sizes 4 to 16.
        if (sizePx == 4) return widthSym3At4;
        if (sizePx == 5) return widthSym3At5;
        if (sizePx == 6) return widthSym3At6;
        if (sizePx == 7) return widthSym3At7;
        if (sizePx == 8) return widthSym3At8;
        if (sizePx == 9) return widthSym3At9;
        if (sizePx == 10) return widthSym3At10;
        if (sizePx == 11) return widthSym3At11;
        if (sizePx == 12) return widthSym3At12;
        if (sizePx == 13) return widthSym3At13;
        if (sizePx == 14) return widthSym3At14;
        if (sizePx == 15) return widthSym3At15;
        if (sizePx == 16) return widthSym3At16;
        // Unlike getSym2Width, an unmatched size here yields 1.0 rather than 0, so the caller gets
        // a width of 1 px.
        return 1.0f;
    }

    /** Bold U+400 width at given sizePx. */
    public float getBoldSym3Width(float sizePx) {
        if (sizePx == 4) return boldSym3At4;
        if (sizePx == 5) return boldSym3At5;
        if (sizePx == 6) return boldSym3At6;
        if (sizePx == 7) return boldSym3At7;
        if (sizePx == 8) return boldSym3At8;
        return 0;
    }

    /** U+401 glyph width at given sizePx. */
    public float getSym4Width(float sizePx) {
        if (sizePx == 4) return widthSym4At4;
        if (sizePx == 5) return widthSym4At5;
        if (sizePx == 6) return widthSym4At6;
        if (sizePx == 7) return widthSym4At7;
        if (sizePx == 8) return widthSym4At8;
        if (sizePx == 9) return widthSym4At9;
        if (sizePx == 10) return widthSym4At10;
        if (sizePx == 11) return widthSym4At11;
        if (sizePx == 12) return widthSym4At12;
        if (sizePx == 13) return widthSym4At13;
        if (sizePx == 14) return widthSym4At14;
        if (sizePx == 15) return widthSym4At15;
        if (sizePx == 16) return widthSym4At16;
        // Unmatched sizes return 1.0, as in getSym3Width and getDollarWidth; the bold getters
        // return 0 instead.
        return 1.0f;
    }

    /** Bold U+401 width at given sizePx. */
    public float getBoldSym4Width(float sizePx) {
        if (sizePx == 4) return boldSym4At4;
        if (sizePx == 5) return boldSym4At5;
        if (sizePx == 6) return boldSym4At6;
        if (sizePx == 7) return boldSym4At7;
        if (sizePx == 8) return boldSym4At8;
        return 0;
    }

    /** $ glyph width at given sizePx. */
    public float getDollarWidth(float sizePx) {
        if (sizePx == 4) return widthDollarAt4;
        if (sizePx == 5) return widthDollarAt5;
        if (sizePx == 6) return widthDollarAt6;
        if (sizePx == 7) return widthDollarAt7;
        if (sizePx == 8) return widthDollarAt8;
        if (sizePx == 9) return widthDollarAt9;
        if (sizePx == 10) return widthDollarAt10;
        if (sizePx == 11) return widthDollarAt11;
        if (sizePx == 12) return widthDollarAt12;
        if (sizePx == 13) return widthDollarAt13;
        if (sizePx == 14) return widthDollarAt14;
        if (sizePx == 15) return widthDollarAt15;
        if (sizePx == 16) return widthDollarAt16;
        return 1.0f;
    }

    /** Bold $ width at given sizePx. */
    public float getBoldDollarWidth(float sizePx) {
        if (sizePx == 4) return boldDollarAt4;
        if (sizePx == 5) return boldDollarAt5;
        if (sizePx == 6) return boldDollarAt6;
        if (sizePx == 7) return boldDollarAt7;
        if (sizePx == 8) return boldDollarAt8;
        return 0;
    }

    // ========================================================================
    // Face accessors (lazily initialized)
    // ========================================================================

    public Typeface getCarlitoTypeface() {
        // Loaded from assets on the first call and reused afterwards; AppSettings.appContext must
        // be set before that first call.
        if (carlitoFace == null) {
            carlitoFace = Typeface.createFromAsset(AppSettings.appContext.getAssets(), "font/Carlito.ttf");
        }
        return carlitoFace;
    }

    /**
     * Caches in carlitoItalicFace, a field apart from the carlitoItalicTypeface used by
     * getCarlitoForStyle, so each of these two paths creates its own Typeface object for the same
     * asset.
     */
    public Typeface getCarlitoItalicTypeface() {
        if (carlitoItalicFace == null) {
            carlitoItalicFace = Typeface.createFromAsset(AppSettings.appContext.getAssets(), "font/Carlito-Italic.ttf");
        }
        return carlitoItalicFace;
    }

    public Typeface getCarlitoBoldTypeface() {
        if (carlitoBoldFace == null) {
            carlitoBoldFace = Typeface.createFromAsset(AppSettings.appContext.getAssets(), "font/Carlito-Bold.ttf");
        }
        return carlitoBoldFace;
    }

    /**
     * Picks one of four Carlito faces. Bold and italic together take the first branch, and that
     * check order is what maps (true, true) to Carlito-BoldItalic rather than to italic alone.
     * Each face loads on its first request and is reused afterwards.
     */
    public Typeface getCarlitoForStyle(boolean isItalic, boolean isBold) {
        if (isItalic && isBold) {
            if (carlitoBoldItalicTypeface == null) {
                carlitoBoldItalicTypeface = Typeface.createFromAsset(AppSettings.appContext.getAssets(), "font/Carlito-BoldItalic.ttf");
            }
            return carlitoBoldItalicTypeface;
        } else if (isItalic) {
            if (carlitoItalicTypeface == null) {
                carlitoItalicTypeface = Typeface.createFromAsset(AppSettings.appContext.getAssets(), "font/Carlito-Italic.ttf");
            }
            return carlitoItalicTypeface;
        } else if (isBold) {
            if (carlitoBoldTypeface == null) {
                carlitoBoldTypeface = Typeface.createFromAsset(AppSettings.appContext.getAssets(), "font/Carlito-Bold.ttf");
            }
            return carlitoBoldTypeface;
        } else {
            if (carlitoTypeface == null) {
                carlitoTypeface = Typeface.createFromAsset(AppSettings.appContext.getAssets(), "font/Carlito.ttf");
            }
            return carlitoTypeface;
        }
    }

    /**
     * Loaded from the Amaranth asset on first request and kept for later calls.
     */
    public Typeface getAmaranthTypeface() {
        if (amaranthTypeface == null) {
            amaranthTypeface = Typeface.createFromAsset(AppSettings.appContext.getAssets(), "font/Amaranth.ttf");
        }
        return amaranthTypeface;
    }

    /**
     * Loaded from the SCChord asset on first request and kept for later calls.
     */
    public Typeface getChordTypeface() {
        if (chordTypeface == null) {
            chordTypeface = Typeface.createFromAsset(AppSettings.appContext.getAssets(), "font/SCChord.ttf");
        }
        return chordTypeface;
    }

    // ========================================================================
    // Measuring
    // ========================================================================

    /** Bounds width of the text in the parts typeface at the text size derived from sizePx. */
    public float measureTextWidth(String text, float sizePx, boolean bold) {
        // A new Paint and Rect are made on each call, so calls share no mutable state apart from
        // the instance's partsTypeface.
        Paint paint = new Paint();
        Rect bounds = new Rect();
        paint.setTypeface(partsTypeface);
        // The weight flag only picks the text size: regular uses stemLengthForSize, which is
        // density-scaled, and bold uses bracketHeightForSize, which is not. At sizePx 6 and
        // density 2, regular draws at 90 and bold at 33.75, both in partsTypeface.
        paint.setTextSize(bold ? bracketHeightForSize(sizePx) : stemLengthForSize(sizePx));
        // getTextBounds gives the ink bounding box of the whole run, from the left edge of the
        // first glyph to the right edge of the last, rather than a sum of advances.
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Returns whole pixels, because Rect.width() is an int; the caller's division by the glyph
        // count supplies the fractional part.
        return bounds.width();
    }

    // ========================================================================
    // Size-indexed layout values
    // ========================================================================

    /** UI-scaled value for text sizes 4-8; 20 (unscaled) otherwise. */
    public static float lineHeightForSize(float sizePx) {
        // Sizes 4 to 8 step by 2 from 10, times density; at density 2, size 6 gives 28. Every
        // other size returns a flat 20 without density.
        if (sizePx == 4f) return 10f * AppSettings.density;
        if (sizePx == 5f) return 12f * AppSettings.density;
        if (sizePx == 6f) return 14f * AppSettings.density;
        if (sizePx == 7f) return 16f * AppSettings.density;
        if (sizePx == 8f) return 18f * AppSettings.density;
        return 20f;
    }

    /** Text size multiplied by 2.75. */
    public static float scaleTo275(float sizePx) {
        // Example: size 4 gives 11 and size 16 gives 44.
        return sizePx * 2.75f;
    }

    /** Gap for text sizes 4-8; 8 otherwise. */
    public static float gapForSize(float sizePx) {
        // Twice the size for 4 to 8; larger sizes fall back to 8, the size-4 value, so size 9
        // gives less than size 8.
        if (sizePx == 4f) return 8f;
        if (sizePx == 5f) return 10f;
        if (sizePx == 6f) return 12f;
        if (sizePx == 7f) return 14f;
        if (sizePx == 8f) return 16f;
        return 8f;
    }

    /** Baseline offset for text sizes 4-8; 10 otherwise. */
    public static float baselineForSize(float sizePx) {
        // Rises by 0.5 per size from 7.5 at size 4; the fallback 10 is where that step lands at
        // size 9, and it stays fixed for larger sizes.
        if (sizePx == 4f) return 7.5f;
        if (sizePx == 5f) return 8f;
        if (sizePx == 6f) return 8.5f;
        if (sizePx == 7f) return 9f;
        if (sizePx == 8f) return 9.5f;
        return 10f;
    }

    /** Ascent for text sizes 4-8; 14 otherwise. */
    public static float ascentForSize(float sizePx) {
        // 11.5 plus 0.5 per size above 4; the fallback 14 continues the step at size 9 and then
        // stays fixed.
        if (sizePx == 4f) return 11.5f;
        if (sizePx == 5f) return 12f;
        if (sizePx == 6f) return 12.5f;
        if (sizePx == 7f) return 13f;
        if (sizePx == 8f) return 13.5f;
        return 14f;
    }

    /** Descent for text sizes 4-8; 8 otherwise. */
    public static float descentForSize(float sizePx) {
        // 8 plus 0.5 per size above 4, giving 10 at size 8; other sizes fall back to 8, the size-4
        // value.
        if (sizePx == 4f) return 8f;
        if (sizePx == 5f) return 8.5f;
        if (sizePx == 6f) return 9f;
        if (sizePx == 7f) return 9.5f;
        if (sizePx == 8f) return 10f;
        return 8f;
    }

    /** Advance for a position; the step count depends on the mood. */
    public static float advanceForPosition(int position, Mood mood, float textSize, float lineSpacing, boolean includeStyles) {
        // The base step count is 17 minus position; mood C uses 18 and mood F uses 19, and any
        // other mood keeps 17. Positions above the base give a negative gap, which pulls the
        // advance below textSize.
        int gap = 17 - position;
        if (mood == Mood.C) gap = 18 - position;
        else if (mood == Mood.F) gap = 19 - position;
        // The sum is computed in double and then cast. Example: position 5, Mood.C, textSize 10,
        // lineSpacing 2 and includeStyles false give a gap of 13, so 26 + 10 + 0.6 = 36.6; with
        // includeStyles true the 0.3 × lineSpacing term drops and the result is 36.
        float advance = (float) (gap * lineSpacing + textSize + (includeStyles ? 0.0 : lineSpacing * 0.3));
        return advance;
    }

    /** Unscaled text size of the 15ma/15mb octave labels: two above the staff text size. */
    public static float octaveTextSizeForSize(float textSize) {
        // Example: size 10 gives 12; no density factor is applied.
        return textSize + 2.0F;
    }

    /** Unscaled stroke width of dashed lines: half the line thickness (0.6 + 0.1 × size). */
    public static float dashStrokeWidthForSize(float textSize) {
        // Example: size 10 gives (0.6 + 1.0) / 2 = 0.8.
        return (0.6F + 0.1F * textSize) / 2.0F;
    }

    /** Unscaled text size of the tempo marking: 1.4 times the staff text size. */
    public static float tempoTextSize(float textSize) {
        // Example: size 12 gives 16.8.
        return textSize * 1.4F;
    }

    /** UI-scaled thickness for text size 4-16; 1 (unscaled) otherwise. */
    public static float thicknessForSize(float textSize) {
        // 1.0 plus 0.1 per size above 4, times density; at density 2, size 10 gives 3.2. Any other
        // size returns 1.0 without density.
        if (textSize == 4f) return AppSettings.density * 1.0f;
        if (textSize == 5f) return AppSettings.density * 1.1f;
        if (textSize == 6f) return AppSettings.density * 1.2f;
        if (textSize == 7f) return AppSettings.density * 1.3f;
        if (textSize == 8f) return AppSettings.density * 1.4f;
        if (textSize == 9f) return AppSettings.density * 1.5f;
        if (textSize == 10f) return AppSettings.density * 1.6f;
        if (textSize == 11f) return AppSettings.density * 1.7f;
        if (textSize == 12f) return AppSettings.density * 1.8f;
        if (textSize == 13f) return AppSettings.density * 1.9f;
        if (textSize == 14f) return AppSettings.density * 2.0f;
        if (textSize == 15f) return AppSettings.density * 2.1f;
        if (textSize == 16f) return AppSettings.density * 2.2f;
        return 1.0f;
    }

    /** Flag height for text sizes 4-8; 1.25 times the text size otherwise. */
    public static float flagHeightForSize(float textSize) {
        // Table values cover sizes 4 to 8; beyond that the formula applies, so size 9 gives 11.25
        // and size 10 gives 12.5.
        if (textSize == 4f) return 5.0f;
        if (textSize == 5f) return 7.0f;
        if (textSize == 6f) return 8.0f;
        if (textSize == 7f) return 9.0f;
        if (textSize == 8f) return 11.0f;
        return textSize * 1.25f;
    }

    /** UI-scaled gap width, 1.5 times the text size. */
    public static float gapWidthForSize(float textSize) {
        // A formula with no table, so it applies to any size; at density 1.5, size 8 gives 18.
        return AppSettings.density * (textSize * 1.5f);
    }

    /** Barline width for text sizes 4-9; 12.5 otherwise. */
    public static float barlineWidthForSize(float textSize) {
        // Rises by half steps for sizes 4 to 7, then reaches 10 at size 8 and 12 at size 9; every
        // other size, including sizes below 4, returns 12.5.
        if (textSize == 4f) return 7.5f;
        if (textSize == 5f) return 8.0f;
        if (textSize == 6f) return 8.5f;
        if (textSize == 7f) return 9.0f;
        if (textSize == 8f) return 10.0f;
        if (textSize == 9f) return 12.0f;
        return 12.5f;
    }

    /** UI-scaled space width for text size 4-16. */
    public static float spaceWidthForSize(float textSize) {
        // 9.5 plus 0.5 per size above 4, times density; at density 2, size 10 gives 25. Unmatched
        // sizes get the size-4 value, still density-scaled.
        if (textSize == 4f) return AppSettings.density * 9.5f;
        if (textSize == 5f) return AppSettings.density * 10f;
        if (textSize == 6f) return AppSettings.density * 10.5f;
        if (textSize == 7f) return AppSettings.density * 11f;
        if (textSize == 8f) return AppSettings.density * 11.5f;
        if (textSize == 9f) return AppSettings.density * 12f;
        if (textSize == 10f) return AppSettings.density * 12.5f;
        if (textSize == 11f) return AppSettings.density * 13f;
        if (textSize == 12f) return AppSettings.density * 13.5f;
        if (textSize == 13f) return AppSettings.density * 14f;
        if (textSize == 14f) return AppSettings.density * 14.5f;
        if (textSize == 15f) return AppSettings.density * 15f;
        if (textSize == 16f) return AppSettings.density * 15.5f;
        return AppSettings.density * 9.5f;
    }

    /** Scale factor for text size 4-16; 1 otherwise. */
    public static float scaleFactorForSize(float textSize) {
        // A per-size table rather than a formula: size 10 gives 1.05, below the 1.1 of size 9, and
        // from there values rise by 0.05 to 1.35 at size 16. Other sizes give 1.0.
        if (textSize == 4f) return 0.6f;
        if (textSize == 5f) return 0.7f;
        if (textSize == 6f) return .85f;
        if (textSize == 7f) return 0.975f;
        if (textSize == 8f) return 1.05f;
        if (textSize == 9f) return 1.1f;
        if (textSize == 10f) return 1.05f;
        if (textSize == 11f) return 1.1f;
        if (textSize == 12f) return 1.15f;
        if (textSize == 13f) return 1.2f;
        if (textSize == 14f) return 1.25f;
        if (textSize == 15f) return 1.3f;
        if (textSize == 16f) return 1.35f;
        return 1.0f;
    }

    /** UI-scaled clef height for text size 4-16; 24 (unscaled) otherwise. */
    public static float clefHeightForSize(float textSize) {
        // Sizes 5 to 16 give 3 × size, times density, and size 4 gives 10. Unmatched sizes return
        // 24 without density, so the fallback does not follow the screen scale.
        if (textSize == 4f) return AppSettings.density * 10f;
        if (textSize == 5f) return AppSettings.density * 15f;
        if (textSize == 6f) return AppSettings.density * 18f;
        if (textSize == 7f) return AppSettings.density * 21f;
        if (textSize == 8f) return AppSettings.density * 24f;
        if (textSize == 9f) return AppSettings.density * 27f;
        if (textSize == 10f) return AppSettings.density * 30f;
        if (textSize == 11f) return AppSettings.density * 33f;
        if (textSize == 12f) return AppSettings.density * 36f;
        if (textSize == 13f) return AppSettings.density * 39f;
        if (textSize == 14f) return AppSettings.density * 42f;
        if (textSize == 15f) return AppSettings.density * 45f;
        if (textSize == 16f) return AppSettings.density * 48f;
        return 24f;
    }

    /** Value for text sizes 4-8; 22 otherwise. Also the text size for bold width measuring. */
    public static float bracketHeightForSize(float textSize) {
        // Values are about 5.625 × size, cut to two decimals (28.12, 39.37). measureTextWidth uses
        // this as the bold Paint text size, and no density is applied.
        if (textSize == 4f) return 22.5f;
        if (textSize == 5f) return 28.12f;
        if (textSize == 6f) return 33.75f;
        if (textSize == 7f) return 39.37f;
        if (textSize == 8f) return 45.0f;
        return 22f;
    }

    /** UI-scaled text size of the parts typeface for text size 4-16; 30 times the UI scale otherwise. */
    public static float stemLengthForSize(float textSize) {
        // 7.5 × size, times density; at density 1.5, size 8 gives 90. This is the Paint text size
        // for every regular width measured in getInstance, and unmatched sizes get the size-4
        // value.
        if (textSize == 4f) return AppSettings.density * 30f;
        if (textSize == 5f) return AppSettings.density * 37.5f;
        if (textSize == 6f) return AppSettings.density * 45f;
        if (textSize == 7f) return AppSettings.density * 52.5f;
        if (textSize == 8f) return AppSettings.density * 60f;
        if (textSize == 9f) return AppSettings.density * 67.5f;
        if (textSize == 10f) return AppSettings.density * 75f;
        if (textSize == 11f) return AppSettings.density * 82.5f;
        if (textSize == 12f) return AppSettings.density * 90f;
        if (textSize == 13f) return AppSettings.density * 97.5f;
        if (textSize == 14f) return AppSettings.density * 105f;
        if (textSize == 15f) return AppSettings.density * 112.5f;
        if (textSize == 16f) return AppSettings.density * 120f;
        return AppSettings.density * 30f;
    }
}
