/*
 * Compose content lambda with two modes fixed by the constructor. Kind 0 builds the scanning
 * dialog directly through composer calls: a column holding a header with title and close box, a
 * divider, a body with progress and texts, and a quit button. Kind 1 hands progress, onClick and
 * its quit callback to ComponentsKt.quitDialog. The two modes share progress and onClick. payload
 * carries the per-mode extra, which invoke casts back according to kind.
 */
package app.ui2

import com.sc.scorecreator.R

class ScanningScreenContent : (Any?, Any?) -> Any? {
    /**
     * Set only by the constructors, 0 or 1, and read by invoke to pick a branch.
     */
    val kind: Int
    val onClick: () -> Unit
    val progress: Int
    /**
     * Holds an n0.x0_2 for kind 0 and a () -> Unit for kind 1. invoke casts it by kind, so a
     * mismatch fails with ClassCastException.
     */
    val payload: Any?

    constructor(progress: Int, quitState: n0.x0_2, onClick: () -> Unit) {
        kind = 0
        this.onClick = onClick
        this.progress = progress
        payload = quitState
    }

    /**
     * changed is accepted but not stored. Kind 1 always passes n0.d_2.S(49) to quitDialog instead.
     */
    constructor(progress: Int, onClick: () -> Unit, onQuit: () -> Unit, changed: Int) {
        kind = 1
        this.progress = progress
        this.onClick = onClick
        payload = onQuit
    }

