/*
 * Builds the photo scan screen and the Compose parts that it and the other scan screens share.
 * photoScanScreen keeps the screen's state: the cropped photos, the photo waiting to be cropped,
 * the name, the folder index and the blur level. While a photo waits, PhotoCropper replaces the
 * form, and its result is added to the photo list. The form is built from FormColumn, FormGroup,
 * FormButton and the smaller field and dialog functions, and the Import action hands the state
 * objects to ConfirmSaveAction. Colours passed as Long values are read as packed Compose colour
 * bits through colorOf.
 */
package app.ui2

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import app.capture.ClickAction
import app.capture.PdfPageSelection
import app.capture.TipsContent
import app.capture.decodePhotoBitmap
import com.sc.scorecreator.R
import kotlin.math.roundToInt

// Shared pieces of the scan screens (PDF import, photo scan, scan progress): colours, form
// parts and dialogs. Functions in lower case are also called from Java with the composer passed
// explicitly.

val AccentColor = Color(ColorPalette.colorTeal.toULong())
/**
 * These literals are ARGB with an FF alpha byte, so the colours are opaque; BorderColor outlines
 * thumbnails, tip tiles and dividers.
 */
val BorderColor = Color(0xFFC8CDD2)
val DialogContainerColor = Color.White
val SecondaryTextColor = Color(0xFF6B7780)
val SelectedTextColor = Color(0xFF182834)
/**
 * Applied on every side of a FormColumn.
 */
val FormPadding: Dp = 16.dp

/** The message a form shows in a dialog, as a string resource id; null while none is shown. */
val pendingMessageId: MutableState<Int?> = mutableStateOf(null)

/**
 * Color(ULong) takes the packed bits of a Compose colour, not an ARGB number, so the Long must
 * carry such bits; AccentColor reads the palette the same way.
 */
private fun colorOf(value: Long) = Color(value.toULong())

/** Reads a float state; the crop frame and its edges are kept in such states. */
fun readAlphaState(state: MutableState<*>): Float = (state.value as Number).toFloat()

/**
 * Like readAlphaState, each of these reads accepts any Number, so an Int 3 becomes 3f; a state
 * holding a non-number throws ClassCastException.
 */
fun readScaleState(state: MutableState<*>): Float = (state.value as Number).toFloat()

fun readOffsetState(state: MutableState<*>): Float = (state.value as Number).toFloat()

fun readRotationState(state: MutableState<*>): Float = (state.value as Number).toFloat()

@Composable
fun FormColumn(modifier: Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier comes first, so a weight or verticalScroll it passes is applied before
    // the full width and the padding; children sit 12dp apart.
    Column(modifier.fillMaxWidth().padding(FormPadding), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
}

@Composable
fun FormGroup(title: String?, content: @Composable ColumnScope.() -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // With a null title the card holds only its content.
            if (title != null) Text(title, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

@Composable
fun FormHint(text: String) {
    Text(text, color = SecondaryTextColor, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 4.dp))
}

/** A form button with an optional icon; primary buttons are filled. */
@Composable
fun FormButton(text: String, primary: Boolean, modifier: Modifier?, icon: Int?, weight: Float, enabled: Boolean, onClick: () -> Unit) {
    // A null modifier falls back to an empty one, and the button fills the width whatever modifier
    // is passed.
    val m = (modifier ?: Modifier).fillMaxWidth()
    val content: @Composable () -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (icon != null) {
                Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(8.dp))
            }
            Text(text)
        }
    }
    // Both kinds show the same icon and text, so only the filled or outlined container differs.
    if (primary) Button(onClick, m, enabled) { content() } else OutlinedButton(onClick, m, enabled) { content() }
}

@Composable
fun FormTitleBar(title: String, actionText: String, actionEnabled: Boolean, busy: Boolean, onClose: () -> Unit, onAction: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onClose) { Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.cancel)) }
        Text(title, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        // While busy, a spinner takes the place of the action button, so the action cannot be
        // pressed again until busy turns false.
        if (busy) {
            CircularProgressIndicator(Modifier.size(24.dp).padding(end = 8.dp))
        } else {
            TextButton(onClick = onAction, enabled = actionEnabled) { Text(actionText) }
        }
    }
}

