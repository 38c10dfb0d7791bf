/*
 * Supplies the typefaces and size metrics that drawing code uses to lay out music staves, both on
 * screen and for PDF output. One lazily created instance loads the staff and keyboard typefaces
 * from app assets, then measures five staff-font characters at staff sizes 4–16 for screen and 4–8
 * for PDF, caching each average width in its own per-size field. Getters for those widths, and
 * lookup tables for font sizes, stem and beam thickness and staff heights, match the staff size by
 * exact float equality and fall back to a fixed value otherwise. Most screen values are multiplied
 * by ApplicationData.density, while PDF values never are. Text, chord, dynamic and fingering
 * typefaces are loaded only when first requested and then kept.
 */
package com.sc.scorecreator.render.helper;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.sc.scorecreator.model.music.Clef;

/**
 * Every public metric getter here takes the staff size (an integral value from 4 to 16), even
 * where the parameter is called fontSize. That size is turned into a real font size only inside
 * getFontSizeOfStaffSize and its PDF twin.
 */
public class MusicStaffFontFactory {

    /**
     * Shared instance, created on the first getInstance call and reused for the life of the
     * process; every cached typeface and width below lives on it.
     */
    static MusicStaffFontFactory INSTANCE;

    /**
     * Loaded in the constructor and never reassigned, so it is non-null once getInstance has
     * returned; getTextWidth always measures with this typeface.
     */
    Typeface staffFont;
    Typeface keyboardFont;
    /**
     * This and the remaining typeface fields start null and are each filled on the first call to
     * their getter, so an asset is read at most once per field.
     */
    Typeface dynamicFont;
    Typeface chordFont;
    Typeface fingerNumberFont;
    Typeface fingerPluckFont;
    Typeface textFont;
    Typeface textFontBold;
    Typeface textFontBoldItalic;
    Typeface textFontItalic;

    /**
     * Average per-character ink width of a run of one staff-font character, in screen pixels, for
     * staff sizes 4–16. It stays 0 until calculateNoteCharWidths runs from the constructor.
     */
    private float emptyNoteCharWidthSize4 = 0;
    private float emptyNoteCharWidthSize5 = 0;
    private float emptyNoteCharWidthSize6 = 0;
    private float emptyNoteCharWidthSize7 = 0;
    private float emptyNoteCharWidthSize8 = 0;
    private float emptyNoteCharWidthSize9 = 0;
    private float emptyNoteCharWidthSize10 = 0;
    private float emptyNoteCharWidthSize11 = 0;
    private float emptyNoteCharWidthSize12 = 0;
    private float emptyNoteCharWidthSize13 = 0;
    private float emptyNoteCharWidthSize14 = 0;
    private float emptyNoteCharWidthSize15 = 0;
    private float emptyNoteCharWidthSize16 = 0;

    /**
     * Same per-size cache for a second character, read back through
     * getBarLineSingleWidthOfFontSize.
     */
    private float barLineSingleWidthSize4 = 0;
    private float barLineSingleWidthSize5 = 0;
    private float barLineSingleWidthSize6 = 0;
    private float barLineSingleWidthSize7 = 0;
    private float barLineSingleWidthSize8 = 0;
    private float barLineSingleWidthSize9 = 0;
    private float barLineSingleWidthSize10 = 0;
    private float barLineSingleWidthSize11 = 0;
    private float barLineSingleWidthSize12 = 0;
    private float barLineSingleWidthSize13 = 0;
    private float barLineSingleWidthSize14 = 0;
    private float barLineSingleWidthSize15 = 0;
    private float barLineSingleWidthSize16 = 0;

    /**
     * Per-size cache for a third character, read back through getBarLineDoubleWidthOfFontSize.
     */
    private float barLineDoubleWidthSize4 = 0;
    private float barLineDoubleWidthSize5 = 0;
    private float barLineDoubleWidthSize6 = 0;
    private float barLineDoubleWidthSize7 = 0;
    private float barLineDoubleWidthSize8 = 0;
    private float barLineDoubleWidthSize9 = 0;
    private float barLineDoubleWidthSize10 = 0;
    private float barLineDoubleWidthSize11 = 0;
    private float barLineDoubleWidthSize12 = 0;
    private float barLineDoubleWidthSize13 = 0;
    private float barLineDoubleWidthSize14 = 0;
    private float barLineDoubleWidthSize15 = 0;
    private float barLineDoubleWidthSize16 = 0;

    /**
     * Per-size cache for a fourth character, read back through getBarLineFinalWidthOfFontSize.
     */
    private float barLineFinalWidthSize4 = 0;
    private float barLineFinalWidthSize5 = 0;
    private float barLineFinalWidthSize6 = 0;
    private float barLineFinalWidthSize7 = 0;
    private float barLineFinalWidthSize8 = 0;
    private float barLineFinalWidthSize9 = 0;
    private float barLineFinalWidthSize10 = 0;
    private float barLineFinalWidthSize11 = 0;
    private float barLineFinalWidthSize12 = 0;
    private float barLineFinalWidthSize13 = 0;
    private float barLineFinalWidthSize14 = 0;
    private float barLineFinalWidthSize15 = 0;
    private float barLineFinalWidthSize16 = 0;

    /**
     * Per-size cache for a fifth character, read back through getRepeatEndWidthOfFontSize.
     */
    private float repeatEndWidthSize4 = 0;
    private float repeatEndWidthSize5 = 0;
    private float repeatEndWidthSize6 = 0;
    private float repeatEndWidthSize7 = 0;
    private float repeatEndWidthSize8 = 0;
    private float repeatEndWidthSize9 = 0;
    private float repeatEndWidthSize10 = 0;
    private float repeatEndWidthSize11 = 0;
    private float repeatEndWidthSize12 = 0;
    private float repeatEndWidthSize13 = 0;
    private float repeatEndWidthSize14 = 0;
    private float repeatEndWidthSize15 = 0;
    private float repeatEndWidthSize16 = 0;

    /**
     * The PDF caches cover only staff sizes 4 to 8, matching the only sizes
     * getFontSizeOfStaffSizePDF maps explicitly. Their getters return 0 for any other size.
     */
    private float emptyNoteCharWidthSize4PDF = 0;
    private float emptyNoteCharWidthSize5PDF = 0;
    private float emptyNoteCharWidthSize6PDF = 0;
    private float emptyNoteCharWidthSize7PDF = 0;
    private float emptyNoteCharWidthSize8PDF = 0;

    private float barLineSingleWidthSize4PDF = 0;
    private float barLineSingleWidthSize5PDF = 0;
    private float barLineSingleWidthSize6PDF = 0;
    private float barLineSingleWidthSize7PDF = 0;
    private float barLineSingleWidthSize8PDF = 0;

