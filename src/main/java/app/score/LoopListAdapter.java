/*
 * Backs two lists, switching on mode. In mode 0 the source is a LoopLibraryDialog and rows come
 * from its filtered loops and packs. Otherwise the source is a LoopPacksDialog and rows come from
 * the LoopLibrary singleton's pack list. Mode 0 places all loops first and then, only when packs
 * remain, a header row followed by the packs. getItemViewType decides which branch of getView
 * builds or reuses a row, and loop rows are bound with subtitle, preview, favourite and selection
 * state.
 */
package app.score;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sc.scorecreator.R;

import java.util.ArrayList;
import java.util.Locale;

import app.loops.LoopLibrary;
import app.loops.PackInfo;
import app.model.Instrument;
import app.model.InstrumentTables;
import app.model.KitPart;
import app.model.KitPreset;
import app.model.ChannelData;
import app.model.LoopCatalog;
import app.model.LoopInfo;
import music.Localization;
import app.model.Track;

/** Adapter for the loop library list (mode 0) and the packs list (any other mode). */
public final class LoopListAdapter extends BaseAdapter {
    public final int mode;
    /**
     * Cast to LoopLibraryDialog in mode 0 and to LoopPacksDialog otherwise; a source of the wrong
     * type fails with ClassCastException at the first cast.
     */
    public final Object source;

    public LoopListAdapter(Object source, int mode) {
        this.mode = mode;
        this.source = source;
    }

    @Override
    public int getViewTypeCount() {
        // Mode 0 has three row types: loop, header and pack.
        return switch (mode) {
            case 0 -> 3;
            default -> super.getViewTypeCount();
        };
    }

    @Override
    public int getItemViewType(int position) {
        return switch (mode) {
            case 0 -> {
                LoopLibraryDialog dialog = (LoopLibraryDialog) source;
                // Example with 4 loops and 2 packs: positions 0 to 3 are type 0, position 4 is the
                // header (type 1), and positions 5 and 6 are type 2.
                yield position < dialog.filteredLoops.size() ? 0 : (position == dialog.filteredLoops.size() ? 1 : 2);
            }
            default -> super.getItemViewType(position);
        };
    }

    @Override
    public boolean isEnabled(int position) {
        return switch (mode) {
            // Only the header position is disabled. With no packs, that position is past the end
            // of the list, so every row stays enabled.
            case 0 -> position != ((LoopLibraryDialog) source).filteredLoops
                    .size();
            default -> super.isEnabled(position);
        };
    }

    @Override
    public int getCount() {
        return switch (mode) {
            case 0 -> {
                LoopLibraryDialog dialog = (LoopLibraryDialog) source;
                // When packs are present, one extra row is added for the header. For example, 4
                // loops and 2 packs give 4 + 2 + 1 = 7 rows, while 4 loops and no packs give 4.
                yield dialog.filteredLoops.size() + (dialog.filteredPacks.isEmpty() ? 0 : dialog.filteredPacks.size() + 1);
            }
            default -> LoopLibrary.getInstance().getPacks().size();
        };
    }

    @Override
    public Object getItem(int position) {
        return switch (mode) {
            case 0 -> {
                LoopLibraryDialog dialog = (LoopLibraryDialog) source;
                // Header and pack rows return null, so in mode 0 getItem yields either a LoopInfo
                // or null.
                yield position < dialog.filteredLoops.size() ? dialog.filteredLoops.get(position) : null;
            }
            default -> LoopLibrary.getInstance().getPacks().get(position);
        };
    }

