/*
 * Builds and runs a form for adding a harmony voice. The constructor inflates the layout inside a
 * scroll container, groups the selectable instruments by family, fills the type spinner and wires
 * listeners that are handed this panel. The chosen staff drives refreshVoiceType, which shows or
 * hides the write-to row and picks a default voice instrument from that staff. setMeasuresAll and
 * setSameStaff store the two segmented choices and mirror them in their labels, and setDialogWidth
 * sizes the container against the parent's width.
 */
package app.score;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.sc.scorecreator.R;

import java.util.ArrayList;

import app.ui3.LayoutChangeListener;
import app.model.Instrument;
import app.model.InstrumentTables;
import app.model.Mood;
import app.model.Staff;
import app.ui4.ActivityFinishCallback;
import app.ui4.ClickHandler;
import app.util.ListUtils;
import app.view.FormViewUtils;

public final class HarmonyVoicePanel {
    /**
     * String resources for the four harmony types, in this order: below, above, block and octave.
     */
    public static final int[] HARMONY_VOICE_LABELS = {R.string.harmony_voice_type_below_note, R.string.harmony_voice_type_above_note, R.string.harmony_voice_type_block_note, R.string.harmony_voice_type_octave_note};
    public int dialogWidth;
    public final Context context;
    public final View dialogContainer;
    public final View dialogView;
    public final TextView instrumentValueLabel;
    /**
     * groupLabels and groupVoices are parallel lists, so entry i of groupLabels names the family
     * whose instruments are entry i of groupVoices.
     */
    public final ArrayList groupLabels = new ArrayList();
    public final ArrayList groupVoices = new ArrayList();
    public final TextView measuresAllLabel;
    public final TextView measuresNoteLabel;
    public final View measuresRow;
    public final TextView measuresSelectedLabel;
    public final TextView newStaffLabel;
    public final View instrumentRow;
    public final View writeToRow;
    public final TextView sameStaffLabel;
    public boolean measuresAll;
    public boolean sameStaff;
    public ArrayList staffItems = new ArrayList();
    public int selectedTypeIndex = -1;
    public final Spinner staffSpinner;
    public final Spinner typeSpinner;
    public final TextView typeNoteLabel;
    public int selectedStaffIndex = -1;
    public int voiceCount = 0;
    /**
     * Default voice instrument, kept until refreshVoiceType takes one from a selected staff.
     */
    public Instrument voiceType = Instrument.VIOLIN;

    public HarmonyVoicePanel(ViewGroup viewGroup, ActivityFinishCallback activityFinishCallback) {
        Context context = viewGroup.getContext();
        this.context = context;
        View inflate = LayoutInflater.from(context).inflate(R.layout.dialog_harmony_voice, viewGroup, false);
        this.dialogView = inflate;
        // The scroll container, not the inflated view, is the view whose width setDialogWidth
        // later changes.
        this.dialogContainer = ListUtils.createScrollContainer(-1, -1, viewGroup, inflate, R.id.svHarmonyVoiceDialog);
        this.staffSpinner = (Spinner) inflate.findViewById(R.id.cbHarmonyStaff);
        this.measuresRow = inflate.findViewById(R.id.rowHarmonyMeasures);
        this.measuresSelectedLabel = (TextView) inflate.findViewById(R.id.lblHarmonyMeasuresSelected);
        this.measuresAllLabel = (TextView) inflate.findViewById(R.id.lblHarmonyMeasuresAll);
        this.measuresNoteLabel = (TextView) inflate.findViewById(R.id.lblHarmonyMeasuresNote);
        this.typeSpinner = (Spinner) inflate.findViewById(R.id.cbHarmonyType);
        this.typeNoteLabel = (TextView) inflate.findViewById(R.id.lblHarmonyTypeNote);
        this.writeToRow = inflate.findViewById(R.id.rowHarmonyWriteTo);
        this.newStaffLabel = (TextView) inflate.findViewById(R.id.lblHarmonyNewStaff);
        this.sameStaffLabel = (TextView) inflate.findViewById(R.id.lblHarmonySameStaff);
        this.instrumentRow = inflate.findViewById(R.id.rowHarmonyInstrument);
        this.instrumentValueLabel = (TextView) inflate.findViewById(R.id.lblHarmonyInstrumentValue);
        Instrument[][] instrumentArr = {InstrumentTables.ORCHESTRA_GROUP, InstrumentTables.GUITAR_GROUP, InstrumentTables.FAVORITE_INSTRUMENTS, InstrumentTables.PERCUSSION_GROUP, InstrumentTables.ORGAN_GROUP, InstrumentTables.VOICE_GROUP, InstrumentTables.BRASS_GROUP, InstrumentTables.REED_GROUP, InstrumentTables.WOODWIND_GROUP, InstrumentTables.ETHNIC_GROUP, InstrumentTables.SYNTH_GROUP, InstrumentTables.DRUM_GROUP};
        // The bound of 12 matches the twelve groups in instrumentArr, and FAMILY_NAMES is read
        // with the same index, so the two must stay in the same order.
        for (int i = 0; i < 12; i++) {
            ArrayList arrayList = new ArrayList();
            for (Instrument instrument : instrumentArr[i]) {
                // Only instruments that are neither sustainable nor the drum are offered; a family
                // left with none is skipped entirely, so an index in groupLabels can be lower than
                // that family's index in instrumentArr.
                if (!InstrumentTables.isSustainable(instrument) && instrument != Instrument.DRUM) {
                    arrayList.add(instrument);
                }
            }
            if (!arrayList.isEmpty()) {
                this.groupLabels.add(InstrumentTables.FAMILY_NAMES[i]);
                this.groupVoices.add(arrayList);
            }
        }
        FormViewUtils.setSpinnerFromResource(this.typeSpinner, R.array.array_harmony_voice_types);
        this.typeSpinner.setOnItemSelectedListener(new ItemSelectListener(this, 0));
        this.staffSpinner.setOnItemSelectedListener(new ItemSelectListener(this, 1));
        this.measuresSelectedLabel.setOnClickListener(new MenuClickListener(this, 0));
        this.measuresAllLabel.setOnClickListener(new MenuClickListener(this, 1));
        this.newStaffLabel.setOnClickListener(new MenuClickListener(this, 2));
        this.sameStaffLabel.setOnClickListener(new MenuClickListener(this, 3));
        this.instrumentValueLabel.setOnClickListener(new MenuClickListener(this, 4));
        inflate.findViewById(R.id.btnHarmonyVoiceHelp).setOnClickListener(new AddHarmonyClickListener(activityFinishCallback, 0));
        inflate.findViewById(R.id.btnCancelHarmonyVoice).setOnClickListener(new AddHarmonyClickListener(activityFinishCallback, 1));
        ((Button) inflate.findViewById(R.id.btnDoneHarmonyVoice)).setOnClickListener(new ClickHandler(9, this, activityFinishCallback));
        viewGroup.addOnLayoutChangeListener(new LayoutChangeListener(this, 13));
    }