    private float barLineDoubleWidthSize4PDF = 0;
    private float barLineDoubleWidthSize5PDF = 0;
    private float barLineDoubleWidthSize6PDF = 0;
    private float barLineDoubleWidthSize7PDF = 0;
    private float barLineDoubleWidthSize8PDF = 0;

    private float barLineFinalWidthSize4PDF = 0;
    private float barLineFinalWidthSize5PDF = 0;
    private float barLineFinalWidthSize6PDF = 0;
    private float barLineFinalWidthSize7PDF = 0;
    private float barLineFinalWidthSize8PDF = 0;

    private float repeatEndWidthSize4PDF = 0;
    private float repeatEndWidthSize5PDF = 0;
    private float repeatEndWidthSize6PDF = 0;
    private float repeatEndWidthSize7PDF = 0;
    private float repeatEndWidthSize8PDF = 0;


    /**
     * Private, so instances come only from getInstance. ApplicationData.appContext must already be
     * set, because the assets are read from it here. The same holds for ApplicationData.density,
     * which the width measurement reads.
     */
    private MusicStaffFontFactory() {
        staffFont = Typeface.createFromAsset(ApplicationData.appContext.getAssets(), "font/MusiQwikPTParts.ttf");
        keyboardFont = Typeface.createFromAsset(ApplicationData.appContext.getAssets(), "font/MusiSyncPTm.ttf");
        // This must run after staffFont is assigned, because getTextWidth sets staffFont on its
        // Paint. If the order were swapped, every cached width would be measured without the staff
        // typeface.
        calculateNoteCharWidths();
    }

    /**
     * The check and the assignment are not synchronized, so the first call is expected to come
     * from one thread. Later calls just return the cached instance.
     */
    public static MusicStaffFontFactory getInstance() {
        if (INSTANCE == null) INSTANCE = new MusicStaffFontFactory();
        return INSTANCE;
    }