@Composable
fun MessageDialog(messageId: Int, onDismiss: () -> Unit, onClose: () -> Unit) {
    // The OK button calls onDismiss and then onClose, while a tap outside or the back key calls
    // onDismiss alone.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onDismiss(); onClose() }) { Text(stringResource(R.string.ok)) } },
        text = { Text(stringResource(messageId)) },
        containerColor = DialogContainerColor
    )
}

@Composable
fun UpgradeDialog(color: Color, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.free_version_title)) },
        text = { Text(stringResource(R.string.free_version_info_message), color = color) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(stringResource(R.string.free_version_upgrade_button)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        containerColor = DialogContainerColor
    )
}

@Composable
fun upgradeDialog(borderColor: Long, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // The Long goes through colorOf and becomes the colour of the message text.
    UpgradeDialog(colorOf(borderColor), onConfirm, onDismiss)
}

@Composable
fun iconCard(text: String, enabled: Boolean) {
    Card(Modifier.fillMaxWidth()) {
        // Enabled cards use the darker selected text colour, disabled ones the grey.
        Text(text, modifier = Modifier.padding(12.dp), color = if (enabled) SelectedTextColor else SecondaryTextColor)
    }
}

@Composable
fun confirmDialog(title: String, subtitle: String, primary: Boolean, secondary: Boolean = false, onClick: () -> Unit, onLongClick: () -> Unit) {
    // A tap outside calls onLongClick, the same callback as the No button; primary picks Yes over
    // OK as the confirm label, and the No button appears only when secondary is true.
    AlertDialog(
        onDismissRequest = onLongClick,
        title = { Text(title) },
        text = { Text(subtitle) },
        confirmButton = { TextButton(onClick = onClick) { Text(stringResource(if (primary) R.string.question_yes else R.string.question_ok)) } },
        dismissButton = if (secondary) ({ TextButton(onClick = onLongClick) { Text(stringResource(R.string.question_no)) } }) else null,
        containerColor = DialogContainerColor
    )
}

@Composable
fun optionButton(label: String, enabled: Boolean, checked: Boolean, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The radio shows as selected when either flag is set; with enabled false, neither the row
        // nor the radio reacts.
        RadioButton(selected = checked || selected, onClick = onClick, enabled = enabled)
        Text(label)
    }
}

@Composable
fun chipButton(label: String, enabled: Boolean, modifier: Modifier?, icon: Int?, weight: Float, visible: Boolean, onClick: () -> Unit) {
    // enabled is also passed as primary, so enabled chips are filled and disabled ones outlined;
    // when visible is false nothing is composed.
    if (visible) FormButton(label, enabled, modifier, icon, weight, enabled, onClick)
}

@Composable
fun pulseAnimation(modifier: Modifier, x: Float, y: Float = 0f) {
    // x and y are pixel offsets rounded to whole pixels; for example, 10.6 moves the 12dp dot by
    // 11 px.
    Box(modifier.offset { IntOffset(x.roundToInt(), y.roundToInt()) }.size(12.dp).background(AccentColor, CircleShape))
}

@Composable
fun sectionHeader(title: String, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Text(title, fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 8.dp))
        content()
    }
}

@Composable
fun bitmapGrid(bitmaps: List<Bitmap>, onSelect: (Int) -> Unit) {
    // The row scrolls sideways, and onSelect gets the thumbnail's position in bitmaps.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        bitmaps.forEachIndexed { index, bitmap ->
            Image(
                bitmap.asImageBitmap(), contentDescription = null, contentScale = ContentScale.Fit,
                modifier = Modifier.size(96.dp, 128.dp).border(1.dp, BorderColor).clickable { onSelect(index) }
            )
        }
    }
}

@Composable
fun titleWithCloseIcon(title: String, onClose: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        IconButton(onClick = onClose) { Icon(Icons.Filled.Close, contentDescription = null) }
    }
}

