/*
 * Models one audio effect insert as a type code plus named integer parameters, each with a
 * per-type range and default. Construction fills every parameter of the type with its default, set
 * clamps into the range, and get falls back to the default for absent names. toXml and parse
 * convert to and from attributes, writing older EQ and compressor attributes alongside the current
 * ones and converting them back when no current attribute is present. responseAt computes one EQ
 * band's biquad magnitude in dB at a frequency, and getDelaySeconds turns either milliseconds or a
 * synced note length into seconds.
 */
package app.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class EffectInsert {
	/**
	 * The codes are not in declaration order: DELAY is 3, DISTORTION 4 and GATE 5, and parse only
	 * scans 1 through 5.
	 */
	public static final int NONE = 0;
	public static final int EQ = 1;
	public static final int COMPRESSOR = 2;
	public static final int GATE = 5;
	public static final int DISTORTION = 4;
	public static final int DELAY = 3;

	/**
	 * The two arrays are parallel; a delay "sync" value n from 1 to 8 picks index n-1, and each
	 * factor counts beats, e.g. "1/8." is 0.75 of a beat.
	 */
	public static final String[] durationNames = { "1/2", "1/4.", "1/4", "1/8.", "1/4T", "1/8", "1/8T", "1/16" };
	public static final double[] durationFactors = { 2, 1.5, 1, 0.75, 4.0 / 6.0, 0.5, 2.0 / 6.0, 0.25 };

	public final int type;
	public boolean bypass;
	/**
	 * Insertion order follows getParamNames; values are stored as Integer.
	 */
	public final LinkedHashMap params = new LinkedHashMap();

	public EffectInsert(int type) {
		this.type = type;
		String[] names = getParamNames(type);
		for (String name : names) {
			// Index 2 of the range array is the default.
			params.put(name, getParamRange(type, name)[2]);
		}
	}

	/**
	 * Arguments are read as name/value pairs, a trailing unpaired element is ignored, and each
	 * value is clamped through set.
	 */
	public static EffectInsert of(int type, Object... values) {
		EffectInsert insert = new EffectInsert(type);
		for (int i = 0; i + 1 < values.length; i += 2) {
			String name = (String) values[i];
			int value = ((Integer) values[i + 1]).intValue();
			insert.set(value, name);
		}
		return insert;
	}

	public static String getTypeName(int type) {
		switch (type) {
		case EQ:
			return "eq";
		case COMPRESSOR:
			return "compressor";
		case GATE:
			return "gate";
		case DISTORTION:
			return "distortion";
		case DELAY:
			return "delay";
		default:
			return "none";
		}
	}

	/**
	 * This order drives the XML attribute order and the copy and compare loops; an unknown type
	 * gets an empty array.
	 */
	public static String[] getParamNames(int type) {
		switch (type) {
		case EQ:
			return new String[] { "hp", "hp-freq", "low-gain", "low-freq", "mid1-gain", "mid1-freq", "mid1-q",
					"mid2-gain", "mid2-freq", "mid2-q", "high-gain", "high-freq", "lp", "lp-freq" };
		case COMPRESSOR:
			return new String[] { "threshold", "ratio", "attack", "release", "makeup" };
		case GATE:
			return new String[] { "threshold", "range", "attack", "hold", "release" };
		case DISTORTION:
			return new String[] { "drive", "mix" };
		case DELAY:
			return new String[] { "time", "feedback", "mix", "sync" };
		default:
			return new String[0];
		}
	}

	/** Returns { min, max, default } for a parameter of the given insert type. */
	public static int[] getParamRange(int type, String name) {
		// GATE is checked first because its threshold, attack and release ranges differ from the
		// compressor's parameters of the same names; unknown names get 0..100 with default 0.
		if (type == GATE)
			switch (name) {
			case "threshold":
				return new int[] { -80, -10, -50 };
			case "range":
				return new int[] { 0, 80, 40 };
			case "attack":
				return new int[] { 1, 50, 1 };
			case "hold":
				return new int[] { 0, 500, 50 };
			case "release":
				return new int[] { 10, 1000, 150 };
			default:
				return new int[] { 0, 100, 0 };
			}
		switch (name) {
		case "threshold":
			return new int[] { -60, 0, -18 };
		case "ratio":
			return new int[] { 10, 200, 40 };
		case "attack":
			return new int[] { 1, 200, 10 };
		case "release":
			return new int[] { 10, 2000, 150 };
		case "makeup":
			return new int[] { 0, 24, 0 };
		case "low-gain":
			return new int[] { -15, 15, 0 };
		case "low-freq":
			return new int[] { 30, 500, 120 };
		case "mid1-gain":
			return new int[] { -15, 15, 0 };
		case "mid1-freq":
			return new int[] { 40, 16000, 400 };
		case "mid1-q":
			return new int[] { 3, 100, 14 };
		case "mid2-gain":
			return new int[] { -15, 15, 0 };
		case "mid2-freq":
			return new int[] { 40, 16000, 3000 };
		case "mid2-q":
			return new int[] { 3, 100, 14 };
		case "high-gain":
			return new int[] { -15, 15, 0 };
		case "high-freq":
			return new int[] { 1000, 18000, 8000 };
		case "hp":
			return new int[] { 0, 1, 0 };
		case "hp-freq":
			return new int[] { 20, 1000, 80 };
		case "lp":
			return new int[] { 0, 1, 0 };
		case "lp-freq":
			return new int[] { 1000, 20000, 12000 };
		case "drive":
			return new int[] { 0, 100, 30 };
		case "feedback":
			return new int[] { 0, 90, 30 };
		case "mix":
			// The mix default is 25 for a delay and 50 otherwise.
			return new int[] { 0, 100, type == DELAY ? 25 : 50 };
		case "time":
			return new int[] { 50, 1000, 250 };
		case "sync":
			return new int[] { 0, 8, 0 };
		default:
			return new int[] { 0, 100, 0 };
		}
	}

	public int get(String name) {
		Integer value = (Integer) params.get(name);
		// An absent key returns the range default, so any name yields a value.
		return value != null ? value.intValue() : getParamRange(type, name)[2];
	}

	public void set(int value, String name) {
		int[] range = getParamRange(type, name);
		// Example: set(30, "low-gain") stores 15, the top of -15..15.
		value = Math.max(range[0], Math.min(range[1], value));
		params.put(name, Integer.valueOf(value));
	}

	public String toXml() {
		StringBuilder sb = new StringBuilder("<insert");
		sb.append(" type=\"").append(getTypeName(type)).append("\"");
		if (bypass)
			sb.append(" bypass=\"true\"");
		for (String name : getParamNames(type)) {
			// Sync 0 means unsynced, so the attribute is left out.
			if ("sync".equals(name) && get(name) == 0)
				continue;
			sb.append(" ").append(name).append("=\"").append(get(name)).append("\"");
		}
		// legacy attributes kept for older readers
		String[] legacy;
		int[] legacyNow;
		if (type == EQ) {
			legacy = new String[] { "low", "mid", "high" };
			// Older gains are clamped to -12..12 although the current range is -15..15.
			legacyNow = new int[] { Math.max(-12, Math.min(12, get("low-gain"))),
					Math.max(-12, Math.min(12, get("mid1-gain"))), Math.max(-12, Math.min(12, get("high-gain"))) };
		} else if (type == COMPRESSOR) {
			legacy = new String[] { "amount" };
			// Inverts threshold = -8 - 0.3 * amount; e.g. threshold -18 gives 10 / 0.3 = 33.3,
			// rounded to 33.
			legacyNow = new int[] { (int) Math.max(0, Math.min(100, Math.round((-8 - get("threshold")) / 0.3))) };
		} else {
			legacy = new String[0];
			legacyNow = new int[0];
		}
		for (int i = 0; i < legacy.length; i++) {
			sb.append(" ").append(legacy[i]).append("=\"").append(legacyNow[i]).append("\"");
		}
		sb.append("/>");
		return sb.toString();
	}

	public static EffectInsert parse(Translator attrs) {
		String typeName = attrs.translate("type");
		int t = NONE;
		// The type is found by scanning codes 1 to 5 for a matching name; a missing or unknown
		// type gives null.
		for (int i = EQ; i <= 5; i++)
			if (getTypeName(i).equals(typeName)) {
				t = i;
				break;
			}
		if (t == NONE)
			return null;
		EffectInsert insert = new EffectInsert(t);
		// Bypass is on only for "true" in any case.
		insert.bypass = "true".equalsIgnoreCase(attrs.translate("bypass"));
		boolean current = false;
		// A single current attribute switches parsing to current mode; absent ones keep their
		// defaults.
		for (String name : getParamNames(t)) {
			if (attrs.translate(name) != null)
				current = true;
		}
		// without current attributes, convert the legacy ones
		if (!current && (t == EQ || t == COMPRESSOR)) {
			if (insert.type == EQ) {
				String low = attrs.translate("low");
				// Unparsable older gains fall back to 0, and frequencies and Q are set to fixed
				// values.
				insert.set(low != null ? safeInt(low, 0) : 0, "low-gain");
				insert.set(120, "low-freq");
				String mid = attrs.translate("mid");
				insert.set(mid != null ? safeInt(mid, 0) : 0, "mid1-gain");
				insert.set(1000, "mid1-freq");
				insert.set(14, "mid1-q");
				String high = attrs.translate("high");
				insert.set(high != null ? safeInt(high, 0) : 0, "high-gain");
				insert.set(6000, "high-freq");
			} else if (insert.type == COMPRESSOR) {
				String amount = attrs.translate("amount");
				// Example: amount 40, also used when missing or unparsable, gives threshold
				// round(-8 - 12) = -20 and makeup round(4.0) = 4.
				double a = Math.max(0, Math.min(100, amount != null ? safeInt(amount, 40) : 40));
				insert.set((int) Math.round(-8 - 0.3 * a), "threshold");
				insert.set(40, "ratio");
				insert.set(5, "attack");
				insert.set(100, "release");
				insert.set((int) Math.round(0.1 * a), "makeup");
			}
		} else {
			for (String name : getParamNames(t)) {
				String value = attrs.translate(name);
				if (value != null)
					try {
						// Unparsable values are skipped, leaving the default; parsed ones are
						// clamped by set.
						insert.set(Integer.parseInt(value.trim()), name);
					} catch (NumberFormatException ignored) {
					}
			}
		}
		return insert;
	}

	private static int safeInt(String value, int fallback) {
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/**
	 * Bands 0 and 5 are on/off switches that count as active when nonzero; bands 1 to 4 count as
	 * active when their gain is nonzero.
	 */
	public boolean isActive(int band) {
		String passParam = getPassKey(band);
		if (passParam != null)
			return get(passParam) != 0;
		return get(getGainKey(band)) != 0;
	}

	public static String getPassKey(int band) {
		return band == 0 ? "hp" : band == 5 ? "lp" : null;
	}

	public static String getGainKey(int band) {
		switch (band) {
		case 1:
			return "low-gain";
		case 2:
			return "mid1-gain";
		case 3:
			return "mid2-gain";
		case 4:
			return "high-gain";
		}
		return null;
	}

	public static String getFreqKey(int band) {
		// Band must be 0 to 5, or the array index throws.
		return new String[] { "hp-freq", "low-freq", "mid1-freq", "mid2-freq", "high-freq", "lp-freq" }[band];
	}

	public double responseAt(int band, double freq) {
		if (!isActive(band))
			return 0;
		// corner frequency capped at 0.49 and evaluated frequency at 0.499 of a 44.1 kHz rate
		double f = Math.min(get(getFreqKey(band)), 21609.0);
		double omega0 = Math.PI * 2 * f / 44100.0;
		double w = Math.PI * 2 * Math.min(freq, 22005.9) / 44100.0;
		double c0 = Math.cos(omega0), s0 = Math.sin(omega0);
		if (band == 0 || band == 5) {
			// This alpha uses Q = sqrt(0.5), about 0.707.
			double alpha = s0 / (2 * Math.sqrt(0.5));
			double b0, b1, b2, a0, a1, a2;
			if (band == 0) {
				b0 = (1 + c0) / 2;
				b1 = -(1 + c0);
				b2 = b0;
				a0 = 1 + alpha;
				a1 = -2 * c0;
				a2 = 1 - alpha;
			} else {
				b0 = (1 - c0) / 2;
				b1 = 1 - c0;
				b2 = b0;
				a0 = 1 + alpha;
				a1 = -2 * c0;
				a2 = 1 - alpha;
			}
			return magnitudeDb(b0, b1, b2, a0, a1, a2, w);
		}
		// Q is stored in tenths, so mid1-q 14 gives 1.4; A = 10^(gain/40), so a 6 dB gain gives
		// about 1.41.
		double Q = band == 2 ? get("mid1-q") / 10.0 : band == 3 ? get("mid2-q") / 10.0 : 0;
		if (band == 2 || band == 3) {
			double A = Math.pow(10, get(getGainKey(band)) / 40.0);
			double alpha = s0 / (2 * Q);
			double b0 = 1 + alpha * A;
			double b1 = -2 * c0;
			double b2 = 1 - alpha * A;
			double a0 = 1 + alpha / A;
			double a1 = -2 * c0;
			double a2 = 1 - alpha / A;
			return magnitudeDb(b0, b1, b2, a0, a1, a2, w);
		}
		double A = Math.pow(10, get(getGainKey(band)) / 40.0);
		// Shelf alpha with a slope of 1.
		double alpha = Math.sqrt(2) * (s0 / 2);
		double beta = 2 * Math.sqrt(A) * alpha;
		double b0, b1, b2, a0, a1, a2;
		// Band 1 gets low-shelf coefficients and any other band reaching here, band 4 in use, gets
		// high-shelf ones.
		if (band == 1) {
			b0 = A * ((A + 1) - (A - 1) * c0 + beta);
			b1 = 2 * A * ((A - 1) - (A + 1) * c0);
			b2 = A * ((A + 1) - (A - 1) * c0 - beta);
			a0 = (A + 1) + (A - 1) * c0 + beta;
			a1 = -2 * ((A - 1) + (A + 1) * c0);
			a2 = (A + 1) + (A - 1) * c0 - beta;
		} else {
			b0 = A * ((A + 1) + (A - 1) * c0 + beta);
			b1 = -2 * A * ((A - 1) + (A + 1) * c0);
			b2 = A * ((A + 1) + (A - 1) * c0 - beta);
			a0 = (A + 1) - (A - 1) * c0 + beta;
			a1 = 2 * ((A - 1) - (A + 1) * c0);
			a2 = (A + 1) - (A - 1) * c0 - beta;
		}
		return magnitudeDb(b0, b1, b2, a0, a1, a2, w);
	}

	/** Magnitude in dB of a biquad filter at angular frequency w. */
	public static double magnitudeDb(double b0, double b1, double b2, double a0, double a1, double a2, double w) {
		// Evaluates numerator and denominator polynomials at e^(-jw) and takes 10·log10 of their
		// squared-magnitude ratio; the 1e-30 floors avoid dividing by zero and taking log of zero,
		// bottoming out near -300 dB.
		double cosw = Math.cos(w), sinw = Math.sin(w), cos2w = Math.cos(2 * w), sin2w = Math.sin(2 * w);
		double nr = b0 + b1 * cosw + b2 * cos2w, ni = -(b1 * sinw + b2 * sin2w);
		double dr = a0 + a1 * cosw + a2 * cos2w, di = -(a1 * sinw + a2 * sin2w);
		double num = nr * nr + ni * ni, den = Math.max(1e-30, dr * dr + di * di);
		return 10 * Math.log10(Math.max(1e-30, num / den));
	}

	public double totalResponse(int band, double freq) {
		// A negative band sums all six bands in dB, which matches the response of the bands in
		// series since dB of a product is the sum of dBs.
		if (band >= 0)
			return responseAt(band, freq);
		double sum = 0;
		for (int i = 0; i < 6; i++)
			sum += responseAt(i, freq);
		return sum;
	}

	public double getDelaySeconds(double beatSeconds) {
		int sync = type == DELAY ? get("sync") : 0;
		// Example: sync 3 ("1/4", factor 1) with a 0.5 s beat gives 0.5 s, capped at 2 s; a
		// non-positive beat falls back to the time parameter.
		if (sync != 0 && !(beatSeconds <= 0)) {
			double factor = sync >= 1 && sync <= 8 ? durationFactors[sync - 1] : 0;
			return Math.min(2.0, factor * beatSeconds);
		}
		// Time is stored in milliseconds, so 250 gives 0.25 s.
		return get("time") / 1000.0;
	}

	public static ArrayList copyList(List src) {
		ArrayList out = new ArrayList();
		if (src != null) {
			for (Object e : src) {
				EffectInsert source = (EffectInsert) e;
				EffectInsert copy = new EffectInsert(source.type);
				copy.bypass = source.bypass;
				for (String name : getParamNames(copy.type))
					copy.params.put(name, source.get(name));
				out.add(copy);
			}
		}
		return out;
	}

	/**
	 * Lists are compared pairwise by index, so order matters; parameters go through get, so an
	 * absent one equals its default.
	 */
	public static boolean sameParams(ArrayList a, List b) {
		if (b.size() != a.size())
			return false;
		for (int i = 0; i < b.size(); i++) {
			EffectInsert x = (EffectInsert) b.get(i);
			EffectInsert y = (EffectInsert) a.get(i);
			if (x.type != y.type || x.bypass != y.bypass)
				return false;
			for (String name : getParamNames(x.type)) {
				if (x.get(name) != y.get(name))
					return false;
			}
		}
		return true;
	}
}
