/*
 * Writes Android log messages under one tag. Each message is prefixed with a bracketed list of
 * filter names and formatted with String.format in the US locale. The constructor rejects tags
 * over the length limit and finds the lowest level that Log.isLoggable accepts for the tag. debug
 * and verbose consult that level, while warn and both error methods always log.
 */
package util.log;

import android.util.Log;

import java.util.Locale;

public final class TaggedLogger {
  // Longest tag accepted
  private static final int MAX_TAG_LENGTH = 23;

  public final String prefix;
  public final String tag;
  public final int level;

  public TaggedLogger(String tag, String... filters) {
    // With no filters the prefix is empty, so messages pass through unchanged.
    this.prefix = filters.length == 0 ? "" : prefixTag(filters);

    this.tag = tag;
    if (tag.length() <= MAX_TAG_LENGTH) {
      // Lowest level that is loggable for this tag
      int level;
      // The loop stops at the first loggable level. If none from VERBOSE to ASSERT is loggable, it
      // ends at ASSERT + 1, which turns off debug and verbose.
      for (level = Log.VERBOSE; level <= Log.ASSERT; level++) {
        if (Log.isLoggable(this.tag, level)) break;
      }
      this.level = level;
    } else {
      throw new IllegalArgumentException(
          String.format("tag \"%s\" is longer than the %d character maximum", tag, MAX_TAG_LENGTH));
    }
  }

  // [filter1,filter2,filter3]
  private String prefixTag(String... filters)
  {
    StringBuilder builder = new StringBuilder();
    builder.append('[');
    for (String filter: filters)
    {
      // Only '[' is in the builder before the first filter, so a comma precedes every filter after
      // it; for example, filters a and b give "[a,b] ".
      if (builder.length() > 1)
      {
        builder.append(",");
      }

      builder.append(filter);
    }
    builder.append("] ");

    return builder.toString();
  }

  public final void debug(String message, Object... args) {
    // Gated on the level found in the constructor; for example, a level of INFO (4) blocks this
    // DEBUG (3) call.
    if (level <= Log.DEBUG) Log.d(tag, format(message, args));
  }

  public final void errorWithException(String message, Exception exception, Object... args) {
    Log.e(tag, format(message, args), exception);
  }

  public final void error(String message, Object... args) {
    Log.e(tag, format(message, args));
  }

  public final String format(String message, Object... args) {
      // Without arguments the message skips String.format, so a literal percent sign in it is kept
      // as written.
      if (args.length > 0)
      {
          message = String.format(Locale.US, message, args);
      }

      message = prefix.concat(message);

      return message;
  }

  public final void verbose(String message, Object... args) {
    if (level <= Log.VERBOSE) Log.v(tag, format(message, args));
  }
  public final void warn(String message, Object... args) {
      Log.w(tag, format(message, args));
  }
}
