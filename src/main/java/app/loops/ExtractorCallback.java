package app.loops;

import android.media.MediaExtractor;

import java.io.IOException;

/** Points a MediaExtractor at the audio to decode (a content URI, an asset or a loop file). */
public interface ExtractorCallback {
    void extract(MediaExtractor extractor) throws IOException;
}