    // Average glyph widths are measured over a run of 1000 characters
    private void calculateNoteCharWidths() {
        // Each block builds a run of 1000 copies of one character, measures it at every size and
        // divides by 1000. The average spreads the inter-glyph gaps across the glyphs. For
        // example, a run whose bounds are 11000 px wide gives 11 px per character.
        String tempString = "";
        for (int i = 0; i < 1000; i++) {
            tempString += "\u03ff";
        }
        // getTextWidth treats the size argument as a staff size, so 4f here means staff size 4,
        // which is drawn at 30 × density px.
        emptyNoteCharWidthSize4 = getTextWidth(tempString, 4f, false) / 1000;
        emptyNoteCharWidthSize5 = getTextWidth(tempString, 5f, false) / 1000;
        emptyNoteCharWidthSize6 = getTextWidth(tempString, 6f, false) / 1000;
        emptyNoteCharWidthSize7 = getTextWidth(tempString, 7f, false) / 1000;
        emptyNoteCharWidthSize8 = getTextWidth(tempString, 8f, false) / 1000;
        emptyNoteCharWidthSize9 = getTextWidth(tempString, 9f, false) / 1000;
        emptyNoteCharWidthSize10 = getTextWidth(tempString, 10f, false) / 1000;
        emptyNoteCharWidthSize11 = getTextWidth(tempString, 11f, false) / 1000;
        emptyNoteCharWidthSize12 = getTextWidth(tempString, 12f, false) / 1000;
        emptyNoteCharWidthSize13 = getTextWidth(tempString, 13f, false) / 1000;
        emptyNoteCharWidthSize14 = getTextWidth(tempString, 14f, false) / 1000;
        emptyNoteCharWidthSize15 = getTextWidth(tempString, 15f, false) / 1000;
        emptyNoteCharWidthSize16 = getTextWidth(tempString, 16f, false) / 1000;

        // The true flag makes getTextWidth use the PDF font-size table. Only sizes 4–8 are
        // measured because that table has distinct entries for those sizes alone.
        emptyNoteCharWidthSize4PDF = getTextWidth(tempString, 4f, true) / 1000;
        emptyNoteCharWidthSize5PDF = getTextWidth(tempString, 5f, true) / 1000;
        emptyNoteCharWidthSize6PDF = getTextWidth(tempString, 6f, true) / 1000;
        emptyNoteCharWidthSize7PDF = getTextWidth(tempString, 7f, true) / 1000;
        emptyNoteCharWidthSize8PDF = getTextWidth(tempString, 8f, true) / 1000;

        // The string is rebuilt from empty before each new character, so each run holds 1000
        // copies of a single character and nothing else.
        tempString = "";
        for (int i = 0; i < 1000; i++) {
            tempString += "&";
        }

        barLineSingleWidthSize4 = getTextWidth(tempString, 4f, false) / 1000;
        barLineSingleWidthSize5 = getTextWidth(tempString, 5f, false) / 1000;
        barLineSingleWidthSize6 = getTextWidth(tempString, 6f, false) / 1000;
        barLineSingleWidthSize7 = getTextWidth(tempString, 7f, false) / 1000;
        barLineSingleWidthSize8 = getTextWidth(tempString, 8f, false) / 1000;
        barLineSingleWidthSize9 = getTextWidth(tempString, 9f, false) / 1000;
        barLineSingleWidthSize10 = getTextWidth(tempString, 10f, false) / 1000;
        barLineSingleWidthSize11 = getTextWidth(tempString, 11f, false) / 1000;
        barLineSingleWidthSize12 = getTextWidth(tempString, 12f, false) / 1000;
        barLineSingleWidthSize13 = getTextWidth(tempString, 13f, false) / 1000;
        barLineSingleWidthSize14 = getTextWidth(tempString, 14f, false) / 1000;
        barLineSingleWidthSize15 = getTextWidth(tempString, 15f, false) / 1000;
        barLineSingleWidthSize16 = getTextWidth(tempString, 16f, false) / 1000;

        barLineSingleWidthSize4PDF = getTextWidth(tempString, 4f, true) / 1000;
        barLineSingleWidthSize5PDF = getTextWidth(tempString, 5f, true) / 1000;
        barLineSingleWidthSize6PDF = getTextWidth(tempString, 6f, true) / 1000;
        barLineSingleWidthSize7PDF = getTextWidth(tempString, 7f, true) / 1000;
        barLineSingleWidthSize8PDF = getTextWidth(tempString, 8f, true) / 1000;

        // Same measurement for the third character, stored in the barLineDouble caches.
        tempString = "";
        for (int i = 0; i < 1000; i++) {
            tempString += "\u0400";
        }

        barLineDoubleWidthSize4 = getTextWidth(tempString, 4f, false) / 1000;
        barLineDoubleWidthSize5 = getTextWidth(tempString, 5f, false) / 1000;
        barLineDoubleWidthSize6 = getTextWidth(tempString, 6f, false) / 1000;
        barLineDoubleWidthSize7 = getTextWidth(tempString, 7f, false) / 1000;
        barLineDoubleWidthSize8 = getTextWidth(tempString, 8f, false) / 1000;
        barLineDoubleWidthSize9 = getTextWidth(tempString, 9f, false) / 1000;
        barLineDoubleWidthSize10 = getTextWidth(tempString, 10f, false) / 1000;
        barLineDoubleWidthSize11 = getTextWidth(tempString, 11f, false) / 1000;
        barLineDoubleWidthSize12 = getTextWidth(tempString, 12f, false) / 1000;
        barLineDoubleWidthSize13 = getTextWidth(tempString, 13f, false) / 1000;
        barLineDoubleWidthSize14 = getTextWidth(tempString, 14f, false) / 1000;
        barLineDoubleWidthSize15 = getTextWidth(tempString, 15f, false) / 1000;
        barLineDoubleWidthSize16 = getTextWidth(tempString, 16f, false) / 1000;

        barLineDoubleWidthSize4PDF = getTextWidth(tempString, 4f, true) / 1000;
        barLineDoubleWidthSize5PDF = getTextWidth(tempString, 5f, true) / 1000;
        barLineDoubleWidthSize6PDF = getTextWidth(tempString, 6f, true) / 1000;
        barLineDoubleWidthSize7PDF = getTextWidth(tempString, 7f, true) / 1000;
        barLineDoubleWidthSize8PDF = getTextWidth(tempString, 8f, true) / 1000;

        // Same measurement for the fourth character, stored in the barLineFinal caches.
        tempString = "";
        for (int i = 0; i < 1000; i++) {
            tempString += "\u0401";
        }

        barLineFinalWidthSize4 = getTextWidth(tempString, 4f, false) / 1000;
        barLineFinalWidthSize5 = getTextWidth(tempString, 5f, false) / 1000;
        barLineFinalWidthSize6 = getTextWidth(tempString, 6f, false) / 1000;
        barLineFinalWidthSize7 = getTextWidth(tempString, 7f, false) / 1000;
        barLineFinalWidthSize8 = getTextWidth(tempString, 8f, false) / 1000;
        barLineFinalWidthSize9 = getTextWidth(tempString, 9f, false) / 1000;
        barLineFinalWidthSize10 = getTextWidth(tempString, 10f, false) / 1000;
        barLineFinalWidthSize11 = getTextWidth(tempString, 11f, false) / 1000;
        barLineFinalWidthSize12 = getTextWidth(tempString, 12f, false) / 1000;
        barLineFinalWidthSize13 = getTextWidth(tempString, 13f, false) / 1000;
        barLineFinalWidthSize14 = getTextWidth(tempString, 14f, false) / 1000;
        barLineFinalWidthSize15 = getTextWidth(tempString, 15f, false) / 1000;
        barLineFinalWidthSize16 = getTextWidth(tempString, 16f, false) / 1000;

        barLineFinalWidthSize4PDF = getTextWidth(tempString, 4f, true) / 1000;
        barLineFinalWidthSize5PDF = getTextWidth(tempString, 5f, true) / 1000;
        barLineFinalWidthSize6PDF = getTextWidth(tempString, 6f, true) / 1000;
        barLineFinalWidthSize7PDF = getTextWidth(tempString, 7f, true) / 1000;
        barLineFinalWidthSize8PDF = getTextWidth(tempString, 8f, true) / 1000;

        // Same measurement for the fifth character, stored in the repeatEnd caches.
        tempString = "";
        for (int i = 0; i < 1000; i++) {
            tempString += "$";
        }

        repeatEndWidthSize4 = getTextWidth(tempString, 4f, false) / 1000;
        repeatEndWidthSize5 = getTextWidth(tempString, 5f, false) / 1000;
        repeatEndWidthSize6 = getTextWidth(tempString, 6f, false) / 1000;
        repeatEndWidthSize7 = getTextWidth(tempString, 7f, false) / 1000;
        repeatEndWidthSize8 = getTextWidth(tempString, 8f, false) / 1000;
        repeatEndWidthSize9 = getTextWidth(tempString, 9f, false) / 1000;
        repeatEndWidthSize10 = getTextWidth(tempString, 10f, false) / 1000;
        repeatEndWidthSize11 = getTextWidth(tempString, 11f, false) / 1000;
        repeatEndWidthSize12 = getTextWidth(tempString, 12f, false) / 1000;
        repeatEndWidthSize13 = getTextWidth(tempString, 13f, false) / 1000;
        repeatEndWidthSize14 = getTextWidth(tempString, 14f, false) / 1000;
        repeatEndWidthSize15 = getTextWidth(tempString, 15f, false) / 1000;
        repeatEndWidthSize16 = getTextWidth(tempString, 16f, false) / 1000;

        repeatEndWidthSize4PDF = getTextWidth(tempString, 4f, true) / 1000;
        repeatEndWidthSize5PDF = getTextWidth(tempString, 5f, true) / 1000;
        repeatEndWidthSize6PDF = getTextWidth(tempString, 6f, true) / 1000;
        repeatEndWidthSize7PDF = getTextWidth(tempString, 7f, true) / 1000;
        repeatEndWidthSize8PDF = getTextWidth(tempString, 8f, true) / 1000;
    }

    public Typeface getStaffFont() {
        return staffFont;
    }

    public Typeface getKeyboardFont() {
        return keyboardFont;
    }

    /**
     * Maps staff size s to 7.5 × s × density, so staff size 6 at density 2 gives 45 × 2 = 90 px.
     * Non-integral sizes and sizes outside 4–16 fall back to the size-4 value, 30 × density.
     */
    public float getFontSizeOfStaffSize(float staffSize) {
        float FONT_SIZE;
        if (staffSize == 4) {
            FONT_SIZE = 30f * ApplicationData.density;
        } else if (staffSize == 5) {
            FONT_SIZE = 37.5f * ApplicationData.density;
        } else if (staffSize == 6) {
            FONT_SIZE = 45f * ApplicationData.density;
        } else if (staffSize == 7) {
            FONT_SIZE = 52.5f * ApplicationData.density;
        } else if (staffSize == 8) {
            FONT_SIZE = 60f * ApplicationData.density;
        } else if (staffSize == 9) {
            FONT_SIZE = 67.5f * ApplicationData.density;
        } else if (staffSize == 10) {
            FONT_SIZE = 75f * ApplicationData.density;
        } else if (staffSize == 11) {
            FONT_SIZE = 82.5f * ApplicationData.density;
        } else if (staffSize == 12) {
            FONT_SIZE = 90f * ApplicationData.density;
        } else if (staffSize == 13) {
            FONT_SIZE = 97.5f * ApplicationData.density;
        } else if (staffSize == 14) {
            FONT_SIZE = 105f * ApplicationData.density;
        } else if (staffSize == 15) {
            FONT_SIZE = 112.5f * ApplicationData.density;
        } else if (staffSize == 16) {
            FONT_SIZE = 120f * ApplicationData.density;
        } else {
            FONT_SIZE = 30f * ApplicationData.density;
        }
        return FONT_SIZE;
    }

