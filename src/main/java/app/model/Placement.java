package app.model;

/**
 * Posición del objeto: ninguna, debajo o encima.
 */
public enum Placement {
    NONE,
    BELOW,
    ABOVE;

    public static Placement parse(String value) {
        // Case is ignored; null or unknown text yields NONE.
        if ("below".equalsIgnoreCase(value))
            return BELOW;
        if ("above".equalsIgnoreCase(value))
            return ABOVE;
        return NONE;
    }
}
