/*
 * Mutable description of one loop. The type string drives the kind predicates, and the label
 * methods look up localized text and fall back to raw field values when no resource is found.
 */
package app.model;

import music.Localization;
import java.io.File;
import java.util.Locale;

public final class LoopInfo
{
	public File         file;
	public String       sourceFile;
	public String       type;
	public String       group     = "";
	public String       role      = "";
	public String       loopName;
	public String       displayName;
	public int          timeNumerator   = 4;
	public int          timeDenominator = 4;
	public int          beatCount;
	public int          beatNumerator   = 1;
	public int          repeat          = 1;
	public String       groupKey;
	public String       ending;
	public GraphemeScanner instrument;
	public String       styleName;
	public String       groupName;
	public String       style;
	public ChannelData  styleInfo;


	public static String capitalize(String inValue)
	{
		// A null or empty value gives "". Otherwise only the first character is uppercased, using
		// the root locale.
		return (inValue == null || inValue.isEmpty()) ? "":
		  inValue.substring(0, 1).toUpperCase(Locale.ROOT) + inValue.substring(1);
	}


	public boolean isMidiChord()
	{
		return "midi-chord".equals(this.type);
	}


	public boolean isAudio()
	{
		// The oneshot type counts as audio too, so isAudio and isOneShot can both be true.
		return "audio".equals(this.type) || "oneshot".equals(this.type);
	}


	public boolean isDrums()
	{
		return "drums".equals(this.type);
	}


	public boolean isOneShot()
	{
		return "oneshot".equals(this.type);
	}


	public boolean isEnding()
	{
		return isOneShot() && "end".equals(this.ending);
	}


	public String groupLabel()
	{
		// groupKey takes priority over group. Its fallback is the key itself, whereas group falls
		// back to its capitalized form.
		if (this.groupKey != null)
		{
			String text = Localization.lookupStringResource("accompaniment.group." + this.groupKey);

			return text != null ? text: this.groupKey;
		}

		String text = Localization.lookupStringResource("loops.group." + this.group);

		return text != null ? text: capitalize(this.group);
	}


	public String roleLabel()
	{
		String text = Localization.lookupStringResource("loops.role." + this.role);

		return text != null ? text: capitalize(this.role);
	}


	public String nameLabel()
	{
		// Priority order: instrument gives the group label, then styleInfo, then styleName, then
		// loopName, which falls back to displayName before loopName.
		if (this.instrument != null) return this.groupLabel();
		if (this.styleInfo != null)
		{
			ChannelData i = this.styleInfo;
			String text = Localization.lookupStringResource(i.soundName);

			return text != null ? text: i.fallbackName;
		}
		if (this.styleName != null)
		{
			String text = Localization.lookupStringResource("accompaniment.style." + this.styleName);

			return text != null ? text: this.styleName;
		}

		String text = Localization.lookupStringResource("loops.name." + this.loopName);

		return text != null ? text: (this.displayName != null ? this.displayName: this.loopName);
	}


	public String timeSignature()
	{
		return this.timeNumerator + "/" + this.timeDenominator;
	}


	public int ticksPerBar()
	{
		// A 4/4 loop gives 1920 and a 6/8 loop gives 1440. A denominator below 1 is treated as 1.
		return (this.timeNumerator * 1920) / Math.max(1, this.timeDenominator);
	}
}
