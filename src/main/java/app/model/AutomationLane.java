/*
 * Holds a named lane of timed points for one parameter, clamps values as they are set, works out
 * the value at any tick, and writes the lane as XML. setPoint either overwrites the point at the
 * same tick or adds one and resorts the list, and valueAtTick reads the list in that order with
 * linear interpolation between neighbours. Static helpers find lanes by name, deep-copy them and
 * serialize only lanes that have points.
 */
package app.model;

import app.input.AppUtils;
import app.util.ListUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class AutomationLane {
	public final String name;
	public final ArrayList points = new ArrayList();

	public AutomationLane(String name) {
		// A null name falls back to "volume".
		this.name = name != null ? name : "volume";
	}

	public AutomationLane(AutomationLane src) {
		this(src.name);
		for (Object o : src.points) {
			TimedValue point = (TimedValue) o;
			// New TimedValue objects are built, so editing the copy's points leaves the source's
			// points unchanged.
			points.add(new TimedValue(point.duration, point.repeatCount));
		}
	}

	/**
	 * The first match wins; a null list or no match returns null.
	 */
	public static AutomationLane findByName(String name, List lanes) {
		if (lanes != null) {
			for (Object o : lanes) {
				AutomationLane lane = (AutomationLane) o;
				if (lane.name.equals(name))
					return lane;
			}
		}
		return null;
	}

	public static boolean anyHasPoints(List lanes) {
		if (lanes != null) {
			for (Object o : lanes) {
				AutomationLane lane = (AutomationLane) o;
				if (!lane.points.isEmpty())
					return true;
			}
		}
		return false;
	}

	public static int valueAt(List lanes, String name, long tick, int def) {
		AutomationLane lane = findByName(name, lanes);
		return lane != null ? lane.valueAtTick(def, tick) : def;
	}

	public TimedValue setPoint(int value, long tick) {
		// "pan" lanes allow -100..100 and all others 0..100; e.g. setPoint(150, -5) on "volume"
		// stores value 100 at tick 0.
		int min = "pan".equals(name) ? -100 : 0;
		value = Math.max(min, Math.min(100, value));
		tick = Math.max(0L, tick);
		// Overwriting a point at the same tick keeps ticks unique and needs no resort.
		for (Iterator it = points.iterator(); it.hasNext();) {
			TimedValue point = (TimedValue) it.next();
			if (point.duration == tick) {
				point.repeatCount = value;
				return point;
			}
		}
		TimedValue point = new TimedValue(tick, value);
		points.add(point);
		sortPoints();
		return point;
	}

	public int valueAtTick(int defaultValue, long tick) {
		if (points.isEmpty())
			return defaultValue;
		TimedValue first = (TimedValue) points.get(0);
		// Ticks before the first point or past the last one hold that end point's value.
		if (tick <= first.duration)
			return first.repeatCount;
		TimedValue last = (TimedValue) ListUtils.getFromEnd(points, 1);
		if (tick >= last.duration)
			return last.repeatCount;
		// linear interpolation between the surrounding points
		for (int i = 1; i < points.size(); i++) {
			TimedValue prev = (TimedValue) points.get(i - 1);
			TimedValue next = (TimedValue) points.get(i);
			if (tick <= next.duration) {
				// Equal ticks would make the ratio below divide by zero.
				if (next.duration == prev.duration)
					return next.repeatCount;
				// Example: points (0, 0) and (100, 50) at tick 25 give ratio 0.25 and 12.5, which
				// Math.round makes 13.
				double ratio = (double) (tick - prev.duration) / (double) (next.duration - prev.duration);
				return (int) Math.round(prev.repeatCount + (next.repeatCount - prev.repeatCount) * ratio);
			}
		}
		return last.repeatCount;
	}

	public void sortPoints() {
		Collections.sort(points, new ModelComparator(2));
	}

	public String toXml() {
		StringBuilder sb = new StringBuilder();
		sb.append("<automation parameter=\"").append(AppUtils.escapeHtml(name, true)).append("\">");
		for (Object o : points) {
			TimedValue point = (TimedValue) o;
			// Locale.US keeps the digits plain ASCII whatever the default locale is.
			sb.append(String.format(Locale.US, "\n\t\t\t\t<point tick=\"%d\" value=\"%d\"/>", point.duration,
					point.repeatCount));
		}
		sb.append("\n\t\t\t</automation>");
		return sb.toString();
	}

	public static String toXmlAll(List lanes) {
		StringBuilder sb = new StringBuilder();
		for (Object o : lanes) {
			AutomationLane lane = (AutomationLane) o;
			// Lanes with no points are left out of the output entirely.
			if (!lane.points.isEmpty()) {
				sb.append("\n\t\t\t").append(lane.toXml());
			}
		}
		return sb.toString();
	}

	/**
	 * A null source gives an empty list.
	 */
	public static ArrayList copyAll(List src) {
		ArrayList result = new ArrayList();
		if (src != null) {
			for (Object o : src) {
				result.add(new AutomationLane((AutomationLane) o));
			}
		}
		return result;
	}
}
