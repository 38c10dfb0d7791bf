/*
 * Renders either a dropdown field or a grid of page thumbnails, chosen by kind. The constructor
 * arguments are untyped, and each branch casts them to the types it needs. Kind 0 reads and writes
 * two MutableStates through StateSetter callbacks. Every other kind treats scope as a
 * BoxWithConstraintsScope and lays the bitmaps out in rows of equal width. Arguments that don't
 * fit the kind throw ClassCastException during composition.
 */
package app.capture

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ui2.ComponentsKt

class PhotoGridContent(
    private val bitmaps: Any?,
    private val range: Any?,
    private val onSelect: Any?,
    private val kind: Int,
) : @Composable (Any?) -> Unit {

    @Composable
    override fun invoke(scope: Any?) {
        when (kind) {
            0 -> {
                val options = bitmaps as SelectionOptions
                val text = range as MutableState<Any?>
                val selected = onSelect as MutableState<Any?>
                // StateSetter kind 0 stores edits in text as a String, and kind 1 stores the
                // picked index in selected as an Int, so the field recomposes with what it just
                // reported.
                ComponentsKt.dropdownField(
                    text.value as String,
                    remember { StateSetter(0, text) },
                    options.options,
                    (selected.value as Number).toInt(),
                    remember { StateSetter(1, selected) }
                )
            }
            else -> {
                val list = bitmaps as List<Bitmap>
                val selectedRange = range as IntRange?
                val onPageClick = onSelect as (Int) -> Unit
                // Only content of a BoxWithConstraints supplies this scope; any other scope makes
                // the cast throw.
                val constraintsScope = scope as BoxWithConstraintsScope
                // n thumbnails of width w need n·w + (n−1)·12 dp, so n fits when n ≤ (maxWidth +
                // 12)/(w + 12). With 100 dp thumbnails and 360 dp available, 372/112 gives 3
                // columns.
                val spacing = 12.dp
                // as many thumbnails per row as fit into the available width, at least one
                val cols = maxOf(
                    1,
                    ((constraintsScope.maxWidth + spacing) / (thumbnailWidth + spacing)).toInt()
                )
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    // chunked splits the indices into rows, e.g. 10 pages at 3 columns give
                    // [0,1,2], [3,4,5], [6,7,8] and [9].
                    for (rowIndices in list.indices.chunked(cols)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(spacing)) {
                            for (i in rowIndices) {
                                Box(Modifier.weight(1f)) {
                                    val bmp = list[i]
                                    // Indices are zero-based, and a null range marks no page as
                                    // selected.
                                    val isSel = selectedRange != null && i in selectedRange
                                    // The remember is keyed on the callback and the index, so a
                                    // new PageClickAction is built only when either changes.
                                    PageThumbnail(
                                        bmp,
                                        i,
                                        isSel,
                                        remember(onPageClick, i) { PageClickAction(onPageClick, i, 0) }
                                    )
                                }
                            }
                            // fill the last row so its thumbnails keep the same width
                            repeat(cols - rowIndices.size) {
                                // In the 10-page example, the last row gets two spacers.
                                Spacer(Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
        }
    }
}
