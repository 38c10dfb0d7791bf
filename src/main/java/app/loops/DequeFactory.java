package app.loops;

import java.util.ArrayDeque;
import java.util.function.Function;

// Creates the queue for a new key in Map.computeIfAbsent.
public final class DequeFactory implements Function {

    /**
     * The key is ignored. Each channel/pitch key gets its own FIFO queue of open notes.
     */
    @Override
    public final Object apply(Object newKey) {
        Integer key = (Integer)newKey;
        return new ArrayDeque();
    }
    
}