/** The scanned photos in a row; tapping one selects it, the cross beside it removes it. */
@Composable
fun photoStrip(
    items: List<*>, index: Int, selectable: Boolean, multi: Boolean,
    onSelect: (Int) -> Unit, onDismiss: (Int) -> Unit, onConfirm: () -> Unit, onCancel: () -> Unit
) {
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Every item is cast to Bitmap. The thick border needs both selectable and i == index,
        // while the accent colour needs only i == index; with index -1 no thumbnail is marked.
        items.forEachIndexed { i, item ->
            Box {
                Image(
                    (item as Bitmap).asImageBitmap(), contentDescription = null, contentScale = ContentScale.Fit,
                    modifier = Modifier.size(96.dp, 128.dp)
                        .border(if (selectable && i == index) 3.dp else 1.dp, if (i == index) AccentColor else BorderColor)
                        .clickable { onSelect(i) }
                )
                // onDismiss gets the position the photo had at composition time; when the caller
                // removes that item, the later photos each move down one place.
                IconButton(onClick = { onDismiss(i) }, modifier = Modifier.align(Alignment.TopEnd).size(28.dp)) {
                    Icon(Icons.Filled.Close, contentDescription = null, modifier = Modifier.background(Color.White, CircleShape))
                }
            }
        }
    }
}

@Composable
fun photoScanContent(
    dialogModel: PdfPageSelection, items: List<*>, onSelect: (Int) -> Unit, onCancel: (Int) -> Unit,
    enabled: Boolean, onConfirm: (Int) -> Unit
) {
    // Index -1 leaves every thumbnail unmarked; enabled is passed as selectable, and onCancel
    // serves as the remove cross.
    photoStrip(items, -1, enabled, true, onSelect, onCancel, {}, {})
}

@Composable
fun proportionalBox(offsetX: Float, offsetY: Float, scale: Float, content: @Composable () -> Unit) {
    // scale is a fraction of the available width, so 0.5 gives half of it; the offsets are in
    // pixels.
    Box(Modifier.offset { IntOffset(offsetX.roundToInt(), offsetY.roundToInt()) }.fillMaxWidth(scale)) { content() }
}

@Composable
fun infoBanner(title: String, selected: Boolean, id: Long) {
    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.Info, contentDescription = null, tint = if (selected) AccentColor else SecondaryTextColor)
        Spacer(Modifier.width(8.dp))
        Text(title, color = if (selected) SelectedTextColor else SecondaryTextColor)
    }
}

@Composable
fun statusMessage(label: String, value: Long, enabled: Boolean = true) {
    // Enabled text takes the colour packed in value, through colorOf; disabled text is grey.
    Text(label, color = if (enabled) colorOf(value) else SecondaryTextColor, fontSize = 14.sp)
}

/** The song name field and the folder the song goes to. */
@Composable
fun songNameEditor(label: String, onClick: (String) -> Unit, options: ArrayList<*>, selected: Int, onChange: (Int) -> Unit) {
    // label is the text of the name field and is passed on as its value; the field's caption is
    // always the song_name string.
    dropdownField(label, onClick, options, selected, onChange)
}

@Composable
fun dropdownField(text: String, onTextChange: (String) -> Unit, options: List<*>, selected: Int, onSelect: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = text, onValueChange = onTextChange, singleLine = true, modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.song_name)) }
        )
        // The folder picker sits under the name field and spans the full width.
        songFolderPicker(options, selected, onSelect, Modifier.fillMaxWidth())
    }
}

@Composable
fun blurSlider(size: Float, onClick: (Float) -> Unit, shape: ClosedFloatingPointRange<Float>, state: Modifier) {
    // steps counts the stops between the two ends. For 1f..5f it is 4 - 1 = 3, so the thumb snaps
    // to 1, 2, 3, 4 or 5. maxOf holds it at 0, a free slider, where a range under 0.5 wide would
    // make it negative.
    Slider(value = size, onValueChange = onClick, valueRange = shape, steps = maxOf(0, (shape.endInclusive - shape.start).roundToInt() - 1), modifier = state)
}