    override fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        when (kind) {
            0 -> {
                val quitState = payload as n0.x0_2
                val composer = composerArg as n0.p_2
                // Example: a changed value of 6 gives 6 and 3 = 2. If composer.x() is also true,
                // only composer.L() runs and none of the layout below is emitted.
                if (((changedArg as Int) and 3) == 2 && composer.x()) {
                    composer.L()
                } else {
                    // dialog column
                    val fillWidth = androidx.compose.foundation.layout.c_2.a
                    val columnModifier = androidx.compose.foundation.layout.b_2.h(fillWidth, 40f, 0f, 2)
                    val spacing = 16f
                    val dialogModifier = androidx.compose.foundation.a_2.b(
                        p1.c_2.m(columnModifier, b0.e_2.a(spacing)),
                        AppColors.colorDialogBackground,
                        g1.n_2.a
                    )
                    val columnPolicy = z.s_2.a(z.j_2.c, z0.b_2.v, composer, 0)
                    // The key is read before this node starts so that it can be compared later
                    // with composer.G() to decide whether the key setter must run.
                    val columnKey = composer.P
                    val columnLocals = composer.m()
                    val columnMaterialized = z0.a_2.c(composer, dialogModifier)
                    val nodeFactory = x1.g_2.b
                    // Each of the four nodes (column, header, close box, body) repeats this
                    // sequence: T(), then l(nodeFactory) or c0() depending on composer.O, then the
                    // measure policy, locals, key and modifier setters in that order.
                    composer.T()
                    if (composer.O) {
                        composer.l(nodeFactory)
                    } else {
                        composer.c0()
                    }
                    val setMeasurePolicy = x1.g_2.e
                    n0.d_2.P(columnPolicy, composer, setMeasurePolicy)
                    val setLocals = x1.g_2.d
                    n0.d_2.P(columnLocals, composer, setLocals)
                    val setCompositeKey = x1.g_2.f
                    // The key setter runs only when composer.O is set or G() differs from the
                    // captured key. Otherwise the step is skipped.
                    if (composer.O || composer.G() != columnKey) {
                        p9.c_2.p(columnKey, composer, columnKey, setCompositeKey)
                    }
                    val setModifier = x1.g_2.c
                    n0.d_2.P(columnMaterialized, composer, setModifier)

                    // header with title and close button
                    val headerModifier = androidx.compose.foundation.layout.b_2.f(fillWidth, spacing)
                    val boxAlignment = z0.b_2.e
                    val headerPolicy = z.n_2.e(boxAlignment, false)
                    val headerKey = composer.P
                    val headerLocals = composer.m()
                    val headerMaterialized = z0.a_2.c(composer, headerModifier)
                    composer.T()
                    if (composer.O) {
                        composer.l(nodeFactory)
                    } else {
                        composer.c0()
                    }
                    n0.d_2.P(headerPolicy, composer, setMeasurePolicy)
                    n0.d_2.P(headerLocals, composer, setLocals)
                    if (composer.O || composer.G() != headerKey) {
                        p9.c_2.p(headerKey, composer, headerKey, setCompositeKey)
                    }
                    n0.d_2.P(headerMaterialized, composer, setModifier)
                    // title
                    val title = a.a_2.C(R.string.scanning_song_title, composer)
                    val titleSize = n8.e_2.z(18)
                    val titleWeight = l2.l_2.e
                    val textColor = AppColors.colorWhite
                    val baseModifier = z0.n_2.a
                    k0.v1_2.b(
                        title, androidx.compose.foundation.layout.b_2.i(baseModifier, 0f, 0f, 36f, 0f, 11), textColor,
                        titleSize, titleWeight, 0L, r2.g_2(3), 0L, 0, false, 2, 0, null, composer, 199728, 3072, 122320
                    )
                    // close button
                    val closeAlignment = z0.b_2.f
                    // onClick from the constructor goes into this modifier chain. This close box
                    // is the only place in kind 0 where onClick is used.
                    val closeModifier = androidx.compose.foundation.a_2.d(
                        p1.c_2.m(
                            androidx.compose.foundation.layout.c_2.f(
                                androidx.compose.foundation.layout.a_2.a.a(baseModifier, closeAlignment), 32f
                            ),
                            b0.e_2.a
                        ),
                        false, null, onClick, 7
                    )
                    val closePolicy = z.n_2.e(boxAlignment, false)
                    val closeKey = composer.P
                    val closeLocals = composer.m()
                    val closeMaterialized = z0.a_2.c(composer, closeModifier)
                    composer.T()
                    if (composer.O) {
                        composer.l(nodeFactory)
                    } else {
                        composer.c0()
                    }
                    n0.d_2.P(closePolicy, composer, setMeasurePolicy)
                    n0.d_2.P(closeLocals, composer, setLocals)
                    if (composer.O || composer.G() != closeKey) {
                        p9.c_2.p(closeKey, composer, closeKey, setCompositeKey)
                    }
                    n0.d_2.P(closeMaterialized, composer, setModifier)
                    // The close icon is sized with spacing (16f) inside a 32f box and uses the
                    // title's text color.
                    k0.h0.b(a.a_2.l(), androidx.compose.foundation.layout.c_2.f(baseModifier, spacing), textColor, composer, 432, 0)
                    // The two p(true) calls balance the close box and header T() calls in reverse
                    // order. The divider that follows is therefore emitted inside the column,
                    // after the header.
                    composer.p(true)
                    composer.p(true)
                    k0.v0_2.c(null, 0f, AppColors.colorDivider, composer, 0)

                    // progress and info about scan
                    val bodyModifier = androidx.compose.foundation.layout.b_2.f(fillWidth, 20f)
                    val centerAlignment = z0.b_2.w
                    // The body policy takes spacing 16f and centerAlignment, with 54 as its final
                    // argument, unlike the column's 0.
                    val bodyPolicy = z.s_2.a(z.j_2.g(spacing), centerAlignment, composer, 54)
                    val bodyKey = composer.P
                    val bodyLocals = composer.m()
                    val bodyMaterialized = z0.a_2.c(composer, bodyModifier)
                    composer.T()
                    if (composer.O) {
                        composer.l(nodeFactory)
                    } else {
                        composer.c0()
                    }
                    n0.d_2.P(bodyPolicy, composer, setMeasurePolicy)
                    n0.d_2.P(bodyLocals, composer, setLocals)
                    if (composer.O || composer.G() != bodyKey) {
                        p9.c_2.p(bodyKey, composer, bodyKey, setCompositeKey)
                    }
                    n0.d_2.P(bodyMaterialized, composer, setModifier)
                    k0.t0_2.a(null, AppColors.colorProgress, 0f, 0L, 0, composer, 0, 29)
                    val status: String
                    // A negative progress shows the started text. Otherwise progress is the format
                    // argument: for example, 42 fills scanning_song_progress with 42. Each branch
                    // opens its own group key and closes it with p(false), so the two texts stay
                    // in distinct groups.
                    if (progress < 0) {
                        composer.Q(-1083955058)
                        status = a.a_2.C(R.string.scanning_song_started, composer)
                        composer.p(false)
                    } else {
                        composer.Q(-1083855517)
                        status = a.a_2.D(R.string.scanning_song_progress, arrayOf<Any>(progress), composer)
                        composer.p(false)
                    }
                    k0.v1_2.b(
                        status, null, textColor, n8.e_2.z(16), l2.l_2.d, 0L, r2.g_2(3), 0L, 0, false, 0, 0, null,
                        composer, 199680, 0, 130514
                    )
                    val info = a.a_2.C(R.string.scanning_close_screen_info, composer)
                    val infoSize = n8.e_2.z(14)
                    k0.v1_2.b(
                        info, null, AppColors.colorSecondaryText, infoSize, null, 0L, r2.g_2(3), 0L, 0, false, 0, 0,
                        null, composer, 3072, 0, 130546
                    )

                    // quit button
                    val quitText = a.a_2.C(R.string.scanning_quit, composer)
                    val quitColor = AppColors.colorBlue
                    // When G() returns n0.l_2.a, a ClickAction(18, quitState) is built and stored
                    // through Z. Otherwise the value returned by G() is used as is, without
                    // building a new action.
                    var onQuit = composer.G()
                    if (onQuit === n0.l_2.a) {
                        onQuit = app.capture.ClickAction(18, quitState)
                        composer.Z(onQuit)
                    }
                    @Suppress("UNCHECKED_CAST")
                    ComponentsKt.textButton(quitText, quitColor, fillWidth, false, onQuit as () -> Unit, composer, 196992, 24)
                    // These last two p(true) calls balance the body and column T() calls, closing
                    // the body first.
                    composer.p(true)
                    composer.p(true)
                }
                return Unit
            }
            else -> {
                // This branch ignores changedArg, and it also skips the skip check used by kind 0.
                @Suppress("UNCHECKED_CAST")
                val onQuit = payload as () -> Unit
                val composer = composerArg as n0.p_2
                // The flags come from n0.d_2.S(49) rather than from changedArg or the stored
                // changed constructor value.
                ComponentsKt.quitDialog(progress, onClick, onQuit, composer, n0.d_2.S(49))
                return Unit
            }
        }
    }
}
