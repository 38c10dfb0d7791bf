/*
 * Draws the page-picking section for a set of page bitmaps. An instance is itself a composable
 * that takes a ColumnScope, and each call emits three things into the caller's column, in this
 * order: a header row, a divider and then PageGrid. The header states how many pages exist and how
 * many may be picked, then shows the selected count beside an optional free-version button.
 * Nothing is remembered here; items, range and callbacks are only passed on to PageGrid and the
 * button.
 */
package app.capture

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sc.scorecreator.R
import app.ui2.FormPadding
import app.ui2.SelectedTextColor
import app.ui2.formIcon
import app.ui2.iconToggleButton
import app.ui2.infoNote
import app.ui2.sectionDivider

/**
 * All values are fixed at construction, so a new selection or count only shows once a new instance
 * is composed.
 */
class PdfPageSelector(
    private val items: List<Bitmap>,
    private val pageRange: IntRange?,
    private val onPageClick: (Int) -> Unit,
    private val maxSelectable: Int,
    private val totalPages: Int,
    private val selectedCount: Int,
    private val freeVersion: Boolean,
    private val onFreeVersionClick: () -> Unit,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(FormPadding)
        ) {
            formIcon(R.drawable.ic_form_copy, Modifier.padding(top = 1.dp))
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives this text column all the row width left after the icon and the 12
            // dp spacer.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Exactly 1 picks the singular string, which takes totalPages alone. Any other
                // value, 0 included, uses the plural string, so 20 pages and a limit of 5 pass
                // both numbers as arguments.
                val info = if (maxSelectable == 1) {
                    stringResource(R.string.pdfimport_select_one_page, totalPages)
                } else {
                    stringResource(R.string.pdfimport_select_up_to_pages, totalPages, maxSelectable)
                }
                Text(
                    text = info,
                    color = SelectedTextColor,
                    fontSize = 16.sp
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // selectedCount is shown as given and is not checked against maxSelectable
                    // here.
                    // The note takes the width the free-version button leaves it.
                    Box(Modifier.weight(1f)) {
                        infoNote(
                            stringResource(R.string.pdfimport_pages_selected, selectedCount, maxSelectable)
                        )
                    }
                    // When this is false, the weighted note box takes the full row width.
                    if (freeVersion) {
                        iconToggleButton(
                            icon = R.drawable.ic_form_info_mark,
                            text = stringResource(R.string.free_version_title),
                            synced = true,
                            onClick = onFreeVersionClick
                        )
                    }
                }
            }
        }
        sectionDivider()
        // Sits after the divider and outside the header Row, so the grid is not shifted right by
        // the icon and spacer.
        PageGrid(items, pageRange, onPageClick)
    }
}