@Composable
fun songFolderPicker(folders: List<*>, index: Int, onPick: (Int) -> Unit, modifier: Modifier) {
    // With no folders nothing is shown; an index outside the list shows a blank button instead of
    // throwing.
    if (folders.isEmpty()) return
    // Whether the menu is open is kept for each call site, and the menu starts closed.
    val expanded = remember { mutableStateOf(false) }
    Box(modifier) {
        OutlinedButton(onClick = { expanded.value = true }, modifier = Modifier.fillMaxWidth()) {
            Text(folders.getOrNull(index)?.toString() ?: "")
        }
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            // Picking an entry closes the menu before onPick gets the entry's position.
            folders.forEachIndexed { i, folder ->
                DropdownMenuItem(text = { Text(folder.toString()) }, onClick = { expanded.value = false; onPick(i) })
            }
        }
    }
}

@Composable
fun guideDialog(text: String, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // OK and a tap outside both call onDismiss; text is the title and content is the body.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.ok)) } },
        title = { Text(text) },
        text = { content() },
        containerColor = DialogContainerColor
    )
}

@Composable
fun iconToggleButton(icon: Int, text: String, synced: Boolean = false, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        // The icon turns accent-coloured only when synced is true.
        Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(18.dp), tint = if (synced) AccentColor else SecondaryTextColor)
        Spacer(Modifier.width(4.dp))
        Text(text)
    }
}

@Composable
@JvmName("textButton")
fun textButton(name: String, color: Color, modifier: Modifier, bold: Boolean = false, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = modifier) {
        Text(name, color = color, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal)
    }
}

@Composable
fun iconBadge(rowIndex: Int, modifier: Modifier, scale: Float = 1f) {
    // The badge shows rowIndex + 1, so row 0 reads 1; scale multiplies both the size and the font,
    // e.g. 1.5 gives 36dp and 18sp.
    Box(modifier.size((24 * scale).dp).background(AccentColor, CircleShape), contentAlignment = Alignment.Center) {
        Text((rowIndex + 1).toString(), color = Color.White, fontSize = (12 * scale).sp)
    }
}

@Composable
fun circleIconButton(durationMs: Long, offset: Float, modifier: Modifier, elevation: Float, onAction: () -> Unit) {
    // The diameter is offset in dp but never less than 24: 10 gives 24dp and 40 gives 40dp;
    // durationMs is read as colour bits through colorOf.
    Box(modifier.size((offset.coerceAtLeast(24f)).dp).background(colorOf(durationMs), CircleShape).clickable(onClick = onAction))
}

/** Bars that show a blur level from 1 to size. */
@Composable
fun blurLevelBars(size: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Bottom) {
        // maxOf draws at least one bar, even for size 0; bar i is 6 + 4i dp tall, so size 3 gives
        // bars of 10, 14 and 18dp, aligned at the bottom into a rising row.
        for (i in 1..maxOf(1, size)) {
            Box(Modifier.size(6.dp, (6 + 4 * i).dp).background(AccentColor))
        }
    }
}

@Composable
fun iconTitleRow(level: Int, text: String, style: Any?, content: @Composable () -> Unit, modifier: Any? = null) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        content()
        Spacer(Modifier.width(8.dp))
        // Levels 1 and below are shown in bold.
        Text(text, fontWeight = if (level <= 1) FontWeight.Bold else FontWeight.Normal)
    }
}

@Composable
fun iconTextButton(title: String, count: Int, modifier: Modifier, checked: Boolean, onToggle: () -> Unit) {
    // A positive count is added in brackets, so a title Pages with count 3 shows Pages (3); a
    // count of 0 shows the title alone.
    FilterChip(selected = checked, onClick = onToggle, label = { Text(if (count > 0) "$title ($count)" else title) }, modifier = modifier)
}

@Composable
fun bottomSheetContainer(modifier: Modifier, content: @Composable () -> Unit) {
    // Only the top two corners are rounded.
    Column(modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)).padding(16.dp)) { content() }
}

@Composable
fun panelSection(modifier: Modifier, content: @Composable () -> Unit) {
    Column(modifier.fillMaxWidth().padding(vertical = 8.dp)) { content() }
}

