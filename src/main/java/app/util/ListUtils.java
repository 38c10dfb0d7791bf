/*
 * Static helpers with no shared state and no required call order. Most groups have one core method
 * and many aliases that forward to it: fromEnd for counting from the end of a list, addAndAdvance
 * for add-then-step loops, concat and append for strings, createPaint for paints, clampWidth for
 * width fitting, addAndFindView for attaching views, and addStringIds for drawable ids. Changing a
 * core changes every alias that calls it.
 */
package app.util;

import android.content.Context;
import android.graphics.Paint;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.List;

/**
 * Small shared helpers: list access from the end, "add then advance" loop steps, string joins,
 * dialog attaching and width fitting, paints and resource ids.
 */
public final class ListUtils {

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private ListUtils() {
    }

    // --- list access ---------------------------------------------------------------------------

    /** The element n places from the end: n 1 is the last one. */
    public static Object fromEnd(List list, int n) {
        // n must be 1 to size: with size 5 and n 2 the index is 3, while n 0 or an empty list
        // throws IndexOutOfBoundsException.
        return list.get(list.size() - n);
    }

    /**
     * Same arithmetic with the arguments swapped; it repeats the index calculation instead of
     * calling fromEnd(list, n), so both must change together.
     */
    public static Object fromEnd(int n, List list) {
        return list.get(list.size() - n);
    }

    public static Object getFromEnd(List list, int n) {
        return fromEnd(list, n);
    }

    public static Object elementFromEnd(List list, int n) {
        return fromEnd(list, n);
    }

    public static Object itemFromEnd(List list, int n) {
        return fromEnd(list, n);
    }

