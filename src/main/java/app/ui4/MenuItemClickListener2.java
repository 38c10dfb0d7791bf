/*
 * Handles popup menu choices for several screens, with type choosing how target and data are cast
 * and which branch runs. Each branch turns the clicked item id into a value, either through a map
 * keyed by id or through a list indexed by the id minus a fixed offset. It then stores that value
 * on the target or in shared preferences and refreshes the related views. Ids that map to nothing
 * are ignored, but every branch still returns true, so the click is always reported as handled.
 */
package app.ui4;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.view.MenuItem;
import android.view.View;

import com.sc.scorecreator.LyricLinesEditingActivity;
import com.sc.scorecreator.SongEditingActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import app.score.AccompanimentDialog;
import app.score.AudioInputDialog;
import app.score.DrumGridDialog;
import app.score.DrumPadListener;
import app.score.DrumPadView;
import app.score.DrumStyleDialog;
import app.score.HarmonyVoicePanel;
import app.score.MidiTrackDialog;
import app.score.TrackListView;
import app.misc.MiscUtils;
import app.model.Instrument;
import app.model.InstrumentTables;
import app.dialog.EditorCallbacks;
import app.util.compat.BackgroundTaskRunnable;
import layout.DrumGridView;

public final class MenuItemClickListener2 implements MenuItem.OnMenuItemClickListener {
   public final int type;
   /**
    * Receives the choice; its class depends on type.
    */
   public final Object target;
   /**
    * The lookup the branch reads: a map keyed by item id, a list or array indexed by an id offset,
    * or a context or view.
    */
   public final Object data;

   public MenuItemClickListener2(int type, Object target, Object data) {
      this.type = type;
      this.target = target;
      this.data = data;
   }