    /**
     * PDF sizes follow roughly 5.625 × s for s from 4 to 8, so 8 gives 45. Any other value returns
     * 22, not the 22.5 used for size 4.
     */
    public float getFontSizeOfStaffSizePDF(float staffSize) {
        float FONT_SIZE;
        if (staffSize == 4) {
            FONT_SIZE = 22.5f;
        } else if (staffSize == 5) {
            FONT_SIZE = 28.12f;
        } else if (staffSize == 6) {
            FONT_SIZE = 33.75f;
        } else if (staffSize == 7) {
            FONT_SIZE = 39.37f;
        } else if (staffSize == 8) {
            FONT_SIZE = 45f;
        } else {
            FONT_SIZE = 22f;
        }
        return FONT_SIZE;
    }

    /**
     * Tempo text uses 7 × s × density for s from 4 to 16, so size 10 gives 70 × density. Unmatched
     * sizes use the size-4 value.
     */
    public float getTempoFontSizeOfStaffSize(float staffSize) {
        float FONT_SIZE;
        if (staffSize == 4) {
            FONT_SIZE = 28f * ApplicationData.density;
        } else if (staffSize == 5) {
            FONT_SIZE = 35f * ApplicationData.density;
        } else if (staffSize == 6) {
            FONT_SIZE = 42f * ApplicationData.density;
        } else if (staffSize == 7) {
            FONT_SIZE = 49f * ApplicationData.density;
        } else if (staffSize == 8) {
            FONT_SIZE = 56f * ApplicationData.density;
        } else if (staffSize == 9) {
            FONT_SIZE = 63f * ApplicationData.density;
        } else if (staffSize == 10) {
            FONT_SIZE = 70f * ApplicationData.density;
        } else if (staffSize == 11) {
            FONT_SIZE = 77f * ApplicationData.density;
        } else if (staffSize == 12) {
            FONT_SIZE = 84f * ApplicationData.density;
        } else if (staffSize == 13) {
            FONT_SIZE = 91f * ApplicationData.density;
        } else if (staffSize == 14) {
            FONT_SIZE = 98f * ApplicationData.density;
        } else if (staffSize == 15) {
            FONT_SIZE = 105f * ApplicationData.density;
        } else if (staffSize == 16) {
            FONT_SIZE = 112f * ApplicationData.density;
        } else {
            FONT_SIZE = 28f * ApplicationData.density;
        }
        return FONT_SIZE;
    }

    /**
     * PDF tempo size is 5 × s for s from 4 to 8, falling back to 20, the size-4 value.
     */
    public float getTempoFontSizeOfStaffSizePDF(float staffSize) {
        float FONT_SIZE;
        if (staffSize == 4) {
            FONT_SIZE = 20f;
        } else if (staffSize == 5) {
            FONT_SIZE = 25f;
        } else if (staffSize == 6) {
            FONT_SIZE = 30f;
        } else if (staffSize == 7) {
            FONT_SIZE = 35f;
        } else if (staffSize == 8) {
            FONT_SIZE = 40f;
        } else {
            FONT_SIZE = 20f;
        }
        return FONT_SIZE;
    }

    /**
     * Sizes 5–16 give 3 × s × density and size 4 gives 10 × density. Any other value returns a
     * fixed 24 that is not multiplied by density.
     */
    public float getTempoValueFontSizeOfStaffSize(float staffSize) {
        if (staffSize == 4) {
            return 10f * ApplicationData.density;
        } else if (staffSize == 5) {
            return 15f * ApplicationData.density;
        } else if (staffSize == 6) {
            return 18f * ApplicationData.density;
        } else if (staffSize == 7) {
            return 21f * ApplicationData.density;
        } else if (staffSize == 8) {
            return 24f * ApplicationData.density;
        } else if (staffSize == 9) {
            return 27f * ApplicationData.density;
        } else if (staffSize == 10) {
            return 30f * ApplicationData.density;
        } else if (staffSize == 11) {
            return 33f * ApplicationData.density;
        } else if (staffSize == 12) {
            return 36f * ApplicationData.density;
        } else if (staffSize == 13) {
            return 39f * ApplicationData.density;
        } else if (staffSize == 14) {
            return 42f * ApplicationData.density;
        } else if (staffSize == 15) {
            return 45f * ApplicationData.density;
        } else if (staffSize == 16) {
            return 48f * ApplicationData.density;
        } else {
            return 24f;
        }
    }

    /**
     * PDF tempo-value size is 2 × s for s from 4 to 8, falling back to 8, the size-4 value.
     */
    public float getTempoValueFontSizeOfStaffSizePDF(float staffSize) {
        float FONT_SIZE;
        if (staffSize == 4) {
            FONT_SIZE = 8f;
        } else if (staffSize == 5) {
            FONT_SIZE = 10f;
        } else if (staffSize == 6) {
            FONT_SIZE = 12f;
        } else if (staffSize == 7) {
            FONT_SIZE = 14f;
        } else if (staffSize == 8) {
            FONT_SIZE = 16f;
        } else {
            FONT_SIZE = 8f;
        }
        return FONT_SIZE;
    }

    /**
     * Unlike most screen sizes here, these chord sizes are not multiplied by density. Sizes 7 and
     * 8 share 11, and unmatched sizes use 9.5.
     */
    public float getChordFontSizeOfStaffSize(float staffSize) {
        if (staffSize == 4) {
            return 9.5f;
        } else if (staffSize == 5) {
            return 10f;
        } else if (staffSize == 6) {
            return 10.5f;
        } else if (staffSize == 7) {
            return 11f;
        } else if (staffSize == 8) {
            return 11f;
        } else {
            return 9.5f;
        }
    }