@Composable
fun infoNote(text: String) {
    Text(text, color = SelectedTextColor, fontSize = 16.sp)
}

@Composable
fun formIcon(icon: Int, modifier: Modifier) {
    Icon(painterResource(icon), contentDescription = null, modifier = modifier.size(24.dp), tint = AccentColor)
}

@Composable
fun sectionDivider() {
    HorizontalDivider(color = BorderColor)
}

/** The body of the scan progress overlay: progress, a hint and the quit button. */
@Composable
fun quitDialog(progress: Int, onClick: () -> Unit, onQuit: () -> Unit) = Dialog(onDismissRequest = onClick) {
    // The back key, a tap outside and the close icon all call onClick; only the quit button calls
    // onQuit.
    Column(
        Modifier.width(320.dp).background(DialogContainerColor, RoundedCornerShape(16.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        titleWithCloseIcon(stringResource(R.string.scanning_song_title), onClick)
        // A negative progress shows a running bar with the started text; otherwise progress is a
        // percentage, e.g. 45 fills 0.45 of the bar.
        if (progress < 0) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
            Text(stringResource(R.string.scanning_song_started))
        } else {
            LinearProgressIndicator(progress = { progress / 100f }, modifier = Modifier.fillMaxWidth())
            Text(stringResource(R.string.scanning_song_progress, progress))
        }
        Text(stringResource(R.string.scanning_close_screen_info), color = SecondaryTextColor, fontSize = 14.sp)
        textButton(stringResource(R.string.scanning_quit), AppColors.colorBlue, Modifier.fillMaxWidth(), false, onQuit)
    }
}

/**
 * These icon contents are built once as values, so every use shares the same lambda instance.
 */
val scanPhotoLambda: @Composable () -> Unit = { Icon(Icons.Filled.Info, contentDescription = null) }

val iconButtonContent: @Composable () -> Unit = { Icon(Icons.Filled.Info, contentDescription = null) }

val actionButtonContent: @Composable () -> Unit = { Icon(Icons.Filled.Close, contentDescription = null) }

/** The colours the scan screens draw with. */
object AppColors {
    /**
     * Both colours are read from the palette as packed colour bits, so colorTeal is the same
     * colour as AccentColor.
     */
    val colorBlue = Color(ColorPalette.colorBlue.toULong())
    val colorTeal = Color(ColorPalette.colorTeal.toULong())
}

/** The photo faults the cropping tips show. */
enum class CropTip { OverExposed, Shadow }

/** One cropping tip: a tile naming the fault, with its description. */
@Composable
fun captureTipsLambda(description: String, tip: CropTip) {
    // Each tile is 150dp wide. The Shadow tip gets a grey icon and any other tip an accent one,
    // and the tip's name serves as the icon's content description.
    Column(
        Modifier.width(150.dp).border(1.dp, BorderColor, RoundedCornerShape(8.dp)).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Icon(Icons.Filled.Info, contentDescription = tip.name, tint = if (tip == CropTip.Shadow) SecondaryTextColor else AccentColor)
        Text(description, fontSize = 13.sp, color = SecondaryTextColor)
    }
}

/** The crop frame over a photo: four corners dragged by DragHandler, cropped by CropBitmapAction. */
@Composable
private fun PhotoCropper(bitmap: Bitmap, onDone: (Bitmap) -> Unit, onCancel: () -> Unit) {
    // All five states are keyed by bitmap, so a new photo starts with no frame and fresh edges.
    val frameState = remember(bitmap) { mutableStateOf<PhotoFrame?>(null) }
    val left = remember(bitmap) { mutableStateOf(0f) }
    val top = remember(bitmap) { mutableStateOf(0f) }
    val right = remember(bitmap) { mutableStateOf(0f) }
    val bottom = remember(bitmap) { mutableStateOf(0f) }
    val density = LocalDensity.current
    // 48dp converted to pixels, handed to every DragHandler.
    val step = with(density) { 48.dp.toPx() }
    Column(Modifier.fillMaxSize()) {
        // The padding keeps the corner handles, centred on the frame's corners, on screen.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth().background(Color.Black).padding(18.dp)) {
            // The constraints are measured inside the 18dp padding and are in pixels.
            val boxW = constraints.maxWidth.toFloat()
            val boxH = constraints.maxHeight.toFloat()
            // The fit scale is the smaller of the two ratios. A 1000 x 1500 px box and a 2000 x
            // 2000 bitmap give min(0.5, 0.75) = 0.5, so the image is 1000 x 1000, centred with its
            // top at (1500 - 1000) / 2 = 250.
            val scale = minOf(boxW / bitmap.width, boxH / bitmap.height)
            val w = bitmap.width * scale
            val h = bitmap.height * scale
            val frame = PhotoFrame((boxW - w) / 2, (boxH - h) / 2, w, h)
            // The state starts null, so the first pass always sets the edges to the image bounds.
            // Later passes reset them only when the new frame differs from the stored one, so
            // dragged edges survive other recompositions.
            if (frameState.value != frame) {
                frameState.value = frame
                left.value = frame.left; top.value = frame.top
                right.value = frame.left + frame.width; bottom.value = frame.top + frame.height
            }
            // Fit with the default centring scales and places the image the same way the frame was
            // computed, so the edges line up with the drawn photo.
            Image(bitmap.asImageBitmap(), contentDescription = null, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
            // Corners: top-left, top-right, bottom-left, bottom-right. Made once per frame, so a drag's
            // moves don't restart the handle's pointerInput.
            val corners = remember(frame) { listOf(
                Triple(left, top, DragHandler(step, frame, left, right, top, bottom, 0)),
                Triple(right, top, DragHandler(step, frame, right, left, top, bottom, 1)),
                Triple(left, bottom, DragHandler(step, frame, left, right, bottom, top, 2)),
                Triple(right, bottom, DragHandler(step, frame, right, left, bottom, top, 3))
            ) }
            // The outline reads the edge states in its offset and size, so each drag redraws it;
            // right - left in pixels is converted to dp for the size.
            Box(
                Modifier.offset { IntOffset(left.value.roundToInt(), top.value.roundToInt()) }
                    .size(with(density) { (right.value - left.value).toDp() }, with(density) { (bottom.value - top.value).toDp() })
                    .border(2.dp, AccentColor)
            )
            // Each 36dp handle is shifted back by 18dp so that its centre lies on its corner.
            corners.forEach { (x, y, handler) ->
                Box(
                    Modifier.offset { IntOffset((x.value - 18.dp.toPx()).roundToInt(), (y.value - 18.dp.toPx()).roundToInt()) }
                        .size(36.dp)
                        .background(AccentColor.copy(alpha = 0.6f), CircleShape)
                        .pointerInput(handler) {
                            // The change is marked consumed, and the handler gets each drag amount
                            // in pixels.
                            detectDragGestures { change, drag ->
                                change.consume()
                                handler.invoke(drag.x, drag.y)
                            }
                        }
                )
            }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onCancel, modifier = Modifier.weight(1f)) { Text(stringResource(R.string.cancel)) }
            // The crop is built at tap time from the frame and the four edges, and its result is
            // cast to Bitmap before it reaches onDone.
            Button(
                onClick = { CropBitmapAction({ result: Any? -> onDone(result as Bitmap) }, bitmap, frameState, left, top, right, bottom).invoke() },
                modifier = Modifier.weight(1f)
            ) { Text(stringResource(R.string.ok)) }
        }
    }
}