    @Override
    public long getItemId(int position) {
        return switch (mode) {
            case 0 -> position;
            default -> position;
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return switch (mode) {
            case 0 -> {
                LoopLibraryDialog dialog = (LoopLibraryDialog) source;
                Context context = dialog.context;
                int type = getItemViewType(position);
                if (type == 1) {
                    // A recycled view is reused when it is a TextView; the text, size, colour and
                    // padding are reapplied on every call.
                    TextView more = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
                    more.setText(R.string.packs_more);
                    more.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 13);
                    more.setTextColor(Color.argb(0x99, 0x3C, 0x3C, 0x43));
                    more.setPadding(dialog.dpToPx(4), dialog.dpToPx(10), dialog.dpToPx(4), dialog.dpToPx(2));
                    convertView = more;
                } else if (type == 2) {
                    // The pack index skips the loops and the header, so with 4 loops, position 5
                    // maps to pack 0.
                    PackListItemView holder = convertView != null ? (PackListItemView) convertView.getTag() : new PackListItemView(context);
                    holder.bind((PackInfo) dialog.filteredPacks.get(position - dialog.filteredLoops.size() - 1));
                    yield holder.row;
                } else {
                    SongMenuItemRow holder = convertView != null ? (SongMenuItemRow) convertView.getTag() : new SongMenuItemRow(dialog);
                    // A freshly built holder's row becomes convertView, and the rest of this
                    // branch styles and returns it.
                    if (convertView == null) convertView = holder.row;
                    LoopInfo loop = (LoopInfo) dialog.filteredLoops.get(position);
                    boolean suitable = dialog.isSuitable(loop);
                    String subtitle = null;
                    // Kit loops get a subtitle of time signature, beat count and part roles. Each
                    // role uses its localized string, or the raw role when no resource is found.
                    // Style loops get an audio or MIDI template label. The subtitle stays null
                    // when neither field is set.
                    if (loop.instrument != null) {
                        ArrayList<String> names = new ArrayList<>();
                        for (Object o : (ArrayList) loop.instrument.extra) {
                            KitPart part = (KitPart) o;
                            String key = "loops.role." + part.role;
                            String resolved = Localization.lookupStringResource(key);
                            names.add(resolved != null ? resolved : part.role);
                        }
                        subtitle = String.format(Locale.getDefault(),
                                "%s · %d/%d · ♩ %d · %s",
                                context.getString(R.string.loops_kit),
                                loop.timeNumerator,
                                loop.timeDenominator,
                                loop.beatCount,
                                TextUtils.join(", ", names));
                    } else if (loop.styleInfo != null) {
                        ChannelData style = loop.styleInfo;
                        if (style.solo) {
                            subtitle = context.getString(R.string.loops_template_audio);
                        } else {
                            Track track = style.toTrack();
                            // The preset lookup passes textIndex - 1. Without a preset, drum
                            // styles use the kit name for the track's sound, falling back to the
                            // style instrument when sound is 0. Other styles use the instrument's
                            // short name.
                            KitPreset preset = style.textSource != null ? Localization.findPresetByProgram(style.textSource, style.textIndex - 1, style.drum) : null;
                            String name = preset != null ? preset.displayName() :
                                    (style.drum ?
                                            InstrumentTables.getKitName(track.sound != 0 ? track.sound : style.instrument, Instrument.DRUM) :
                                            InstrumentTables.getShortName(track.instrument));
                            subtitle = context.getString(R.string.loops_template_midi) + " · " + name;
                        }
                    }
                    TextView label = holder.titleView;
                    ImageView fav = holder.rightIcon;
                    ImageView play = holder.leftIcon;
                    label.setText(loop.styleName != null ? loop.nameLabel() + " · " + loop.roleLabel() : loop.nameLabel());
                    // Unsuitable loops are drawn at 45% alpha.
                    label.setAlpha(suitable ? 1f : 0.45f);
                    String prefix = loop.isAudio() ? context.getString(R.string.loops_kind_audio) + " · " : "";
                    TextView detail = holder.subtitleView;
                    // A suitable loop with a subtitle shows that subtitle. A suitable loop without
                    // one gets a formatted line of role, group, time signature and beats, prefixed
                    // for audio loops. An unsuitable loop always shows the unsuitable message with
                    // its time signature.
                    detail.setText(subtitle != null && suitable ? subtitle : (suitable ?
                            String.format(Locale.getDefault(), "%s%s · %s · %s · ♩ %d", prefix, loop.roleLabel(), loop.groupLabel(), loop.timeSignature(), loop.beatCount)
                            : context.getString(R.string.loops_unsuitable, loop.timeSignature())));
                    // Preview state is matched by loopName, which must be non-null for equals to
                    // be called on it.
                    boolean previewing = loop.loopName.equals(dialog.previewingLoopId);
                    play.setImageResource(previewing ? R.drawable.ic_form_stop_circle : R.drawable.ic_loops_play);
                    play.setContentDescription(context.getString(previewing ? R.string.tap_tempo_stop : R.string.takes_listen));
                    // Listeners are rebuilt on every bind, so a recycled row acts on the loop it
                    // now shows; the play button uses mode 0 and the star uses mode 1.
                    play.setOnClickListener(new LoopClickListener(this, loop, 0));
                    // Solo style loops hide the play button with INVISIBLE, which keeps its space
                    // in the row.
                    play.setVisibility(loop.styleInfo != null && loop.styleInfo.solo ? View.INVISIBLE : View.VISIBLE);
                    String id = loop.loopName;
                    // Favourite state is re-read from the stored list each time a row is bound.
                    boolean favourite = LoopCatalog.readRecentList("loops.favourites").contains(id);
                    fav.setImageResource(favourite ? R.drawable.ic_loops_star_filled : R.drawable.ic_loops_star);
                    fav.setContentDescription(context.getString(favourite ? R.string.loops_favourite_remove : R.string.loops_favourite_add));
                    fav.setOnClickListener(new LoopClickListener(this, loop, 1));
                    LoopInfo sel = dialog.selectedLoop;
                    // Non-selected rows get background 0, which clears a highlight left on a
                    // recycled row.
                    convertView.setBackgroundResource(sel != null && sel.loopName.equals(loop.loopName)
                            ? R.drawable.loops_row_selected_bg : 0);
                }
                yield convertView;
            }
            default -> {
                // In packs mode, binding is skipped for a position past the current pack count.
                PackListItemView holder = convertView != null ? (PackListItemView) convertView.getTag() : new PackListItemView(((LoopPacksDialog) source).getContext());
                ArrayList<PackInfo> packs = LoopLibrary.getInstance().getPacks();
                if (position < packs.size()) holder.bind(packs.get(position));
                yield holder.row;
            }
        };
    }
}