    public final void refreshVoiceType() {
        Staff staff;
        // An out-of-range spinner position, such as -1 when nothing is selected, counts as no
        // staff, which hides the write-to row and leaves voiceType unchanged.
        int selectedItemPosition = this.staffSpinner.getSelectedItemPosition();
        if (selectedItemPosition >= 0 && selectedItemPosition < this.staffItems.size()) {
            staff = (Staff) this.staffItems.get(selectedItemPosition);
        } else {
            staff = null;
        }
        boolean offersWriteTo;
        if (staff != null) {
            // Sustainable instruments always offer the write-to choice, other instruments offer it
            // only for the ordinals listed, and with no staff it is never offered.
            if (!InstrumentTables.isSustainable(staff.instrument)) {
                // Instruments (by ordinal) that offer the "write to" choice
                switch (staff.instrument.ordinal()) {
                    case 3:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 40:
                    case 41:
                    case 48:
                    case 49:
                    case 61:
                    case 62:
                    case 63:
                    case 65:
                    case 79:
                        offersWriteTo = true;
                        break;
                    default:
                        offersWriteTo = false;
                        break;
                }
            } else {
                offersWriteTo = true;
            }
        } else {
            offersWriteTo = false;
        }
        this.writeToRow.setVisibility(offersWriteTo ? View.VISIBLE : View.GONE);
        // Hiding the row also resets the choice to a new staff, so a same-staff setting cannot
        // stay in effect while its control is hidden.
        if (!offersWriteTo) {
            setSameStaff(false);
        }
        // With no staff selected, the current voiceType and its label are left as they were.
        if (staff != null) {
            Instrument instrument;
            // For a sustainable instrument the voice is piano on the G clef for a piano staff,
            // cello for an F-clef staff and violin otherwise; any other instrument is reused
            // unchanged.
            if (InstrumentTables.isSustainable(staff.instrument)) {
                if (staff.instrument == Instrument.PIANO) {
                    instrument = Instrument.PIANO_G_CLEF;
                } else if (staff.clef == Mood.F) {
                    instrument = Instrument.CELLO;
                } else {
                    instrument = Instrument.VIOLIN;
                }
            } else {
                instrument = staff.instrument;
            }
            this.voiceType = instrument;
            this.instrumentValueLabel.setText(InstrumentTables.getShortName(instrument));
        }
    }

    public final void setDialogWidth(int i) {
        this.dialogWidth = i;
        final float f = this.context.getResources().getDisplayMetrics().density;
        // Before the parent has been laid out its width is 0, and the unclamped pixel width is
        // then used as it is.
        final int width = ((View) this.dialogView.getParent()).getWidth();
        // The width is given in dp and scaled by the display density, so 300 at density 2.0 gives
        // 600 px; once the parent has a width, the result goes through clampWidth with a 32 dp
        // figure and that width.
        int round = Math.round(i * f);
        if (width > 0) {
            round = ListUtils.clampWidth(f, 32.0f, width, round);
        }
        View dialogContainer = this.dialogContainer;
        final ViewGroup.LayoutParams layoutParams = dialogContainer.getLayoutParams();
        // Layout params are set only when the width differs, which avoids a new layout request
        // when nothing changed.
        if (layoutParams.width != round) {
            layoutParams.width = round;
            dialogContainer.setLayoutParams(layoutParams);
        }
    }

    public final void setMeasuresAll(boolean all) {
        this.measuresAll = all;
        // setSegmentSelected gets the label to mark as chosen first, then both labels of the pair.
        FormViewUtils.setSegmentSelected(all ? this.measuresAllLabel : this.measuresSelectedLabel, this.measuresSelectedLabel, this.measuresAllLabel);
    }

    public final void setSameStaff(boolean same) {
        this.sameStaff = same;
        FormViewUtils.setSegmentSelected(same ? this.sameStaffLabel : this.newStaffLabel, this.newStaffLabel, this.sameStaffLabel);
        // The instrument row applies only when writing to a new staff, so it is hidden while the
        // voice goes on the same staff.
        this.instrumentRow.setVisibility(same ? View.GONE : View.VISIBLE);
    }
}