/**
 * The photo scan screen: photos are taken or picked, cropped and listed; with a song name, folder
 * and blur level they go to the song list, which scans them.
 */
@Composable
fun photoScanScreen(page: PdfPageSelection) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    // photos holds the cropped images in the order they were added; cropping holds a scaled photo
    // waiting for the cropper.
    val photos = remember { mutableStateListOf<Bitmap>() }
    val cropping = remember { mutableStateOf<Bitmap?>(null) }
    // Typed Any? so that it can be handed to TipsContent as MutableState<Any?>; the dialog check
    // compares it with == true.
    val showTips = remember { mutableStateOf<Any?>(false) }
    val nameInput = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val blurLevel = remember { mutableStateOf(1f) }
    val beat = remember { mutableStateOf(0) }
    val folderIndex = remember { mutableStateOf(0) }
    val captureUri = remember { mutableStateOf<Uri?>(null) }

    // A null uri, as from a cancelled picker, and a photo that fails to decode are both ignored;
    // otherwise the scaled photo goes into cropping, which opens the cropper.
    val addPhoto: (Uri?) -> Unit = { uri ->
        if (uri != null) {
            decodePhotoBitmap(context, uri)?.let { cropping.value = PhotoUtils.scaleBitmap(it, PhotoUtils.maxSize) }
        }
    }
    // The camera writes to the uri stored before launch, and the photo is added only when the
    // result is true.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        if (taken) addPhoto(captureUri.value)
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { addPhoto(it) }

    BackHandler { ClickAction(2, page, cropping).invoke() }

    val current = cropping.value
    // While a photo is being cropped, the cropper replaces the whole screen and the return skips
    // the form and the dialogs. Done adds the crop to photos; both done and cancel clear cropping.
    if (current != null) {
        PhotoCropper(current, { cropped ->
            photos.add(cropped)
            cropping.value = null
        }, { cropping.value = null })
        return
    }
    // An index outside page.pages falls back to an empty folder name.
    val folder = page.pages.getOrElse(folderIndex.value) { "" }
    Column(Modifier.fillMaxSize().background(Color.LightGray)) {
        // Import is enabled only when there is at least one photo; busy is passed as false, so the
        // action button is always shown.
        FormTitleBar(
            stringResource(R.string.scan_from_photo), stringResource(R.string.pdfimport_import), photos.isNotEmpty(), false,
            { page.close() },
            { ConfirmSaveAction(focusManager, page, photos, folder, nameInput, errorMessage, blurLevel, beat).invoke() }
        )
        FormColumn(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            FormButton(stringResource(R.string.photoscan_take_photo), true, null, null, 0f, true) {
                // The uri is stored before launch because the camera callback reads it back.
                val uri = PhotoUtils.createCaptureUri(context)
                captureUri.value = uri
                camera.launch(uri)
            }
            FormButton(stringResource(R.string.photoscan_choose_photo), false, null, null, 0f, true) { picker.launch("image/*") }
            TextButton(onClick = { showTips.value = true }) { Text(stringResource(R.string.help)) }
            if (photos.isNotEmpty()) {
                FormGroup(null) {
                    // Not selectable and with index -1, so no thumbnail is marked; the cross
                    // removes the photo at its position.
                    photoStrip(photos, -1, false, true, {}, { photos.removeAt(it) }, {}, {})
                }
            }
            FormGroup(stringResource(R.string.photoscan_blur_level)) {
                // The slider snaps to whole values from 1 to 5, and the bars show the rounded
                // value, so 3.4 draws 3 bars.
                blurSlider(blurLevel.value, { blurLevel.value = it }, 1f..5f, Modifier.fillMaxWidth())
                blurLevelBars(blurLevel.value.roundToInt())
            }
            FormGroup(null) {
                // page.pages serves as the folder list, and the chosen position goes into
                // folderIndex.
                songNameEditor(nameInput.value, { nameInput.value = it }, page.pages, folderIndex.value, { folderIndex.value = it })
            }
        }
    }
    val message = errorMessage.value
    // OK and a tap outside both clear the message, which closes the dialog.
    if (message != null) {
        AlertDialog(
            onDismissRequest = { errorMessage.value = null },
            confirmButton = { TextButton(onClick = { errorMessage.value = null }) { Text(stringResource(R.string.ok)) } },
            text = { Text(message) },
            containerColor = DialogContainerColor
        )
    }
    // The tips sit in a 420dp box and receive mode 3 along with the showTips state.
    if (showTips.value == true) {
        guideDialog(stringResource(R.string.help), { showTips.value = false }) {
            Box(Modifier.height(420.dp)) {
                @Suppress("UNCHECKED_CAST")
                TipsContent(3, showTips as MutableState<Any?>).invoke()
            }
        }
    }
}
