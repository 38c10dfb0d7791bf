/*
 * Composes a column for the free version: a message in messageColor above a wide upgrade button
 * that calls onUpgrade, with 24 units of spacing between the two. The column node is created on
 * first insertion and reused afterward, and endGroup(true) closes it after both children are
 * emitted.
 */
package app.ui2

import com.sc.scorecreator.R
import compose.NodeHashes
import layout.Arrangements
import layout.Columns
import node.NodeSetters
import res.ResourceLookup
import runtime.UiComposer
import runtime.Updaters
import ui.Alignments
import ui.ModifierMaterializer

class FreeVersionBanner(val messageColor: Long, val onUpgrade: () -> Unit) : (UiComposer, Int) -> Unit {
    override operator fun invoke(composer: UiComposer, changed: Int) {
        // Nothing is emitted again when bits 3 of the flags equal 2 and the composer can skip.
        if ((changed and 3) == 2 && composer.canSkip()) {
            composer.skipGroup()
        } else {
            val fillSize = androidx.compose.foundation.layout.c_2.c
            val spacing = 24f
            val area = androidx.compose.foundation.layout.b_2.h(fillSize, 0.0f, spacing, 1)
            val policy = Columns.measurePolicy(Arrangements.spacedBy(spacing), Alignments.horizontal, composer, 6)
            val hash = composer.compoundKeyHash
            val locals = composer.currentLocals()
            val modifier = ModifierMaterializer.materialize(composer, area)
            val factory = NodeSetters.factory
            composer.startNode()
            if (composer.inserting) {
                composer.createNode(factory)
            } else {
                composer.useNode()
            }
            Updaters.set(policy, composer, NodeSetters.measurePolicy)
            Updaters.set(locals, composer, NodeSetters.locals)
            val setHash = NodeSetters.compositeHash
            // The composite hash is written only on insertion or when the remembered value differs
            // from it, while policy, locals and modifier are set on every pass.
            if (composer.inserting || composer.rememberedValue() != hash) {
                NodeHashes.update(hash, composer, hash, setHash)
            }
            Updaters.set(modifier, composer, NodeSetters.modifier)
            FormViews.messageText(ResourceLookup.string(R.string.free_version_info_message, composer), messageColor, false,
                composer, 0, 4)
            FormViews.wideButton(ResourceLookup.string(R.string.free_version_upgrade_button, composer), AppColors.button,
                androidx.compose.foundation.layout.b_2.h(androidx.compose.foundation.layout.c_2.a, 16f, 0.0f, 2), false, onUpgrade,
                composer, 384, 24)
            composer.endGroup(true)
        }
    }

}
