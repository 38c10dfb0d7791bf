package app.model;

/**
 * Estado del recorrido de una secuencia de códigos Unicode.
 */
public final class GraphemeScanner {
    /**
     * Código Unicode actual.
     */
    public int codePoint;

    public int index;

    public Object source;

    public Object table;

    public int state;

    public Object extra;
}