    /**
     * Follows 7.5 + 0.5 × s, then × density, so size 12 gives 13.5 × density. Unmatched sizes use
     * the size-4 value.
     */
    public float getMarkerFontSizeOfStaffSize(float staffSize) {
        if (staffSize == 4) {
            return 9.5f * ApplicationData.density;
        } else if (staffSize == 5) {
            return 10f * ApplicationData.density;
        } else if (staffSize == 6) {
            return 10.5f * ApplicationData.density;
        } else if (staffSize == 7) {
            return 11f * ApplicationData.density;
        } else if (staffSize == 8) {
            return 11.5f * ApplicationData.density;
        } else if (staffSize == 9) {
            return 12f * ApplicationData.density;
        } else if (staffSize == 10) {
            return 12.5f * ApplicationData.density;
        } else if (staffSize == 11) {
            return 13f * ApplicationData.density;
        } else if (staffSize == 12) {
            return 13.5f * ApplicationData.density;
        } else if (staffSize == 13) {
            return 14f * ApplicationData.density;
        } else if (staffSize == 14) {
            return 14.5f * ApplicationData.density;
        } else if (staffSize == 15) {
            return 15f * ApplicationData.density;
        } else if (staffSize == 16) {
            return 15.5f * ApplicationData.density;
        } else {
            return 9.5f * ApplicationData.density;
        }
    }

    /**
     * Steps by 0.5 from 7.5 at size 4 to 9 at size 7, with size 8 at 10. Any other value uses 7.5.
     */
    public float getMarkerFontSizeOfStaffSizePDF(float staffSize) {
        float FONT_SIZE;
        if (staffSize == 4) {
            FONT_SIZE = 7.5f;
        } else if (staffSize == 5) {
            FONT_SIZE = 8f;
        } else if (staffSize == 6) {
            FONT_SIZE = 8.5f;
        } else if (staffSize == 7) {
            FONT_SIZE = 9f;
        } else if (staffSize == 8) {
            FONT_SIZE = 10f;
        } else {
            FONT_SIZE = 7.5f;
        }
        return FONT_SIZE;
    }

    /**
     * The staff size is ignored, so measure numbers are always 12 × density regardless of staff
     * size.
     */
    public float getMeasureLineNumberFontSizeOfStaffSize(float staffSize) {
        return 12f * ApplicationData.density;
    }

    /**
     * Fixed PDF size, also independent of the staff size argument.
     */
    public float getMeasureLineNumberFontSizeOfStaffSizePDF(float staffSize) {
        return 9f;
    }

    /**
     * Follows (2 × s + 2) × density for s from 4 to 8, so size 6 gives 14 × density. Any other
     * size returns a plain 20 with no density factor.
     */
    public float getTupletFontSizeOfStaffSize(float staffSize) {
        if (staffSize == 4) {
            return 10f * ApplicationData.density;
        } else if (staffSize == 5) {
            return 12f * ApplicationData.density;
        } else if (staffSize == 6) {
            return 14f * ApplicationData.density;
        } else if (staffSize == 7) {
            return 16f * ApplicationData.density;
        } else if (staffSize == 8) {
            return 18f * ApplicationData.density;
        } else {
            return 20f;
        }
    }

    /**
     * PDF tuplet sizes step by 0.5 from 7.5 at size 4 to 9.5 at size 8. Any other value gets 10.
     */
    public float getTupletFontSizeOfStaffSizePDF(float staffSize) {
        float FONT_SIZE;
        if (staffSize == 4) {
            FONT_SIZE = 7.5f;
        } else if (staffSize == 5) {
            FONT_SIZE = 8f;
        } else if (staffSize == 6) {
            FONT_SIZE = 8.5f;
        } else if (staffSize == 7) {
            FONT_SIZE = 9f;
        } else if (staffSize == 8) {
            FONT_SIZE = 9.5f;
        } else {
            FONT_SIZE = 10f;
        }
        return FONT_SIZE;
    }

    /**
     * Picks one of twelve brace characters by height, with thresholds every 15 dp from 90 to 240.
     * Each threshold is scaled by density and then truncated to an int. For example, at density 2
     * a height of 200 fails 200 < 180 but passes 200 < 210, giving '+'. Heights at or above the
     * last threshold all get '5'.
     */
    public char getStaffBraceAscii(float height) {
        if (height < (int) (90 * ApplicationData.density)) {
            return '\u0330';
        } else if (height < (int) (105 * ApplicationData.density)) {
            return '+';
        } else if (height < (int) (120 * ApplicationData.density)) {
            return ',';
        } else if (height < (int) (135 * ApplicationData.density)) {
            return '-';
        } else if (height < (int) (150 * ApplicationData.density)) {
            return '.';
        } else if (height < (int) (165 * ApplicationData.density)) {
            return '/';
        } else if (height < (int) (180 * ApplicationData.density)) {
            return '0';
        } else if (height < (int) (195 * ApplicationData.density)) {
            return '1';
        } else if (height < (int) (210 * ApplicationData.density)) {
            return '2';
        } else if (height < (int) (225 * ApplicationData.density)) {
            return '3';
        } else if (height < (int) (240 * ApplicationData.density)) {
            return '4';
        } else {
            return '5';
        }
    }

    /**
     * Same twelve-way choice as the screen version, but the thresholds are in unscaled PDF units.
     * For example, a height of 130 first passes 130 < 135 and gives '-'.
     */
    public char getStaffBraceAsciiPDF(float height) {
        if (height < 90f) {
            return '\u0330';
        } else if (height < 105f) {
            return '+';
        } else if (height < 120f) {
            return ',';
        } else if (height < 135f) {
            return '-';
        } else if (height < 150f) {
            return '.';
        } else if (height < 165f) {
            return '/';
        } else if (height < 180f) {
            return '0';
        } else if (height < 195f) {
            return '1';
        } else if (height < 210f) {
            return '2';
        } else if (height < 225f) {
            return '3';
        } else if (height < 240f) {
            return '4';
        } else {
            return '5';
        }
    }

    /**
     * Bold and italic together is tested first, so it wins over either flag alone. Each of the
     * four variants has its own cached field and asset, loaded on the first request for that
     * combination.
     */
    public Typeface getTextFont(boolean italic, boolean bold) {
        if (bold && italic) {
            if (textFontBoldItalic == null)
                textFontBoldItalic = Typeface.createFromAsset(ApplicationData.appContext.getAssets(), "font/Carlito-BoldItalic.ttf");
            return textFontBoldItalic;
        } else if (bold) {
            if (textFontBold == null)
                textFontBold = Typeface.createFromAsset(ApplicationData.appContext.getAssets(), "font/Carlito-Bold.ttf");
            return textFontBold;
        } else if (italic) {
            if (textFontItalic == null)
                textFontItalic = Typeface.createFromAsset(ApplicationData.appContext.getAssets(), "font/Carlito-Italic.ttf");
            return textFontItalic;
        } else {
            if (textFont == null)
                textFont = Typeface.createFromAsset(ApplicationData.appContext.getAssets(), "font/Carlito.ttf");
            return textFont;
        }
    }

    /**
     * Loaded on the first call and reused afterwards.
     */
    public Typeface getChordFont() {
        if (chordFont == null)
            chordFont = Typeface.createFromAsset(ApplicationData.appContext.getAssets(), "font/HelveticaNeuePT.ttf");
        return chordFont;
    }

