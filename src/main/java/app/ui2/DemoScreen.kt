/*
 * Composes a modal card that plays a demo video or shows a load-failure message, sized from the
 * screen's dp dimensions and the width-to-height ratio in widthRatio. Its layout is emitted as
 * nested nodes: a full-width root box whose tap handler calls onAction, a clipped card column, a
 * header box with the title and a circular close icon that also calls onAction, a divider, and
 * then either the message or a video box. Each node is opened with startNode and closed with
 * endGroup(true), so the closing calls at the end must stay in step with the nodes opened above.
 */
package app.ui2

import android.content.res.Configuration
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt
import com.sc.scorecreator.R
import compose.NodeHashes
import draw.Clipping
import font.Weights
import gestures.TapCallback
import graphics.Graphics
import input.PointerInputs
import layout.Arrangements
import layout.Boxes
import layout.Columns
import material.Dividers
import material.IconViews
import material.ProgressViews
import material.Texts
import node.NodeSetters
import res.ResourceLookup
import runtime.Slots
import runtime.StateBox
import runtime.UiComposer
import runtime.Updaters
import shape.Shapes
import style.TextAlignment
import text.TextUnits
import ui.Alignments
import ui.ModifierMaterializer
import ui.Modifiers

class DemoScreen(val onAction: () -> Unit, val widthRatio: StateBox, val loadFailed: StateBox,
    val position: Int, val videoReady: StateBox, val reloadTrigger: StateBox) : (UiComposer, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(composer: UiComposer, changed: Int) {
        // Returns at once, emitting nothing new, when bits 3 of the flags equal 2 and the composer
        // can skip.
        if ((changed and 3) == 2 && composer.canSkip()) {
            composer.skipGroup()
            return
        }
        val configuration = composer.consume(AndroidCompositionLocals_androidKt.a) as Configuration
        val screenWidth = configuration.screenWidthDp.toFloat() //orientation-dependent
        val screenHeight = configuration.screenHeightDp.toFloat() //orientation-dependent
        val ratio = (widthRatio.value as Number).toFloat()
        // Width keeps 30 dp free on each side and height takes three quarters of the screen,
        // neither below 100, and then the box is fitted to the ratio. Example: a 400 by 800 screen
        // with ratio 16/9 gives 340 and 600; 340 / 1.78 = 191 is not above 600, so the height
        // shrinks to 191. On an 800 by 400 screen, 740 / 1.78 = 416 exceeds 300, so the width
        // shrinks to 300 * 1.78 = 533.
        var maxWidth = kotlin.math.max(screenWidth - 2 * 30f, 100f) //max available width
        var maxHeight = kotlin.math.max(screenHeight * .75f, 100f) //max available height
        if (maxWidth / ratio > maxHeight) maxWidth = maxHeight * ratio //overscaled? rescale to height
        else maxHeight = maxWidth / ratio //else fit height to width
        val failed = loadFailed.value as Boolean
        val base = Modifiers.empty
        // When loading failed, the frame ignores the ratio and uses the screen width less 60, at
        // least 100: a 140 dp wide screen gives 100, not 80.
        val frame = if (failed) {
            val width = configuration.screenWidthDp - 60
            androidx.compose.foundation.layout.c_2.k(base, 0.0f, (if (width < 100) 100 else width).toFloat(), 1)
        } else {
            androidx.compose.foundation.layout.c_2.j(maxWidth)
        }
        val fillWidth = androidx.compose.foundation.layout.c_2.a
        val action = onAction
        val actionChanged = composer.changed(action)
        var outsideTap = composer.rememberedValue()
        val empty = Slots.empty
        // The outside-tap callback is kept in the composer's remembered slot and rebuilt only when
        // onAction changes or the slot is still empty, so recompositions reuse the same instance.
        if (actionChanged || outsideTap === empty) {
            outsideTap = TapCallback(action, null, 11)
            composer.updateRememberedValue(outsideTap)
        }
        val dialogArea = PointerInputs.pointerInput(fillWidth, Unit, outsideTap as (Any?, Any?) -> Any?)
        val center = Alignments.center
        val rootPolicy = Boxes.measurePolicy(center, false)
        val rootHash = composer.compoundKeyHash
        val rootLocals = composer.currentLocals()
        val rootModifier = ModifierMaterializer.materialize(composer, dialogArea)
        val factory = NodeSetters.factory
        composer.startNode()
        // A node is created on first insertion and reused on later passes. Its measure policy,
        // locals and modifier are then written through Updaters, while the composite hash is
        // written only when inserting or when the remembered hash differs. The same sequence
        // repeats for every node below.
        if (composer.inserting) {
            composer.createNode(factory)
        } else {
            composer.useNode()
        }
        val setPolicy = NodeSetters.measurePolicy
        Updaters.set(rootPolicy, composer, setPolicy)
        val setLocals = NodeSetters.locals
        Updaters.set(rootLocals, composer, setLocals)
        val setHash = NodeSetters.compositeHash
        if (composer.inserting || composer.rememberedValue() != rootHash) {
            NodeHashes.update(rootHash, composer, rootHash, setHash)
        }
        val setModifier = NodeSetters.modifier
        Updaters.set(rootModifier, composer, setModifier)
        // Card holding header, divider and content
        val inset = 16f
        val card = androidx.compose.foundation.a_2.b(Clipping.clip(frame, Shapes.rounded(inset)), AppColors.dialogBackground,
            Graphics.rectangle)
        var cardTap = composer.rememberedValue()
        // This callback depends on no parameter, so it is built once and never replaced.
        if (cardTap === empty) {
            cardTap = TapConsumer(2, null, 0)
            composer.updateRememberedValue(cardTap)
        }
        val cardArea = PointerInputs.pointerInput(card, Unit, cardTap as (Any?, Any?) -> Any?)
        val columnPolicy = Columns.measurePolicy(Arrangements.top, Alignments.horizontal, composer, 0)
        val columnHash = composer.compoundKeyHash
        val columnLocals = composer.currentLocals()
        val columnModifier = ModifierMaterializer.materialize(composer, cardArea)
        composer.startNode()
        if (composer.inserting) {
            composer.createNode(factory)
        } else {
            composer.useNode()
        }
        Updaters.set(columnPolicy, composer, setPolicy)
        Updaters.set(columnLocals, composer, setLocals)
        if (composer.inserting || composer.rememberedValue() != columnHash) {
            NodeHashes.update(columnHash, composer, columnHash, setHash)
        }
        Updaters.set(columnModifier, composer, setModifier)
        // Header with title and action icon
        val header = androidx.compose.foundation.layout.b_2.f(fillWidth, inset)
        val headerPolicy = Boxes.measurePolicy(Alignments.topStart, false)
        val headerHash = composer.compoundKeyHash
        val headerLocals = composer.currentLocals()
        val headerModifier = ModifierMaterializer.materialize(composer, header)
        composer.startNode()
        if (composer.inserting) {
            composer.createNode(factory)
        } else {
            composer.useNode()
        }
        Updaters.set(headerPolicy, composer, setPolicy)
        Updaters.set(headerLocals, composer, setLocals)
        if (composer.inserting || composer.rememberedValue() != headerHash) {
            NodeHashes.update(headerHash, composer, headerHash, setHash)
        }
        Updaters.set(headerModifier, composer, setModifier)
        val title = ResourceLookup.string(R.string.demovideo_title, composer)
        val titleSize = TextUnits.sp(18)
        val titleWeight = Weights.strong
        val titleColor = AppColors.title
        val boxScope = androidx.compose.foundation.layout.a_2.a
        Texts.text(title, androidx.compose.foundation.layout.b_2.i(boxScope.a(base, center), 0.0f, 0.0f, 36f, 0.0f, 11),
            titleColor, titleSize, titleWeight, 0L, TextAlignment(3), 0L, 0, false, 2, 0, null, composer, 199680, 3072, 122320)
        val iconArea = androidx.compose.foundation.a_2.d(Clipping.clip(androidx.compose.foundation.layout.c_2.f(boxScope.a(base,
            Alignments.centerEnd), 32f), Shapes.circle), false, null, action, 7)
        val iconPolicy = Boxes.measurePolicy(center, false)
        val iconHash = composer.compoundKeyHash
        val iconLocals = composer.currentLocals()
        val iconModifier = ModifierMaterializer.materialize(composer, iconArea)
        composer.startNode()
        if (composer.inserting) {
            composer.createNode(factory)
        } else {
            composer.useNode()
        }
        Updaters.set(iconPolicy, composer, setPolicy)
        Updaters.set(iconLocals, composer, setLocals)
        if (composer.inserting || composer.rememberedValue() != iconHash) {
            NodeHashes.update(iconHash, composer, iconHash, setHash)
        }
        Updaters.set(iconModifier, composer, setModifier)
        IconViews.icon(ResourceLookup.closeIcon(), androidx.compose.foundation.layout.c_2.f(base, inset), titleColor, composer,
            432, 0)
        // These two calls close the icon node and then the header node, in that order.
        composer.endGroup(true)
        composer.endGroup(true)
        // The divider sits in the column between the header and the body.
        Dividers.horizontal(null, 0.0f, AppColors.divider, composer, 0)
        if (loadFailed.value as Boolean) {
            // Each branch uses its own group key, so switching between message and video replaces
            // one group instead of patching the other.
            composer.startGroup(1108114821)
            val message = ResourceLookup.string(R.string.demovideo_load_failed, composer)
            val messageSize = TextUnits.sp(14)
            val messageColor = AppColors.message
            Texts.text(message, androidx.compose.foundation.layout.b_2.f(base, 30f), messageColor, messageSize, null, 0L,
                TextAlignment(3), 0L, 0, false, 0, 0, null, composer, 3120, 0, 130544)
            composer.endGroup(false)
        } else {
            composer.startGroup(1836873477)
            // Video area
            val videoArea = androidx.compose.foundation.layout.c_2.c(fillWidth, maxHeight)
            val videoPolicy = Boxes.measurePolicy(center, false)
            val videoHash = composer.compoundKeyHash
            val videoLocals = composer.currentLocals()
            val videoModifier = ModifierMaterializer.materialize(composer, videoArea)
            composer.startNode()
            if (composer.inserting) {
                composer.createNode(factory)
            } else {
                composer.useNode()
            }
            Updaters.set(videoPolicy, composer, setPolicy)
            Updaters.set(videoLocals, composer, setLocals)
            if (composer.inserting || composer.rememberedValue() != videoHash) {
                NodeHashes.update(videoHash, composer, videoHash, setHash)
            }
            Updaters.set(videoModifier, composer, setModifier)
            val fillSize = androidx.compose.foundation.layout.c_2.c
            val videoPosition = position
            val positionChanged = composer.changedInt(videoPosition)
            var viewFactory = composer.rememberedValue()
            val ready = videoReady
            // The view factory is rebuilt only when position changes; a factory that is already
            // remembered keeps the state boxes it captured when it was built.
            if (positionChanged || viewFactory === empty) {
                val created = VideoViewFactory(videoPosition, widthRatio, ready, loadFailed, reloadTrigger)
                composer.updateRememberedValue(created)
                viewFactory = created
            }
            androidx.compose.ui.viewinterop.a_2.b(viewFactory as (Any?) -> Any?, fillSize, null, composer, 48)
            // A progress indicator covers the video box until videoReady turns true; the other
            // branch opens an empty group under a different key, so both cases open exactly one
            // group.
            if (!(ready.value as Boolean)) {
                composer.startGroup(-894818769)
                ProgressViews.circular(null, AppColors.progress, 0.0f, 0L, 0, composer, 0, 29)
            } else {
                composer.startGroup(-903475271)
            }
            // Closes the indicator or empty group, then the video node, then the body group keyed
            // 1836873477.
            composer.endGroup(false)
            composer.endGroup(true)
            composer.endGroup(false)
        }
        // Closes the card column, then the root box.
        composer.endGroup(true)
        composer.endGroup(true)
    }

}
