package app.ui3;

import com.sc.scorecreator.render.helper.AudioStretchHelper;

import java.util.function.LongConsumer;
import java.util.regex.Pattern;

/** Folds the 8 bytes of each incoming long into hashState[0] (multiply by 33, add the byte). */
public final class LongHasher implements LongConsumer {
    public final long[] hashState;

    public LongHasher(long[] hashState) {
        this.hashState = hashState;
    }

    @Override
    public void accept(long the_long) {
        Pattern pattern = AudioStretchHelper.stretchedNamePattern;
        for (int i = 0; i < 8; ++i) {
            long[] state = hashState;
            long b = (the_long >> (i * 8)) & 0xff;
            state[0] *= 33L;
            state[0] += b;
        }
    }
}