    public Typeface getDynamicFont() {
        if (dynamicFont == null)
            dynamicFont = Typeface.createFromAsset(ApplicationData.appContext.getAssets(), "font/Amaranth.ttf");
        return dynamicFont;
    }

    /**
     * Loads the same asset as the plain text font, but into its own field, so it creates a second
     * Typeface object rather than sharing textFont.
     */
    public Typeface getFingerNumberFont() {
        if (fingerNumberFont == null)
            fingerNumberFont = Typeface.createFromAsset(ApplicationData.appContext.getAssets(), "font/Carlito.ttf");
        return fingerNumberFont;
    }

    /**
     * Loads the same asset as the italic text font, kept in a separate cached field.
     */
    public Typeface getFingerPluckFont() {
        if (fingerPluckFont == null)
            fingerPluckFont = Typeface.createFromAsset(ApplicationData.appContext.getAssets(), "font/Carlito-Italic.ttf");
        return fingerPluckFont;
    }

    /**
     * Returns the width of the ink bounding box, not the advance width, so blank space before the
     * first glyph and after the last is not counted. A new Paint and Rect are made on each call.
     * fontSize is a staff size, converted through the screen or PDF table chosen by PDFMode.
     */
    public float getTextWidth(String text, float fontSize, boolean PDFMode) {
        Paint paint = new Paint();
        Rect bounds = new Rect();
        paint.setTypeface(staffFont);
        paint.setTextSize(PDFMode ? getFontSizeOfStaffSizePDF(fontSize) : getFontSizeOfStaffSize(fontSize));
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.width();
    }

    /**
     * Returns the cached width for staff sizes 4–16. Any other value, including non-integral ones,
     * is estimated as 1.833 × size × density, so size 20 at density 1 gives about 36.66.
     */
    public float getEmptyNoteCharWidthOfFontSize(float fontSize) {
        if (fontSize == 4) return emptyNoteCharWidthSize4;
        else if (fontSize == 5) return emptyNoteCharWidthSize5;
        else if (fontSize == 6) return emptyNoteCharWidthSize6;
        else if (fontSize == 7) return emptyNoteCharWidthSize7;
        else if (fontSize == 8) return emptyNoteCharWidthSize8;
        else if (fontSize == 9) return emptyNoteCharWidthSize9;
        else if (fontSize == 10) return emptyNoteCharWidthSize10;
        else if (fontSize == 11) return emptyNoteCharWidthSize11;
        else if (fontSize == 12) return emptyNoteCharWidthSize12;
        else if (fontSize == 13) return emptyNoteCharWidthSize13;
        else if (fontSize == 14) return emptyNoteCharWidthSize14;
        else if (fontSize == 15) return emptyNoteCharWidthSize15;
        else if (fontSize == 16) return emptyNoteCharWidthSize16;
        else return fontSize * 1.833f * ApplicationData.density;
    }

    /**
     * Cached lookups for sizes 4–16. An unmatched size returns 0.
     */
    public float getBarLineSingleWidthOfFontSize(float fontSize) {
        if (fontSize == 4) return barLineSingleWidthSize4;
        else if (fontSize == 5) return barLineSingleWidthSize5;
        else if (fontSize == 6) return barLineSingleWidthSize6;
        else if (fontSize == 7) return barLineSingleWidthSize7;
        else if (fontSize == 8) return barLineSingleWidthSize8;
        else if (fontSize == 9) return barLineSingleWidthSize9;
        else if (fontSize == 10) return barLineSingleWidthSize10;
        else if (fontSize == 11) return barLineSingleWidthSize11;
        else if (fontSize == 12) return barLineSingleWidthSize12;
        else if (fontSize == 13) return barLineSingleWidthSize13;
        else if (fontSize == 14) return barLineSingleWidthSize14;
        else if (fontSize == 15) return barLineSingleWidthSize15;
        else if (fontSize == 16) return barLineSingleWidthSize16;
        else return 0;
    }

    /**
     * Unmatched sizes return 1, not the 0 used by the single bar-line getter.
     */
    public float getBarLineDoubleWidthOfFontSize(float fontSize) {
        if (fontSize == 4) return barLineDoubleWidthSize4;
        else if (fontSize == 5) return barLineDoubleWidthSize5;
        else if (fontSize == 6) return barLineDoubleWidthSize6;
        else if (fontSize == 7) return barLineDoubleWidthSize7;
        else if (fontSize == 8) return barLineDoubleWidthSize8;
        else if (fontSize == 9) return barLineDoubleWidthSize9;
        else if (fontSize == 10) return barLineDoubleWidthSize10;
        else if (fontSize == 11) return barLineDoubleWidthSize11;
        else if (fontSize == 12) return barLineDoubleWidthSize12;
        else if (fontSize == 13) return barLineDoubleWidthSize13;
        else if (fontSize == 14) return barLineDoubleWidthSize14;
        else if (fontSize == 15) return barLineDoubleWidthSize15;
        else if (fontSize == 16) return barLineDoubleWidthSize16;
        else return 1f;
    }

    /**
     * Cached lookups for sizes 4–16. Unmatched sizes return 1.
     */
    public float getBarLineFinalWidthOfFontSize(float fontSize) {
        if (fontSize == 4) return barLineFinalWidthSize4;
        else if (fontSize == 5) return barLineFinalWidthSize5;
        else if (fontSize == 6) return barLineFinalWidthSize6;
        else if (fontSize == 7) return barLineFinalWidthSize7;
        else if (fontSize == 8) return barLineFinalWidthSize8;
        else if (fontSize == 9) return barLineFinalWidthSize9;
        else if (fontSize == 10) return barLineFinalWidthSize10;
        else if (fontSize == 11) return barLineFinalWidthSize11;
        else if (fontSize == 12) return barLineFinalWidthSize12;
        else if (fontSize == 13) return barLineFinalWidthSize13;
        else if (fontSize == 14) return barLineFinalWidthSize14;
        else if (fontSize == 15) return barLineFinalWidthSize15;
        else if (fontSize == 16) return barLineFinalWidthSize16;
        else return 1f;
    }


    /**
     * Cached lookups for sizes 4–16. Unmatched sizes return 1.
     */
    public float getRepeatEndWidthOfFontSize(float fontSize) {
        if (fontSize == 4) return repeatEndWidthSize4;
        else if (fontSize == 5) return repeatEndWidthSize5;
        else if (fontSize == 6) return repeatEndWidthSize6;
        else if (fontSize == 7) return repeatEndWidthSize7;
        else if (fontSize == 8) return repeatEndWidthSize8;
        else if (fontSize == 9) return repeatEndWidthSize9;
        else if (fontSize == 10) return repeatEndWidthSize10;
        else if (fontSize == 11) return repeatEndWidthSize11;
        else if (fontSize == 12) return repeatEndWidthSize12;
        else if (fontSize == 13) return repeatEndWidthSize13;
        else if (fontSize == 14) return repeatEndWidthSize14;
        else if (fontSize == 15) return repeatEndWidthSize15;
        else if (fontSize == 16) return repeatEndWidthSize16;
        else return 1f;
    }

