/*
 * Shared state and helpers for summarizing song XML text. It holds a table of key names, the
 * summary cache and its pending-key list, a single worker thread, a main-thread handler, and two
 * plain string scanners.
 */
package app.loops;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.util.ListUtils;

public abstract class XmlScoreReader {

  /**
   * Maps tone attribute values to major/minor key pairs; one-sharp maps to G/Em.
   */
  public static final HashMap toneNames = new HashMap();
  /**
   * Keyed by cache key. SongSummaryTask stores {summary, fileLength} here and locks this map while
   * updating it and pendingKeys.
   */
  public static final java.util.HashMap summaryCache = new java.util.HashMap();
  public static final ArrayList pendingKeys = new ArrayList();
  /**
   * A single-thread executor runs its submitted tasks one after another.
   */
  public static final ExecutorService worker = Executors.newSingleThreadExecutor();
  public static final Handler mainHandler = new Handler(Looper.getMainLooper());

  static {
    toneNames.put("no-accidentals", "C/Am"); toneNames.put("one-sharp", "G/Em");
    toneNames.put("two-sharps", "D/Bm"); toneNames.put("three-sharps", "A/F♯m");
    toneNames.put("four-sharps", "E/C♯m"); toneNames.put("five-sharps", "B/G♯m");
    toneNames.put("six-sharps", "F♯/D♯m"); toneNames.put("seven-sharps", "C♯/A♯m");
    toneNames.put("one-flat", "F/Dm"); toneNames.put("two-flats", "B♭/Gm");
    toneNames.put("three-flats", "E♭/Cm"); toneNames.put("four-flats", "A♭/Fm");
    toneNames.put("five-flats", "D♭/B♭m"); toneNames.put("six-flats", "G♭/E♭m");
    toneNames.put("seven-flats", "C♭/A♭m");
  }

  /**
   * Finds the first start tag "<name " at or after from and returns it up to its closing '>',
   * without the element's content; end[0] gets the index after '>'. The required space means a tag
   * with no attributes, such as <track>, is not found.
   */
  public static String findElement(String elemName, String xml, int from, int[] end) {
    String startTag = "<" + elemName + " ";
    int i = xml.indexOf(startTag, from);
    if (i < 0) return null;
    int j = xml.indexOf('>', i);
    if (j < 0) return null;
    end[0] = j + 1;
    return xml.substring(i, j + 1);
  }

  /**
   * Returns the text between the quotes of attrName="...", or null. The leading space in the
   * needle stops tempo from matching a longer name that ends in tempo. Only double quotes are
   * recognized.
   */
  public static String attributeValue(String attrName, String elemXml) {
    String needle = ListUtils.concat(" ", attrName, "=\"");
    int i = elemXml.indexOf(needle);
    if (i < 0) return null;
    i += needle.length();
    int j = elemXml.indexOf('"', i);
    return j >= 0 ? elemXml.substring(i, j) : null;
  }
}
