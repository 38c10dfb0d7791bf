package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/** A section's pinned density and its list of item tokens. */
public final class PatternSetting implements Serializable {
  /** The density ("sparse"/"normal"/"busy"), or {@code null} when unset. */
  public final String density;
  /** Item tokens in slot order; {@code null} when none were given. */
  public final ArrayList<String> items;

  public PatternSetting(String density, ArrayList<String> items) {
    // an empty density counts as unset
    this.density = density != null && density.length() > 0 ? density : null;
    // The items are copied into a new list, so later changes to the caller's list do not reach
    // this setting.
    this.items = items != null ? new ArrayList<>(items) : null;
  }

  /** Position in {@link SongSettings#DENSITY_NAMES}, or -1 when unset. */
  public int densityLevel() {
    if (density == null) {
      return -1;
    }
    if ("sparse".equals(density)) {
      return 0;
    }
    if ("busy".equals(density)) {
      return 2;
    }
    // Any density other than sparse or busy, including an unknown string, counts as normal.
    return 1;
  }
}
