/*
 * Shows the PDF import screen: pick a file, name the song, choose a folder and pick a run of
 * pages, then import them. ImportScreen wraps ImportContent, which holds all screen state in
 * remembered values and hands it to SelectFileForm and the page grid. A picked file is loaded on
 * the IO dispatcher, and its page bitmaps fill a list that drives the thumbnails. Taps build a
 * contiguous IntRange of pages, capped by a limit taken from the form's flags. The import action
 * checks the name, then calls form.importPages with the document, range, name and folder.
 */
package app.capture

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sc.scorecreator.R
import app.ui2.AccentColor
import app.ui2.BorderColor
import app.ui2.DialogContainerColor
import app.ui2.FormColumn
import app.ui2.FormGroup
import app.ui2.FormPadding
import app.ui2.FormTitleBar
import app.ui2.MessageDialog
import app.ui2.SecondaryTextColor
import app.ui2.SelectedTextColor
import app.ui2.UpgradeDialog
import app.ui2.pendingMessageId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Width of a page thumbnail. */
val pageThumbnailSize: Dp = 96.dp

/**
 * One page tile: a 96×128 dp image with a one-based label, so index 0 reads as page 1; when
 * selected, the border thickens from 1 to 3 dp, a check badge appears and the label turns bold.
 */
@Composable
fun PageThumbnail(bitmap: Bitmap?, pageIndex: Int, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(8.dp)
    Column(
        modifier = Modifier.clip(shape).clickable(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box {
            val border = if (selected) AccentColor else BorderColor
            val imageModifier = Modifier.size(pageThumbnailSize, 128.dp)
                .background(Color.White, shape)
                .clip(shape)
                .border(if (selected) 3.dp else 1.dp, border, shape)
            // A page without a bitmap still takes the same size, so the grid stays aligned.
            if (bitmap != null) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = imageModifier,
                    contentScale = ContentScale.Fit
                )
            } else {
                Box(modifier = imageModifier)
            }
            if (selected) {
                // Offset 5 dp right and 5 dp up from the top-end corner, so the badge sits over
                // the tile's corner.
                Icon(
                    imageVector = Icons.Filled.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.align(Alignment.TopEnd)
                        .offset(5.dp, (-5).dp)
                        .size(20.dp)
                        .background(Color.White, CircleShape),
                    tint = AccentColor
                )
            }
        }
        val pageLabel = stringResource(R.string.pdfimport_page, pageIndex + 1)
        Text(
            text = pageLabel,
            color = if (selected) SelectedTextColor else SecondaryTextColor,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
        )
    }
}

/** Grid of page thumbnails: tapping a page reports its index. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PageGrid(
    images: List<Bitmap?>,
    selectedPages: IntRange?,
    onSelect: (Int) -> Unit
) {
    // A null range marks no page as selected.
    FlowRow(modifier = Modifier.fillMaxWidth().padding(FormPadding)) {
        images.forEachIndexed { index, bitmap ->
            PageThumbnail(bitmap, index, selectedPages?.contains(index) == true) { onSelect(index) }
        }
    }
}

/**
 * Page picker used by the form: a tap that would push the selection too far past its first page
 * opens the upgrade offer instead of reaching onSelect.
 */
@Composable
fun PageSelectionSection(
    images: List<Bitmap?>,
    pageCount: Int,
    selectedPages: IntRange?,
    selectedCount: Int,
    maxPages: Int,
    showLimitHint: Boolean,
    onUpgrade: () -> Unit,
    onSelect: (Int) -> Unit
) {
    FormGroup(null) {
        PdfPageSelector(images.filterNotNull(), selectedPages, { index ->
            val start = selectedPages?.first
            // Extending the selection past the limit offers the upgrade instead
            if (showLimitHint && start != null && index > start && index - start >= maxPages) {
                onUpgrade()
            } else {
                onSelect(index)
            }
        }, maxPages, pageCount, selectedCount, showLimitHint, onUpgrade).invoke(this)
    }
}

@Composable
fun ImportScreen(form: PdfPageSelection) {
    // Back closes the form only while no message is pending.
    BackHandler(enabled = pendingMessageId.value == null) { form.close() }
    Box(modifier = Modifier.fillMaxSize().background(Color.LightGray)) {
        ImportContent(form)
        val messageId = pendingMessageId.value
        if (messageId != null) {
            // The first callback only clears the message; the second also leaves the screen.
            MessageDialog(messageId, { pendingMessageId.value = null }, { form.close() })
        }
    }
}

