/*
 * Lays out the import form's body inside a column: a button that launches the PDF picker, then a
 * spinner while loading, or the name field, folder choice and page picker once a file is loaded,
 * or a hint when none is. The caller passes its state holders in, and this form writes the typed
 * name, chosen folder index, page range and upgrade flag back into them.
 */
package app.capture

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.sc.scorecreator.R
import app.ui2.FormButton
import app.ui2.FormGroup
import app.ui2.FormHint

/** Content of the import form: file picker button, then loading, file details or a hint. */
@Composable
fun ColumnScope.SelectFileForm(
    color: Boolean,
    call: ManagedActivityResultLauncher<String, Uri?>,
    enabled: SnapshotStateList<Bitmap?>,
    flow: Int,
    num: Int,
    label: Int,
    loading: Boolean,
    colorEnabled: MutableState<Boolean>,
    selectedPages: PdfPageSelection,
    pages: MutableState<String>,
    selectedKeys: MutableState<Int>,
    preview: MutableState<IntRange?>,
    padding: MutableState<Boolean>
) {
    val selected = color
    val displayText = stringResource(
        if (selected) R.string.pdfimport_select_different_file else R.string.pdfimport_select_file
    )
    val isVirtualLibraryAvailable = !selected
    // The picker button is disabled while a file loads.
    val isEnabled = !colorEnabled.value
    FormButton(displayText, isVirtualLibraryAvailable, null, R.drawable.ic_form_doc_add, 0f, isEnabled) {
        call.launch("application/pdf")
    }
    // Loading takes precedence over showing the file details.
    if (colorEnabled.value) {
        FormGroup(null) {
            CircularProgressIndicator()
        }
    } else if (selected) {
        FormGroup(null) {
            OutlinedTextField(
                value = pages.value,
                onValueChange = { pages.value = it },
                label = { Text(stringResource(R.string.song_name)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // One radio row per folder; the chosen index is what the caller uses as the import
            // folder.
            selectedPages.pages.forEachIndexed { index, option ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.clickable { selectedKeys.value = index }
                ) {
                    RadioButton(selected = selectedKeys.value == index, onClick = { selectedKeys.value = index })
                    Text(option)
                }
            }
        }
        // Asking for the upgrade only sets the flag; the caller shows the dialog.
        PageSelectionSection(
            enabled, flow, preview.value, num, label, loading,
            { padding.value = true },
            { index ->
                val current = preview.value
                // Extends the selection up to the page limit, otherwise starts a new one
                preview.value = if (current != null && index > current.first && index - current.first < label) {
                    current.first..index
                } else {
                    index..index
                }
            }
        )
    } else {
        FormHint(stringResource(R.string.pdfimport_no_pdf_selected))
    }
}