    public static Object itemFromEnd(int n, List list) {
        return fromEnd(list, n);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(List<T> list, int n) {
        // The cast is unchecked, so a wrong T fails only where the caller uses the result, with
        // ClassCastException.
        return (T) fromEnd(list, n);
    }

    /**
     * Despite the name, this counts from the end: getAt(list, 1) is the last element. getItem,
     * itemAt and elementAt(int, List) behave the same way.
     */
    public static Object getAt(List list, int n) {
        return fromEnd(list, n);
    }

    public static Object getItem(List list, int n) {
        return fromEnd(list, n);
    }

    public static Object itemAt(List list, int n) {
        return fromEnd(list, n);
    }

    public static Object elementAt(int n, List list) {
        return fromEnd(list, n);
    }

    /** The element at index, counting on round the list past its end (staff views repeat the staves line after line). */
    public static Object elementAt(List list, int index) {
        // Wraps by remainder: with size 3, index 7 gives 7 % 3 = 1. An empty list throws
        // ArithmeticException, and a negative index keeps its sign under % and throws
        // IndexOutOfBoundsException.
        return list.get(index % list.size());
    }

    /** The element at index, or null when index is outside the list. */
    public static Object getOrNull(List list, int index) {
        // A null result can also mean the element at index is itself null.
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    // --- add a value and return the next loop index ---------------------------------------------

    public static int addAndAdvance(Object value, List list, int index, int step) {
        list.add(value);
        // addAndAdvance(x, list, 4, 2) appends x and returns 6; index and step are not checked
        // against the list size.
        return index + step;
    }

    public static int addStepped(Object value, List list, int index, int step) {
        // This and the five aliases below all forward to addAndAdvance unchanged.
        return addAndAdvance(value, list, index, step);
    }

    public static int addAndStep(Object value, List list, int index, int step) {
        return addAndAdvance(value, list, index, step);
    }

    public static int appendAndNext(Object value, List list, int index, int step) {
        return addAndAdvance(value, list, index, step);
    }

    public static int appendRange(Object value, List list, int index, int step) {
        return addAndAdvance(value, list, index, step);
    }

    public static int nextGroupIndex(Object value, List list, int index, int step) {
        return addAndAdvance(value, list, index, step);
    }

    public static int advanceIndex(Object value, List list, int index, int step) {
        return addAndAdvance(value, list, index, step);
    }

    // --- strings --------------------------------------------------------------------------------

    public static String concat(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            // StringBuilder writes a null part as "null" and adds no separator, so concat(1, "a",
            // null) gives "1anull".
            sb.append(part);
        }
        return sb.toString();
    }

    /** prefix followed by the value: concat(120, "= ") is "= 120". */
    public static String concat(int value, String prefix) {
        // For an int and a String argument, Java picks this fixed-arity overload before the
        // varargs one, so the value comes after the prefix rather than before it.
        return prefix + value;
    }

    public static String join(Object... parts) {
        // Adds no separator, and wrapInParagraph below adds no markup; both are plain concat.
        return concat(parts);
    }

    public static String wrapInParagraph(Object... parts) {
        return concat(parts);
    }

    public static String appendText(String text, String more) {
        return text + more;
    }

    public static String appendChar(String text, char c) {
        return text + c;
    }

    public static String formatValue(int value, String prefix) {
        // Same as concat(int, String): formatValue(3, "x") gives "x3". The next three methods
        // behave the same way.
        return prefix + value;
    }

    public static String formatNumber(int value, String prefix) {
        return prefix + value;
    }

    public static String describeShort(int value, String prefix) {
        return prefix + value;
    }

    public static String numbered(int value, String prefix) {
        return prefix + value;
    }

    public static String surround(int value, String before, String after) {
        // surround(2, "(", ")") gives "(2)".
        return before + value + after;
    }

    public static String describe(Object value) {
        return String.valueOf(value);
    }

    public static StringBuilder builderOf(Object start) {
        // A null start makes the builder begin with the text "null".
        return new StringBuilder(String.valueOf(start));
    }

    public static StringBuilder builderFor(Object start) {
        return builderOf(start);
    }

    /** Appends first, middle and last to sb and returns its text. */
    public static String append(String first, Object middle, String last, StringBuilder sb) {
        sb.append(first);
        sb.append(middle);
        sb.append(last);
        // Returns everything in sb, including what was there before: with sb holding "a",
        // append("b", 1, "c", sb) gives "ab1c".
        return sb.toString();
    }

    public static String joinWith(String first, String separator, Object last, StringBuilder sb) {
        // The separator goes in the middle slot, so joinWith("x", ", ", 5, sb) appends "x, 5".
        return append(first, separator, String.valueOf(last), sb);
    }

    public static String appendClosing(StringBuilder sb, Object value, char closing) {
        sb.append(value);
        sb.append(closing);
        // Like append, returns the builder's whole content, not only the part added here.
        return sb.toString();
    }

    /** One step of a data class hash: (hash + value's hash) * multiplier. */
    public static int combineHash(float value, int hash, int multiplier) {
        // The value is added before multiplying, and overflow wraps silently. Float.hashCode works
        // from the float's bits, so 0.0f and -0.0f give different hashes.
        return (hash + Float.hashCode(value)) * multiplier;
    }

    /** A menu item whose title is label. */
    public static boolean isItem(MenuItem item, CharSequence label) {
        // Exact, case-sensitive text match. Through String.valueOf, a null title matches a null
        // label or the label "null".
        return String.valueOf(item.getTitle()).equals(String.valueOf(label));
    }

    public static boolean titleMatches(MenuItem item, CharSequence label) {
        return isItem(item, label);
    }

    // --- drawing and layout ---------------------------------------------------------------------

    public static Paint createPaint(int flags, int color) {
        Paint paint = new Paint(flags);
        paint.setColor(color);
        return paint;
    }

    public static Paint newPaint(int flags, int color) {
        return createPaint(flags, color);
    }

    public static Paint getPaint(int flags, int color) {
        return createPaint(flags, color);
    }

    /** Position of line n (from 1) in bands of gap starting at origin, offset within its band. */
    public static float scaleLine(float n, float offset, float gap, float origin) {
        // scaleLine(3, 1, 10, 50) = (3 - 1) * 10 + 50 = 70.
        return (n - offset) * gap + origin;
    }

    /** The width, at most the parent's width less a margin given in dp. */
    public static int clampWidth(float density, float marginDp, int parentWidth, int width) {
        // With density 2, margin 16 dp, parent 1080 and width 1200, the limit is 1080 - 32 = 1048,
        // so the result is 1048. A margin wider than the parent gives a negative result.
        return Math.min(width, parentWidth - Math.round(marginDp * density));
    }

    public static int fitWidth(float density, float marginDp, int parentWidth, int width) {
        return clampWidth(density, marginDp, parentWidth, width);
    }

    public static int clampToWidth(float density, float marginDp, int parentWidth, int width) {
        return clampWidth(density, marginDp, parentWidth, width);
    }

    public static int computeWidth(float density, float marginDp, int parentWidth, int width) {
        return clampWidth(density, marginDp, parentWidth, width);
    }

    public static int fitWithin(float density, float marginDp, int parentWidth, int width) {
        return clampWidth(density, marginDp, parentWidth, width);
    }

    /** Adds view to parent with the given size and returns view's child with id. */
    public static <T extends View> T addAndFindView(int width, int height, ViewGroup parent, View view, int id) {
        parent.addView(view, new ViewGroup.LayoutParams(width, height));
        // The new LayoutParams replace any the view had. findViewById also checks view itself and
        // returns null when no view has the id.
        return view.findViewById(id);
    }

    public static <T extends View> T attachAndFind(int width, int height, ViewGroup parent, View view, int id) {
        // Each alias down to addMatchParent forwards unchanged. None of them builds a scroll
        // container or forces MATCH_PARENT; the size is always the width and height passed in.
        return addAndFindView(width, height, parent, view, id);
    }

    public static <T extends View> T attachDialog(int width, int height, ViewGroup parent, View view, int id) {
        return addAndFindView(width, height, parent, view, id);
    }

    public static <T extends View> T attachFrame(int width, int height, ViewGroup parent, View view, int id) {
        return addAndFindView(width, height, parent, view, id);
    }

    public static <T extends View> T attachView(int width, int height, ViewGroup parent, View view, int id) {
        return addAndFindView(width, height, parent, view, id);
    }

    public static <T extends View> T createScrollContainer(int width, int height, ViewGroup parent, View view, int id) {
        return addAndFindView(width, height, parent, view, id);
    }

    public static <T extends View> T findSizedPanel(int width, int height, ViewGroup parent, View view, int id) {
        return addAndFindView(width, height, parent, view, id);
    }

    public static <T extends View> T setOverlayDialog(int width, int height, ViewGroup parent, View view, int id) {
        return addAndFindView(width, height, parent, view, id);
    }

    public static <T extends View> T sizeAndFind(int width, int height, ViewGroup parent, View view, int id) {
        return addAndFindView(width, height, parent, view, id);
    }

    public static <T extends View> T wrapScroll(int width, int height, ViewGroup parent, View view, int id) {
        return addAndFindView(width, height, parent, view, id);
    }

    public static <T extends View> T wrapInScroll(int width, int height, ViewGroup parent, View view, int id) {
        return addAndFindView(width, height, parent, view, id);
    }

    public static <T extends View> T addToParent(int width, int height, ViewGroup parent, View view, int id) {
        return addAndFindView(width, height, parent, view, id);
    }

    public static <T extends View> T addMatchParent(int width, int height, ViewGroup parent, View view, int id) {
        return addAndFindView(width, height, parent, view, id);
    }

    // --- resources ------------------------------------------------------------------------------

    /** Adds the id of drawable name + suffix (0 when there is none) to ids. */
    public static void addStringIds(Context context, String name, String suffix, List ids) {
        // Despite the name, this looks up a drawable. getIdentifier returns 0 when nothing
        // matches, and that 0 is still added, so ids always grows by one boxed Integer.
        ids.add(context.getResources().getIdentifier(name + suffix, "drawable", context.getPackageName()));
    }

    public static void addDrawableId(Fragment fragment, String name, String suffix, List ids) {
        // requireContext throws IllegalStateException when the fragment is not attached.
        addStringIds(fragment.requireContext(), name, suffix, ids);
    }

    public static void close(AutoCloseable closeable) throws Exception {
        // Any exception from close propagates unchanged, and a null closeable throws
        // NullPointerException.
        closeable.close();
    }
}