    /**
     * Only sizes 4–8 have PDF caches; every other size returns 0.
     */
    public float getEmptyNoteCharWidthOfFontSizePDF(float fontSize) {
        if (fontSize == 4) return emptyNoteCharWidthSize4PDF;
        else if (fontSize == 5) return emptyNoteCharWidthSize5PDF;
        else if (fontSize == 6) return emptyNoteCharWidthSize6PDF;
        else if (fontSize == 7) return emptyNoteCharWidthSize7PDF;
        else if (fontSize == 8) return emptyNoteCharWidthSize8PDF;
        else return 0;
    }

    /**
     * PDF cache lookup for sizes 4–8, returning 0 for any other size.
     */
    public float getBarLineSingleWidthOfFontSizePDF(float fontSize) {
        if (fontSize == 4) return barLineSingleWidthSize4PDF;
        else if (fontSize == 5) return barLineSingleWidthSize5PDF;
        else if (fontSize == 6) return barLineSingleWidthSize6PDF;
        else if (fontSize == 7) return barLineSingleWidthSize7PDF;
        else if (fontSize == 8) return barLineSingleWidthSize8PDF;
        else return 0;
    }

    /**
     * PDF cache lookup for sizes 4–8, returning 0 for any other size.
     */
    public float getBarLineDoubleWidthOfFontSizePDF(float fontSize) {
        if (fontSize == 4) return barLineDoubleWidthSize4PDF;
        else if (fontSize == 5) return barLineDoubleWidthSize5PDF;
        else if (fontSize == 6) return barLineDoubleWidthSize6PDF;
        else if (fontSize == 7) return barLineDoubleWidthSize7PDF;
        else if (fontSize == 8) return barLineDoubleWidthSize8PDF;
        else return 0;
    }

    /**
     * PDF cache lookup for sizes 4–8, returning 0 for any other size.
     */
    public float getBarLineFinalWidthOfFontSizePDF(float fontSize) {
        if (fontSize == 4) return barLineFinalWidthSize4PDF;
        else if (fontSize == 5) return barLineFinalWidthSize5PDF;
        else if (fontSize == 6) return barLineFinalWidthSize6PDF;
        else if (fontSize == 7) return barLineFinalWidthSize7PDF;
        else if (fontSize == 8) return barLineFinalWidthSize8PDF;
        else return 0;
    }

    /**
     * PDF cache lookup for sizes 4–8, returning 0 for any other size.
     */
    public float getRepeatEndWidthOfFontSizePDF(float fontSize) {
        if (fontSize == 4) return repeatEndWidthSize4PDF;
        else if (fontSize == 5) return repeatEndWidthSize5PDF;
        else if (fontSize == 6) return repeatEndWidthSize6PDF;
        else if (fontSize == 7) return repeatEndWidthSize7PDF;
        else if (fontSize == 8) return repeatEndWidthSize8PDF;
        else return 0;
    }


    /**
     * Computed, not measured: 2.5 × size × density, so size 6 at density 2 gives 30.
     */
    public float getWholeNoteCharWidthOfFontSize(float fontSize) {
        return fontSize * 2.5f * ApplicationData.density;
    }


    /**
     * Computed PDF width of 2.75 × size with no density, so size 8 gives 22.
     */
    public float getWholeNoteCharWidthOfFontSizePDF(float fontSize) {
        return fontSize * 2.75f;
    }

    /**
     * Computed as 1.5 × size × density, so size 8 at density 1.5 gives 18.
     */
    public float getNormalNoteCharWidthOfFontSize(float fontSize) {
        return fontSize * 1.5f * ApplicationData.density;
    }

    /**
     * Table values for sizes 4–8 sit just above 1.25 × size. Other sizes use 1.25 × size exactly,
     * so size 10 gives 12.5.
     */
    public float getNormalNoteCharWidthOfFontSizePDF(float fontSize) {
        if (fontSize == 4) {
            return 5f;
        } else if (fontSize == 5) {
            return 7f;
        } else if (fontSize == 6) {
            return 8f;
        } else if (fontSize == 7) {
            return 9f;
        } else if (fontSize == 8) {
            return 11f;
        } else {
            return fontSize * 1.25f;
        }
    }

    /**
     * Six times the size, times density. This is eight times getStaffHalfLineHeightOfFontSize.
     */
    public float getStaffHeightOfFontSize(float fontSize) {
        return fontSize * 6f * ApplicationData.density;
    }

    /**
     * PDF staff height of 4.5 × size, which keeps the same 8:1 ratio to
     * getStaffHalfLineHeightOfFontSizePDF.
     */
    public float getStaffHeightOfFontSizePDF(float fontSize) {
        return fontSize * 4.5f;
    }

    /**
     * One vertical step between adjacent staff positions on screen: 0.75 × size × density.
     * getNoteHeadY multiplies this by a position index.
     */
    public float getStaffHalfLineHeightOfFontSize(float fontSize) {
        return fontSize * 0.75f * ApplicationData.density;
    }

    /**
     * PDF step of 0.5625 × size, which is one eighth of the PDF staff height.
     */
    public float getStaffHalfLineHeightOfFontSizePDF(float fontSize) {
        return fontSize * 0.5625f;
    }

    /**
     * A note value one higher is placed one half-line step higher, since pos = 17 - note. C clef
     * shifts the note down one step and F clef two steps; any other Clef is left unshifted. With
     * stem down, an extra 0.3 step is added. For example, note 9 with no clef shift and a step of
     * 6 gives pos 8 and y = staffTop + 48, or + 49.8 with stem down.
     */
    public float getNoteHeadY(int note, Clef clef, float staffTop, float staffHalfLineHeight, boolean stemUp) {
        int pos = 17 - note;
        if (clef == Clef.C) {
            ++pos;
        } else if (clef == Clef.F) {
            pos += 2;
        }
        return (float) (staffTop + pos * staffHalfLineHeight + (stemUp ? 0 : staffHalfLineHeight * 0.3d));
    }

    /**
     * With stem up, the top is the stem end, six steps (three line spaces) above the stem-up head
     * position. With stem down, the top is the head itself, including its 0.3-step offset.
     */
    public float getNoteTopY(int note, Clef clef, float staffTop, float staffHalfLineHeight, boolean stemUp) {
        if (stemUp)
            return getNoteHeadY(note, clef, staffTop, staffHalfLineHeight, true) - 6 * staffHalfLineHeight;
        else return getNoteHeadY(note, clef, staffTop, staffHalfLineHeight, false);
    }

