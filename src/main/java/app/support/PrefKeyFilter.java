/*
 * Maps each preference file name to the set of keys watched in it.
 */
package app.support;

import java.util.HashMap;
import java.util.Set;

public final class PrefKeyFilter {

    public final HashMap<String, Set<String>> keysByFile;

    public PrefKeyFilter(HashMap<String, Set<String>> keysByFile) {
        this.keysByFile = keysByFile;
    }
}
