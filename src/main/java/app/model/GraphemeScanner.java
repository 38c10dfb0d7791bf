package app.model;

import bytes.ByteReader;
import records.TableRecord;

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

    /**
     * Reinicia el scanner para volver a iniciar una nueva secuencia.
     */
    public void reset() {
        index = 1;
        // Restarts from the source; the cast throws if source is not a TableRecord.
        table = (TableRecord) source;
        state = 0;
    }

    public boolean hasVariationSelector() {
        ByteReader reader = ((TableRecord) this.table).entry.getReader();
        int offset = reader.offset(6);

        // A nonzero byte at field 6 returns true; an offset of 0 falls through to the code point
        // test.
        if (offset != 0 && reader.buffer.get(offset + reader.position) != 0)
            return true;

        // 65039 = U+FE0F, selector de variación 16
        return this.codePoint == 65039;
    }
}