/** Loads the selected PDF's pages and imports the chosen ones. */
@Composable
fun ImportContent(form: PdfPageSelection) {
    // All state below lives only as long as this composable is on screen.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val document = remember { mutableStateOf<PdfPageRenderer?>(null) }
    val pageImages = remember { mutableStateListOf<Bitmap?>() }
    val isLoading = remember { mutableStateOf(false) }
    val fileName = remember { mutableStateOf("") }
    val selectedIndex = remember { mutableStateOf(0) }
    val selectedRange = remember { mutableStateOf<IntRange?>(null) }
    val isImporting = remember { mutableStateOf(false) }
    val showUpgrade = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Closes the open renderer when the screen leaves composition, so the last loaded PDF is
    // released.
    DisposableEffect(Unit) {
        onDispose { document.value?.close() }
    }

    // With no document, or one with zero pages, the form shows the no-file hint.
    val pageCount = document.value?.pageCount ?: 0
    val hasFile = pageCount > 0
    val range = selectedRange.value
    // Inclusive range, so 2..4 counts 3 pages.
    val selectedCount = if (range != null) range.last - range.first + 1 else 0
    // An out-of-range folder index, for example when pages is empty, gives an empty folder name.
    val selectedFolder = form.pages.getOrElse(selectedIndex.value) { "" }
    val color = Color(form.color)
    // Number of pages that may be imported at once
    val maxPages = if (!form.isEnabled) 1 else if (form.isSelectable) 5 else 2
    // True whenever the limit is below 5, which lets taps past the limit offer the upgrade.
    val showLimitHint = !(form.isEnabled && form.isSelectable)

    // Remembered per context and scope, so the launcher below keeps one callback across
    // recompositions.
    val onFilePicked: (Uri?) -> Unit = remember(context, scope) {
        { uri: Uri? ->
            if (uri != null) {
                scope.launch {
                    isLoading.value = true
                    // The previous renderer is closed and its pages and selection cleared before
                    // the new file loads, so stale indices never point into the new document.
                    document.value?.close()
                    pageImages.clear()
                    selectedRange.value = null
                    try {
                        // If loadPdfDocument returns null, the page count stays 0 and the form goes
                        // back to the no-file hint.
                        val (loaded, pages) = withContext(Dispatchers.IO) { loadPdfDocument(context, uri) }
                        // A null page list leaves the grid empty.
                        pages?.let { pageImages.addAll(it) }
                        document.value = loaded
                        // The name field starts with the loaded document's name, or empty if none
                        // loaded.
                        fileName.value = loaded?.name.orEmpty()
                    } finally {
                        // In finally so the spinner stops even if loading throws.
                        isLoading.value = false
                    }
                }
            }
        }
    }
    // The picker is launched from SelectFileForm with the PDF MIME type.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { onFilePicked(it) }

    // Checks run in order: no document or no range does nothing, then an empty name, then
    // disallowed characters; only a name passing both is imported. The name is trimmed first, so a
    // name of spaces counts as empty.
    val onImport: () -> Unit = {
        focusManager.clearFocus()
        val name = fileName.value.trim()
        val pdf = document.value
        val pages = selectedRange.value
        val invalidCharacters = form.notAllowedCharacters.filter { name.contains(it) }
        when {
            pdf == null || pages == null -> Unit
            name.isEmpty() -> errorMessage.value = form.emptyNameMessage
            // Example: with "/" and ":" disallowed, the name "a/b:c" fills the format with "/ :".
            invalidCharacters.isNotEmpty() ->
                errorMessage.value = String.format(form.invalidCharsMessageFormat, invalidCharacters.joinToString(" "))
            else -> scope.launch {
                // Drives the busy state of the title bar's action until the import ends or throws.
                isImporting.value = true
                try {
                    form.importPages(pdf, pages, name, selectedFolder)
                } finally {
                    isImporting.value = false
                }
            }
        }
    }

    // A tap on empty space clears focus, closing the keyboard; imePadding keeps the content above
    // the keyboard.
    Column(
        modifier = Modifier.fillMaxSize()
            .imePadding()
            .pointerInput(Unit) { detectTapGestures(onTap = { focusManager.clearFocus() }) }
    ) {
        val title = stringResource(R.string.import_pdf)
        val actionText = stringResource(R.string.pdfimport_import)
        // The import action is enabled only when at least one page is selected.
        FormTitleBar(title, actionText, selectedCount > 0, isImporting.value, { form.close() }, onImport)
        FormColumn(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // Passes all screen state down; the form writes back the name, folder index, range and
            // upgrade flag.
            SelectFileForm(
                hasFile, launcher, pageImages, pageCount, selectedCount, maxPages, showLimitHint,
                isLoading, form, fileName, selectedIndex, selectedRange, showUpgrade
            )
        }
    }

    val message = errorMessage.value
    // Dismissing or confirming clears the message, which hides the dialog.
    if (message != null) {
        AlertDialog(
            onDismissRequest = { errorMessage.value = null },
            confirmButton = {
                TextButton(onClick = { errorMessage.value = null }) {
                    Text(stringResource(android.R.string.ok))
                }
            },
            text = { Text(message) },
            containerColor = DialogContainerColor
        )
    }
    if (showUpgrade.value) {
        // Accepting hides the dialog and leaves for the upgrade; declining only hides it.
        UpgradeDialog(color, {
            showUpgrade.value = false
            form.openUpgrade()
        }, { showUpgrade.value = false })
    }
}