   @Override
   public final boolean onMenuItemClick(MenuItem item) {
      switch (this.type) {
         case 0: {
            LyricLinesEditingActivity activity = (LyricLinesEditingActivity)this.target;
            HashMap layers = (HashMap)this.data;
            int defaultValue = LyricLinesEditingActivity.DEFAULT_VALUE;
            Integer selected = (Integer)layers.get(item.getItemId());
            if (selected != null) {
               // Leaving layer 0 for another layer resets layerVolume to 100. Switches between two
               // non-zero layers keep the current volume.
               if (activity.layer == 0 && selected.intValue() != 0) {
                  activity.layerVolume = 100;
               }

               activity.layer = selected;
               activity.updateLayerViews();
            }

            return true;
         }
         case 1: {
            LyricLinesEditingActivity activity = (LyricLinesEditingActivity)this.target;
            String[] tunings = (String[])this.data;
            int defaultValue = LyricLinesEditingActivity.DEFAULT_VALUE;
            // Item id 1, or any id below it, clears the tuning to null; id 3 picks tunings[2].
            // Because index 0 means no tuning, tunings[0] is never chosen.
            int index = item.getItemId() - 1;
            String tuningName;
            if (index > 0) {
               tuningName = tunings[index];
            } else {
               tuningName = null;
            }

            activity.tuningName = tuningName;
            activity.updateCapoAndTuningLabels();
            return true;
         }
         case 2: {
            AudioInputDialog dialog = (AudioInputDialog)this.target;
            ArrayList devices = (ArrayList)this.data;
            // Device ids start at 2, so id 2 is devices[0]. Any lower or out-of-range id leaves
            // device null.
            int index = item.getItemId() - 2;
            AudioDeviceInfo device = null;
            if (index >= 0 && index < devices.size()) {
               device = (AudioDeviceInfo)devices.get(index);
            }

            SharedPreferences.Editor editor = MiscUtils.getAppPreferences().edit();
            if (device == null) {
               // With no device, both keys are removed, which clears any saved input choice.
               editor.remove("audioInput.deviceType").remove("audioInput.deviceName");
            } else {
               // putInt returns the same editor, so both values go out in the single apply below.
               // A null product name is stored as an empty string.
               SharedPreferences.Editor typeEditor = editor.putInt("audioInput.deviceType", device.getType());
               CharSequence productName = device.getProductName();
               String deviceName;
               if (productName != null) {
                  deviceName = productName.toString();
               } else {
                  deviceName = "";
               }

               typeEditor.putString("audioInput.deviceName", deviceName);
            }

            // The preferences are written before the label is refreshed, so the refresh can read
            // the new choice.
            editor.apply();
            dialog.refreshDeviceLabel();
            return true;
         }
         case 3: {
            AccompanimentDialog dialog = (AccompanimentDialog)this.target;
            // Ids missing from the map give null and leave the style unchanged.
            String style = (String)((HashMap)this.data).get(item.getItemId());
            if (style != null) {
               dialog.setStyle(style);
            }

            return true;
         }
         case 4: {
            DrumGridDialog dialog = (DrumGridDialog)this.target;
            ArrayList candidates = (ArrayList)this.data;
            // Candidate ids start at 1, so id 1 adds candidates[0].
            int index = item.getItemId() - 1;
            if (index >= 0 && index < candidates.size()) {
               Integer note = (Integer)candidates.get(index);
               int noteValue = note;
               // Going through a set drops a note that is already visible, and sortedCopy then
               // restores a stable row order.
               HashSet rows = new HashSet<>(dialog.visibleRows);
               rows.add(note);
               ArrayList sortedRows = dialog.visibleRows = DrumGridDialog.sortedCopy(rows);
               DrumGridView gridView = dialog.drumGridView;
               gridView.setRows(sortedRows);
               // Row positions may shift after the insert, so any selection is cleared instead of
               // pointing at a different row.
               gridView.selectedRow = -1;
               gridView.selectedCell = -1;
               gridView.invalidate();
               gridView.refresh();
               // The add button is disabled and dimmed to 0.4 alpha once no rows are left to add.
               boolean empty = dialog.getAvailableRows().isEmpty();
               View addButton = dialog.addButton;
               addButton.setEnabled(!empty);
               float alpha;
               if (!empty) {
                  alpha = 1.0F;
               } else {
                  alpha = 0.4F;
               }

               addButton.setAlpha(alpha);
               dialog.resizeToFit();
               dialog.previewNote(noteValue, 90);
            }

            return true;
         }
         case 5: {
            DrumPadView padView = (DrumPadView)this.target;
            Context context = (Context)this.data;
            int itemId = item.getItemId();
            // Id 10 turns repeat off, and ids 11 to 16 pick REPEAT_RATES[0] to [5]; id 13, for
            // example, stores rates[2]. Ids below 10 or above 16 change nothing.
            int choice = itemId - 10;
            if (choice >= 0) {
               int[] rates = DrumPadView.REPEAT_RATES;
               if (choice <= 6) {
                  int repeat = 0;
                  if (choice != 0) {
                     repeat = rates[itemId - 11];
                  }

                  DrumPadView.getPrefs(context).edit().putInt("drumPads.repeat", repeat).apply();
                  padView.updateTabs();
                  DrumPadListener listener = padView.listener;
                  if (listener != null) {
                     // These casts assume the pad listener is the PadsListener of a
                     // TrackListView whose listener is an EditorCallbacks.
                     app.score.TrackPanelListener trackListener = ((app.score.PadsListener) listener).panel.listener;
                     if (trackListener != null) {
                        SongEditingActivity activity = ((EditorCallbacks)trackListener).activity;
                        float[] zoomFactors = SongEditingActivity.zoomFactors;
                        activity.onDrumPadsChanged();
                     }
                  }
               }
            }

            return true;
         }
         case 6: {
            DrumPadView padView = (DrumPadView)this.target;
            View anchor = (View)this.data;
            int pad = item.getItemId() - 1;
            // Clicking a hidden pad shows it again, and clicking a visible pad hides it. The set
            // returned by getHiddenPads is changed in place and then saved.
            HashSet hidden = padView.getHiddenPads();
            save: {
               if (hidden.contains(pad)) {
                  hidden.remove(pad);
               } else {
                  int[][] rows = DrumPadView.getRowLayout(padView.page, padView.kit);
                  int visibleCount = 0;
                  // Only pads in the current page and kit layout are counted, so hidden pads from
                  // other layouts do not affect the limit.
                  for (int[] row : rows) {
                     for (int rowPad : row) {
                        visibleCount += !hidden.contains(rowPad) ? 1 : 0;
                     }
                  }

                  // at least one pad has to stay visible
                  if (visibleCount <= 1) {
                     // Leaving here skips both the save and the rebuild, so the pad stays visible.
                     break save;
                  }

                  hidden.add(pad);
               }

               // Pad numbers are stored as strings because putStringSet only takes strings.
               HashSet<String> hiddenKeys = new HashSet<>();
               for (Integer hiddenPad : (HashSet<Integer>)hidden) {
                  hiddenKeys.add(String.valueOf(hiddenPad.intValue()));
               }

               DrumPadView.getPrefs(padView.getContext()).edit().putStringSet("drumPads.hidden", hiddenKeys).apply();
               padView.rebuildPads();
            }

            // Posted on both paths, including a refused hide, so it runs after the current click
            // finishes.
            padView.post(new BackgroundTaskRunnable(13, padView, anchor));
            return true;
         }
         case 7: {
            DrumStyleDialog dialog = (DrumStyleDialog)this.target;
            String style = (String)((HashMap)this.data).get(item.getItemId());
            if (style != null) {
               dialog.selectedStyle = style;
               dialog.btnDrumStyleStyle.setText(AccompanimentDialog.getStyleName(dialog.context, style));
               // A running preview is restarted so that it plays the newly chosen style.
               if (dialog.previewing) {
                  dialog.playPreview();
               }
            }

            return true;
         }
         case 8: {
            HarmonyVoicePanel panel = (HarmonyVoicePanel)this.target;
            Instrument instrument = (Instrument)((HashMap)this.data).get(item.getItemId());
            // Ids missing from the map leave the voice and its label unchanged.
            if (instrument != null) {
               panel.voiceType = instrument;
               panel.instrumentValueLabel.setText(InstrumentTables.getShortName(instrument));
            }

            return true;
         }
         // Any type above 8 lands here. Ids start at 1, and a valid pick is committed at once.
         default: {
            MidiTrackDialog dialog = (MidiTrackDialog)this.target;
            ArrayList instruments = (ArrayList)this.data;
            int index = item.getItemId() - 1;
            if (index >= 0 && index < instruments.size()) {
               Instrument instrument = dialog.trackType = (Instrument)instruments.get(index);
               dialog.instrumentButton.setText(InstrumentTables.getShortName(instrument));
               dialog.commitChanges(true);
            }

            return true;
         }
      }
   }
}
