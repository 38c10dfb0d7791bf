/*
 * Holds song-wide options and optional per-section pattern settings keyed by section index, which
 * the TreeMap keeps in ascending order. The no-argument constructor supplies defaults, while the
 * copy constructor copies the instrument list and rebuilds the sections, so the source and the
 * copy share no list or map.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * Settings of a song.
 */
public final class SongSettings implements Serializable {
  public static final String[] DENSITY_NAMES = {"sparse", "normal", "busy"};
  public static final String[] INSTRUMENT_NAMES = {"piano", "guitar", "bass", "strings", "arpeggio", "drums"};
  public static final String[] FADE_NAMES = {"short", "slow", "fade"};

  /** Per-section settings by section index. */
  public TreeMap<Integer, PatternSetting> sections;
  public boolean loop, shuffle, enabled;
  public ArrayList<String> instruments;
  /** One of {@link #FADE_NAMES}, or {@code null}. */
  public String fadeType;
  public int velocity;
  public String style, feel, density;

  public SongSettings(SongSettings src) {
    style = src.style;
    feel = src.feel;
    density = src.density;
    instruments = new ArrayList<String>(src.instruments);
    shuffle = src.shuffle;
    enabled = src.enabled;
    velocity = src.velocity;
    // setSections drops empty rows, so the copy may hold fewer sections than the source.
    setSections(src.sections);
    loop = src.loop;
    fadeType = src.fadeType;
  }

  /**
   * fadeType stays null here, so fadeLevel gives 0 until it is set.
   */
  public SongSettings() {
    this.style = "ballad";
    feel = "simple";
    density = "normal";
    instruments = new ArrayList<String>(Arrays.asList("piano"));
    shuffle = false;
    enabled = true;
    velocity = 80;
    sections = new TreeMap<Integer, PatternSetting>();
    loop = true;
  }

  /** Comma-joined value. */
  public static String join(List<String> items) {
    StringBuilder sb = new StringBuilder();
    for (String item : items) {
      // A comma goes before each item after the first, so [piano, bass] gives "piano,bass" and an
      // empty list gives an empty string.
      if (sb.length() > 0) {
        sb.append(",");
      }
      sb.append(item);
    }
    return sb.toString();
  }

  /**
   * Ordinal value for fade type: slow = 2, fade = 4, anything else = 0.
   */
  public int fadeLevel() {
    // Null, short and unknown names all fall through to 0; the literal-first equals calls accept a
    // null fadeType.
    if ("slow".equals(fadeType)) {
      return 2;
    } else if ("fade".equals(fadeType)) {
      return 4;
    }
    return 0;
  }

  /** Copy of the per-section settings. */
  public TreeMap<Integer, PatternSetting> copySections() {
    TreeMap<Integer, PatternSetting> copy = new TreeMap<Integer, PatternSetting>();
    for (int idx : sections.keySet()) {
      PatternSetting row = sections.get(idx);
      // Each row becomes a new PatternSetting, which copies its items list, so editing the copy
      // leaves this object's rows unchanged.
      copy.put(idx, new PatternSetting(row.density, row.items));
    }
    return copy;
  }

  public void setSections(TreeMap<Integer, PatternSetting> src) {
    // A fresh map replaces the old one, so a null src leaves sections empty rather than null.
    sections = new TreeMap<Integer, PatternSetting>();
    if (src != null) {
      for (int idx : src.keySet()) {
        PatternSetting row = src.get(idx);
        // Rows that are null or have neither a density nor items are left out of the new map.
        if (row != null && (row.density != null || row.items != null)) {
          sections.put(idx, new PatternSetting(row.density, row.items));
        } else {
          sections.remove(idx);
        }
      }
    }
  }
}
