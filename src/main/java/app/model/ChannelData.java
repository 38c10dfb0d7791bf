/*
 * Holds one channel's stored settings and turns them into a Track, including up to three effect
 * inserts parsed from JSON.
 */
package app.model;

import music.Localization;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChannelData {
	public int pan;
	public String soundName;
	public boolean drum;
	public String description;
	public JSONArray effects;
	public String fallbackName;
	public boolean solo;
	public int instrument;
	public int textIndex;
	public String textSource;
	public int volume;
	public int reverb;
	public String name;
	
	public ChannelData() {
	}

	/**
	 * Matches each entry's type string against EffectInsert type names 1 to 5. Non-object entries
	 * and unknown names are skipped, and only the first three matches become inserts. Each params
	 * key is then set as an int through optInt.
	 */
	public final ArrayList parseEffects()
	{
		ArrayList r = new ArrayList();
		for (int i = 0; i < effects.length(); i++) {
			JSONObject ef = effects.optJSONObject(i);
			int type = 0;
			if (ef != null) {
				String tn = ef.optString("type");
				for (int t = 1; t <= 5; t++) {
					if (EffectInsert.getTypeName(t).equals(tn)) {
						type = t;
						break;
					}
				}
			}
			if (type != 0 && r.size() < 3) {
				EffectInsert ei = new EffectInsert(type);
				JSONObject params = ef.optJSONObject("params");
				Iterator<String> it = params != null ? params.keys() : new ArrayList<String>().iterator();
				while (it.hasNext()) {
					String k = it.next();
					ei.set(params.optInt(k), k);
				}
				r.add(ei);
			}
		}
		return r;
	}

	public final Track toTrack()
	{
		String n = Localization.lookupStringResource(soundName);
		if (n == null) n = fallbackName;
		Track t = new Track(n);
		// The tables take the stored program number minus one. Drum channels skip the instrument
		// table.
		t.setInstrument(drum ? Instrument.DRUM : InstrumentTables.instrumentForProgram(instrument - 1));
		t.setSound(InstrumentTables.nextProgram(instrument - 1, t.instrument));
		// A sound bank is applied only with a non-empty source and a positive index. Its preset
		// replaces the sound only on non-drum channels whose preset program is a variant of the
		// chosen instrument.
		if (textSource != null && textSource.length() > 0 && textIndex > 0) {
			t.setSoundBank(textIndex, textSource);
			KitPreset p = Localization.findPresetByProgram(textSource, textIndex - 1, drum);
			if (p != null && !drum && InstrumentTables.isProgramVariant(p.program, t.instrument))
				t.setSound(p.program);
		}
		t.setVolume(volume);
		t.setPan(pan);
		t.setCount(reverb);
		t.automation = parseEffects();
		return t;
	}

}
