/*
 * Reacts to the export screen's three spinners, with kind choosing the spinner: 0 for file format,
 * 1 for page orientation, any other value for paper size. A format choice updates the free-version
 * notice, the help text and which option rows are visible. Orientation and paper size fall back to
 * position 0 with an alert when the app is not the full version. onNothingSelected does nothing
 * for any kind.
 */
package app.ui4;

import android.view.View;
import android.widget.AdapterView;

import com.sc.scorecreator.ExportActivity;
import com.sc.scorecreator.R;

import app.licensing.Licensing;
import app.ui3.AdSignalUtils;

public final class ExportItemSelectListener implements AdapterView.OnItemSelectedListener {
    public final int kind;
    public final ExportActivity activity;

    public ExportItemSelectListener(ExportActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    // Empty per-kind callbacks; not called.
    private void onNothingSelectedFormat(AdapterView parent) {
    }

    private void onNothingSelectedOrientation(AdapterView parent) {
    }

    private void onNothingSelectedPaperSize(AdapterView parent) {
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        switch (kind) {
            case 0:
                // The upgrade notice is only touched in the free version; in the full version
                // those rows keep their previous visibility.
                if (!Licensing.isFullVersion()) {
                    int fileType = ExportActivity.mapFileTypeIndex(position);
                    // position is a spinner index and is mapped to a file type code first. Type 8
                    // is blocked outright in the free version, while positions 0 and 1 only carry
                    // a measure limit.
                    boolean isStems = (fileType == 8);

                    boolean showLimitation = isStems;
                    if (!showLimitation) {
                        showLimitation = (position == 0 || position == 1);
                    }

                    String msg = "";
                    if (isStems) {
                        msg = activity.getString(R.string.feature_only_available_full_version);
                    } else if (showLimitation) {
                        // The limit text gets 20 filled in as the measure count. Any other
                        // position that is not type 8 leaves msg empty and hides both the note row
                        // and the upgrade button.
                        msg = String.format(activity.getString(R.string.measure_count_limitation), 20);
                    }

                    activity.upgradingMessageView.setText(msg);
                    activity.upgradeNoteRow.setVisibility(showLimitation ? View.VISIBLE : View.GONE);
                    activity.upgradeButton.setVisibility(showLimitation ? View.VISIBLE : View.GONE);
                }

                // The apps row is shown only for position 3.
                activity.appsRow.setVisibility(position == 3 ? View.VISIBLE : View.GONE);

                if (position == 0) {
                    activity.guideLabel.setText(activity.getString(R.string.midi_format_description));
                } else if (position == 1) {
                    activity.guideLabel.setText(activity.getString(R.string.musicxml_format_description));
                } else if (position == 2) {
                    activity.guideLabel.setText(activity.getString(R.string.pdf_format_description));
                } else if (position == 3) {
                    activity.guideLabel.setText(activity.getString(R.string.sc_format_description));
                } else if (ExportActivity.mapFileTypeIndex(position) == 7) {
                    activity.guideLabel.setText(activity.getString(R.string.project_format_description));
                } else if (ExportActivity.mapFileTypeIndex(position) == 8) {
                    activity.guideLabel.setText(activity.getString(R.string.stems_format_description));
                } else {
                    activity.guideLabel.setText("");
                }

                // The guide row follows the label text, so the empty-string fallback hides it.
                activity.guideRow.setVisibility(activity.guideLabel.getText().length() > 0 ? View.VISIBLE : View.GONE);
                activity.pdfOptionsLayout.setVisibility(position == 2 ? View.VISIBLE : View.GONE);
                return;

            case 1:
                // Any choice other than the first is refused in the free version: an alert
                // explains why and the spinner is set back to position 0.
                if (position != 0 && !Licensing.isFullVersion()) {
                    ExportActivity act = activity;
                    AdSignalUtils.showAlertDialog(act, act.getString(R.string.free_version_only_supports_portrait), null);
                    activity.orientationSpinner.setSelection(0);
                    return;
                }
                return;

            default:
                // Same rule as orientation, with its own message and spinner.
                if (position != 0 && !Licensing.isFullVersion()) {
                    ExportActivity act = activity;
                    AdSignalUtils.showAlertDialog(act, act.getString(R.string.free_version_only_supports_letter_paper_size), null);
                    activity.paperSizeSpinner.setSelection(0);
                    return;
                }
                return;
        }
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
        // No-op
        switch (kind) {
            default:
                break;
        }
    }
}
