/*
 * Composable pieces for a confirm dialog. One is a loading row for a column card, and the others
 * are button labels for a row, with one that draws nothing.
 */
package app.capture

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sc.scorecreator.R

import app.ui2.AccentColor
import app.ui2.SecondaryTextColor
import app.ui2.SelectedTextColor

// Spinner and loading text shown inside the form card
@Composable
internal fun ColumnScope.LoadingCardContent() {
    // The row fills the card width with 22dp of vertical padding, keeps 10dp between spinner and
    // text, and centres both vertically.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 22.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner is fixed at 22dp with a 2.5dp stroke so it sits level with the 16sp text.
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            color = AccentColor,
            strokeWidth = 2.5.dp,
        )
        Text(stringResource(R.string.pdfimport_loading), color = SelectedTextColor, fontSize = 16.sp)
    }
}

@Composable
internal fun RowScope.ConfirmDialogOk() = Text(stringResource(R.string.question_ok), color = AccentColor)

/**
 * Yes and No share SecondaryTextColor so neither choice stands out, while Ok uses
 * AccentColor.
 */
@Composable
internal fun RowScope.ConfirmDialogYes() = Text(stringResource(R.string.question_yes), color = SecondaryTextColor)

@Composable
internal fun RowScope.ConfirmDialogNo() = Text(stringResource(R.string.question_no), color = SecondaryTextColor)

/**
 * Returns Unit and emits nothing, so a row slot given this label stays blank.
 */
@Composable
internal fun RowScope.ConfirmDialogEmpty() = Unit