    /**
     * With stem up, the head is computed with the stem-down flag, so its 0.3-step offset is
     * included before the six steps are added. With stem down, the head is computed without that
     * offset.
     */
    public float getNoteBottomY(int note, Clef clef, float staffTop, float staffHalfLineHeight, boolean stemUp) {
        if (stemUp)
            return getNoteHeadY(note, clef, staffTop, staffHalfLineHeight, false) + 6 * staffHalfLineHeight;
        else
            return getNoteHeadY(note, clef, staffTop, staffHalfLineHeight, true);
    }

    /**
     * Follows (0.6 + 0.1 × s) × density for s from 4 to 16, so size 10 gives 1.6 × density.
     * Unmatched sizes return a plain 1 with no density factor.
     */
    public float getStemWidthOfFontSize(float fontSize) {
        if (fontSize == 4) {
            return 1f * ApplicationData.density;
        } else if (fontSize == 5) {
            return 1.1f * ApplicationData.density;
        } else if (fontSize == 6) {
            return 1.2f * ApplicationData.density;
        } else if (fontSize == 7) {
            return 1.3f * ApplicationData.density;
        } else if (fontSize == 8) {
            return 1.4f * ApplicationData.density;
        } else if (fontSize == 9) {
            return 1.5f * ApplicationData.density;
        } else if (fontSize == 10) {
            return 1.6f * ApplicationData.density;
        } else if (fontSize == 11) {
            return 1.7f * ApplicationData.density;
        } else if (fontSize == 12) {
            return 1.8f * ApplicationData.density;
        } else if (fontSize == 13) {
            return 1.9f * ApplicationData.density;
        } else if (fontSize == 14) {
            return 2f * ApplicationData.density;
        } else if (fontSize == 15) {
            return 2.1f * ApplicationData.density;
        } else if (fontSize == 16) {
            return 2.2f * ApplicationData.density;
        } else {
            return 1f;
        }
    }

    /**
     * PDF stem widths are fixed per-size table values. Any size outside 4–16, or a non-integral
     * one, gets 1.
     */
    public float getStemWidthOfFontSizePDF(float fontSize) {
        if (fontSize == 4) {
            return 0.6f;
        } else if (fontSize == 5) {
            return 0.7f;
        } else if (fontSize == 6) {
            return 0.85f;
        } else if (fontSize == 7) {
            return 0.975f;
        } else if (fontSize == 8) {
            return 1.05f;
        } else if (fontSize == 9) {
            return 1.1f;
        } else if (fontSize == 10) {
            return 1.05f;
        } else if (fontSize == 11) {
            return 1.1f;
        } else if (fontSize == 12) {
            return 1.15f;
        } else if (fontSize == 13) {
            return 1.2f;
        } else if (fontSize == 14) {
            return 1.25f;
        } else if (fontSize == 15) {
            return 1.3f;
        } else if (fontSize == 16) {
            return 1.35f;
        } else {
            return 1f;
        }
    }

    /**
     * Follows (0.2 + 0.5 × s) × density, so size 8 gives 4.2 × density. Unmatched sizes give 1 ×
     * density.
     */
    public float getBeamLineWidthOfFontSize(float fontSize) {
        if (fontSize == 4) {
            return 2.2f * ApplicationData.density;
        } else if (fontSize == 5) {
            return 2.7f * ApplicationData.density;
        } else if (fontSize == 6) {
            return 3.2f * ApplicationData.density;
        } else if (fontSize == 7) {
            return 3.7f * ApplicationData.density;
        } else if (fontSize == 8) {
            return 4.2f * ApplicationData.density;
        } else if (fontSize == 9) {
            return 4.7f * ApplicationData.density;
        } else if (fontSize == 10) {
            return 5.2f * ApplicationData.density;
        } else if (fontSize == 11) {
            return 5.7f * ApplicationData.density;
        } else if (fontSize == 12) {
            return 6.2f * ApplicationData.density;
        } else if (fontSize == 13) {
            return 6.7f * ApplicationData.density;
        } else if (fontSize == 14) {
            return 7.2f * ApplicationData.density;
        } else if (fontSize == 15) {
            return 7.7f * ApplicationData.density;
        } else if (fontSize == 16) {
            return 8.2f * ApplicationData.density;
        } else {
            return 1f * ApplicationData.density;
        }
    }

    /**
     * PDF beam thickness is 0.5 × s for s from 4 to 8, falling back to 1.
     */
    public float getBeamLineWidthPDFOfFontSize(float fontSize) {
        if (fontSize == 4) {
            return 2.0f;
        } else if (fontSize == 5) {
            return 2.5f;
        } else if (fontSize == 6) {
            return 3.0f;
        } else if (fontSize == 7) {
            return 3.5f;
        } else if (fontSize == 8) {
            return 4.0f;
        } else {
            return 1f;
        }
    }

    /**
     * Adds 1 to the staff height before comparing, and the result is not scaled by density. For
     * example, a height of 80 becomes 81, passes 81 < 90 and returns 36. Anything from 100.25 up
     * returns 40.
     */
    public float getBraceFontSizeOfStaffHeight(float staffHeight) {
        float height = staffHeight + 1;
        if (height < 67.5f) {
            return 28;
        } else if (height < 78.75f) {
            return 32;
        } else if (height < 90f) {
            return 36;
        } else if (height < 101.25f) {
            return 36;
        } else {
            return 40;
        }
    }

    /**
     * PDF dynamics sizes step by 0.5 from 8 at size 4 to 10 at size 8. Any other value returns 8.
     */
    public float getDynamicsFontSizeOfStaffSizePDF(float fontSize) {
        if (fontSize == 4) {
            return 8.0f;
        } else if (fontSize == 5) {
            return 8.5f;
        } else if (fontSize == 6) {
            return 9f;
        } else if (fontSize == 7) {
            return 9.5f;
        } else if (fontSize == 8) {
            return 10f;
        } else {
            return 8f;
        }
    }

    /**
     * Screen dynamics sizes are not multiplied by density. They step by 0.5 from 11.5 to 13.5, and
     * unmatched sizes get 14, larger than every table entry.
     */
    public float getDynamicsFontSizeOfStaffSize(float fontSize) {
        if (fontSize == 4) {
            return 11.5f;
        } else if (fontSize == 5) {
            return 12f;
        } else if (fontSize == 6) {
            return 12.5f;
        } else if (fontSize == 7) {
            return 13f;
        } else if (fontSize == 8) {
            return 13.5f;
        } else {
            return 14f;
        }
    }
}
