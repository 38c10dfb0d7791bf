package app.capture;

public abstract class Presets {
    /**
     * The two presets differ only in their number and their ConfirmDialogContent index, 0 or 1.
     */
    public static final v0.a_2 primaryPreset =
            new v0.a_2(
                    1727404009, false, new ConfirmDialogContent(0)
            );
    public static final v0.a_2 secondaryPreset =
            new v0.a_2(
                    -627778278, false, new ConfirmDialogContent(1)
            );
}
