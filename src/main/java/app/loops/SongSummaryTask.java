/*
 * Builds a short text summary of one song file and records it in XmlScoreReader's shared cache.
 * run reads the whole file as UTF-8 and scans the text with findElement and attributeValue instead
 * of a full XML parser. It collects the first time signature after the song tag, the tone mapped
 * through toneNames, the tempo and the distinct track instruments. It then stores the result,
 * clears the pending key under the summaryCache lock and posts a notification for the callback to
 * the main thread.
 */
package app.loops;

import androidx.lifecycle.e0_2;

import app.model.DispatchAdapter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import app.util.StringUtils;

/** Builds a one-line summary of a song file (time signature, key, tempo, instruments) and stores it in {@link XmlScoreReader#summaryCache}. */
public final class SongSummaryTask implements Runnable {

  /**
   * Length stored with the summary; a value of 0 skips reading, and an empty summary is cached.
   */
  public final long fileLength;
  public final File songFile;
  public final String cacheKey;
  public final DispatchAdapter callback;

  public SongSummaryTask(long fileLength, File songFile, String cacheKey, DispatchAdapter callback) {
    this.fileLength = fileLength;
    this.songFile = songFile;
    this.cacheKey = cacheKey;
    this.callback = callback;
  }

  @Override
  public final void run() {
    long curFileLength = this.fileLength;
    File curSongFile = this.songFile;
    String curCacheKey = this.cacheKey;
    DispatchAdapter curCallback = this.callback;
      String summary = "";
      if (curFileLength != 0) {
        try {
          String xml = new String(Files.readAllBytes(curSongFile.toPath()), StandardCharsets.UTF_8);
          int[] end = new int[1];
          // end receives the index just past the song start tag, so the time-signature search
          // starts after it; the track loop later reuses the same array.
          String songElem = XmlScoreReader.findElement("song", xml, 0, end);
          if (songElem != null) {
            ArrayList<String> parts = new ArrayList<>();

            // Time signature from the first <time-signature> element after <song>
            String tsElem = XmlScoreReader.findElement("time-signature", xml, end[0], new int[1]);
            if (tsElem != null) {
              String num = XmlScoreReader.attributeValue("numerator", tsElem);
              String den = XmlScoreReader.attributeValue("denominator", tsElem);
              parts.add(num + "/" + den);
            }

            // Key signature and tempo from <song>
            String toneStr = XmlScoreReader.attributeValue("tone", songElem);
            // A missing tone attribute or a value not in the table adds no key part.
            String keyName  = (String) XmlScoreReader.toneNames.get(toneStr);
            if (keyName != null) parts.add(keyName);
            int tempoVal = 0;
            try {
              String tempoStr = XmlScoreReader.attributeValue("tempo", songElem);
              // A tempo that is absent, not a number, or not above 0 adds nothing; tempo="96" adds
              // ♩96.
              if (tempoStr != null) tempoVal = Integer.parseInt(tempoStr.trim());
            } catch (NumberFormatException ignored) {}
            if (tempoVal > 0) parts.add("♩" + tempoVal);

            // Instruments from track tags (skip split-to-accompany tracks)
            ArrayList<String> instruments = new ArrayList<>();
            int searchPos = 0;
            while (true) {
              String trackElem = XmlScoreReader.findElement("track", xml, searchPos, end);
              if (trackElem == null) break;
              // Moving the search to the end of each match keeps the loop going forward until no
              // track start tag remains.
              searchPos = end[0];
              if ("true".equals(XmlScoreReader.attributeValue("split-to-accompany", trackElem))) continue;
              String instr = XmlScoreReader.attributeValue("instrument-name", trackElem);
              // instrument-name is preferred, and instrument is used when it is absent or empty.
              if (instr == null || instr.isEmpty()) instr = XmlScoreReader.attributeValue("instrument", trackElem);
              if (instr != null) {
                // Unescape common XML entities
                instr = instr.replace("&lt;", "<").replace("&gt;", ">")
                             .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
                // The unescape above replaces &amp; last, so text like &amp;lt; gives the literal
                // &lt; rather than <. Duplicates are dropped here, keeping first-seen order.
                if (!instr.isEmpty() && !instruments.contains(instr)) instruments.add(instr);
              }
            }
            if (!instruments.isEmpty()) {
              // At most two names are shown, followed by a count of the rest: Piano, Violin,
              // Flute, Cello gives "Piano, Violin +2".
              String instrList = String.join(", ", instruments.subList(0, Math.min(2, instruments.size())));
              if (instruments.size() > 2) instrList = StringUtils.concatBuilder(instrList, " +").append(instruments.size() - 2).toString();
              parts.add(instrList);
            }

            summary = String.join("  ·  ", parts);
          }
        } catch (Throwable e) {
          // Unreadable file: summary stays empty
        }
      }

      synchronized (XmlScoreReader.summaryCache) {
        // Each cache value pairs the summary with the file length it was built from.
        XmlScoreReader.summaryCache.put(curCacheKey, new Object[]{summary, curFileLength});
        XmlScoreReader.pendingKeys.remove(curCacheKey);
      }
      // Notify the callback on the UI thread.
      XmlScoreReader.mainHandler.post(new e0_2(curCallback, 6));
  }
}
