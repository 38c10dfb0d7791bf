/*
 * Single-method callback that receives an ArrayList through populate.
 */
package app.edit.undo;

import java.util.ArrayList;

public interface ListConsumer {
    void populate(ArrayList list);
}
