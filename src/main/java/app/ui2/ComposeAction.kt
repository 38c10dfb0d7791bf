/*
 * Packs several small callbacks into one function object: the integer kind picks a branch of
 * invoke, and target holds that branch's captured value, cast back to the type the branch expects.
 * Kinds 0 to 4 draw UI through the composer passed as the second argument, with the third argument
 * as change flags; kind 5 passes a Throwable to a FailureCallback, kind 6 clears a lock's owner
 * and unlocks it, and every other kind releases a permit pool.
 */
package app.ui2

import androidx.compose.foundation.BorderModifierNodeElement
import com.sc.scorecreator.R
import effects.Shadows
import errors.FailureCallback
import graphics.ColorConstants
import graphics.Graphics
import graphics.SolidFill
import layout.Boxes
import layout.Spacers
import material.SliderModel
import material.SliderPalette
import material.SliderParts
import material.Texts
import res.ResourceLookup
import runtime.ReadableBox
import runtime.StateBox
import runtime.UiComposer
import shape.OutlineShape
import sync.OwnedLock
import sync.OwnerContinuation
import sync.PermitPool
import text.TextUnits
import ui.Modifiers

class ComposeAction(val target: Any?, val kind: Int) : (Any?, Any?, Any?) -> Any? {
    /**
     * Builds a kind 6 action for the lock; the continuation argument is neither stored nor used.
     */
    constructor(lock: OwnedLock?, continuation: OwnerContinuation?) : this(lock, 6)

    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        // Branches that end without their own return fall through to the shared return of Unit
        // below, so invoke always yields Unit.
        when (kind) {
        0 -> {
            val shape = target as OutlineShape
            val composer = p2 as UiComposer
            val changed = p3 as Int
            // Drawing is skipped only when bits 0x11 of the flags equal 16 and the composer
            // reports it can skip.
            if ((changed and 0x11) == 16 && composer.canSkip()) {
                composer.skipGroup()
            } else {
                val width = 38f
                val height = 24f
                val box = androidx.compose.foundation.a_2.b(Shadows.shadow(androidx.compose.foundation.layout.c_2.g(Modifiers.empty,
                    width, height), 1f, shape, 0L, 0L, 28), ColorConstants.fill, shape)
                val borderColor = Graphics.color(687865856)
                val border = SolidFill(borderColor)
                Boxes.box(box.then(BorderModifierNodeElement(0.5f, border, shape)), composer, 0)
            }
            return Unit
        }
        1 -> {
            val colors = target as SliderPalette
            val state = p1 as SliderModel
            val composer = p2 as UiComposer
            var changed = p3 as Int
            // When bits 6 hold no verdict on the state, the composer is asked about it (changed or
            // changedInstance, as bit 8 selects) and 4 or 2 is merged in. Example: flags 16 with
            // an unchanged state become 18, which passes the 0x13 test and may skip; a changed
            // state gives 20, masked to 16, so the track is drawn.
            if ((changed and 6) == 0) {
                val stateChanged = if ((changed and 8) == 0) composer.changed(state) else composer.changedInstance(state)
                changed = changed or (if (stateChanged) 4 else 2)
            }
            if ((changed and 0x13) == 18 && composer.canSkip()) {
                composer.skipGroup()
            } else {
                // Only the state's bits (0xe) are forwarded to the track.
                SliderParts.track(state, androidx.compose.foundation.layout.c_2.c(Modifiers.empty, 4f), false, colors, null, null,
                    0, 0.0f, composer, 0x6186038 or (changed and 0xe), 164)
            }
            return Unit
        }
        2 -> {
            val s = target as String
            val composer = p2 as UiComposer
            val changed = p3 as Int
            if ((changed and 0x11) == 16 && composer.canSkip()) {
                composer.skipGroup()
            } else {
                composer.startGroup(-2028792235)
                composer.endGroup(false)
                Texts.text(s, null, 0L, TextUnits.sp(14), null, 0L, null, 0L, 0, false, 1, 0, null, composer, 3072, 3072,
                    122870)
            }
            return Unit
        }
        3 -> {
            val state: ReadableBox = target as StateBox
            val composer = p2 as UiComposer
            val changed = p3 as Int
            if ((changed and 0x11) == 16 && composer.canSkip()) {
                composer.skipGroup()
            } else {
                Spacers.spacer(composer, androidx.compose.foundation.layout.c_2.j(8f))
                // The number is turned into a Float and then truncated, so 7.9 shows as 7 and -2.5
                // as -2.
                FormViews.valueLabel((state.value as Number).toFloat().toInt().toString(), composer, 0)
            }
            return Unit
        }
        4 -> {
            val action = target as () -> Unit
            val composer = p2 as UiComposer
            val changed = p3 as Int
            if ((changed and 0x11) == 16 && composer.canSkip()) {
                composer.skipGroup()
            } else {
                FormViews.iconButton(R.drawable.ic_form_question, ResourceLookup.string(R.string.help, composer), false, action,
                    composer, 0, 4)
            }
            return Unit
        }
        5 -> {
            val callback = target as FailureCallback
            // Only p1 is used here, and it must be a Throwable.
            callback.invoke(p1 as Throwable)
        }
        6 -> {
            val lock = target as OwnedLock
            // The owner is reset to null through the updater before unlock is called.
            OwnedLock.ownerUpdater.set(lock, null)
            lock.unlock(null)
        }
        else -> {
            val pool = target as PermitPool
            pool.release()
        }
        }
        return Unit
    }
}
