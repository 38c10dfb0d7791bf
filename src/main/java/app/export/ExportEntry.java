/*
 * One stem file: its name and the track index sets that StemExporter assigns as included and
 * excluded.
 */
package app.export;

import java.util.Set;

public final class ExportEntry {
  public String fileName;
  public Set includedTracks;
  public Set excludedTracks;
}
