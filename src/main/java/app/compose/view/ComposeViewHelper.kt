package app.compose.view

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.capture.CaptureScreenContent
import app.ui3.CapoFormatter
import app.ui3.LayoutChangeListener
import app.ui3.OffsetLayoutChangeListener
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import n0.p_2
import app.compat2.o0_2
import z0.q_2

/**
 * Only refresh, key handling, checked, expanded, title, loading and selection state are abstract.
 * The rest defaults to false, null or no-op.
 */
abstract class ComposeViewHelper : o0_2 {
    abstract val context: Context

    open fun isAttachedToDisplay(): Boolean = false

    abstract fun refreshContent()

    open fun onPaused() {}

    abstract fun handleKeyEvent(keyCode: Int, event: KeyEvent): Boolean

    open fun handlePreKeyEvent(event: KeyEvent): Boolean { return false }

    open fun canHandleBack(): Boolean = false

    abstract fun setChecked(p: Boolean)

    abstract fun setExpanded(expanded: Boolean)

    abstract fun setTitleText(text: CharSequence)

    open fun createAnimationState(p: e0.p_2): l.a_2? = null

    /**
     * Both o0_2 callbacks are intentionally empty here.
     */
    override fun a() {

    }

    override fun b() {

    }

    open fun getIsDismissible(): Boolean = false

    abstract fun isChecked(): Boolean

    abstract fun setLoading(loading: Boolean)

    abstract fun getSelectedIndex(): Int

    companion object {
        @JvmField
        var checkCircleCache: l1.f_2? = null

        @JvmStatic
        fun getValueOrNull(configuration: e2.h_2, key: e2.r_2): Any? = configuration.a.get(key)

        /** Last element reached when stepping from [first] towards [last] by [step]. */
        @JvmStatic
        fun lastProgressionElement(first: Int, last: Int, step: Int): Int {
            if (step > 0) {
                if (first < last) {
                    val lastMod = last % step
                    // % keeps the sign of the dividend, so negative remainders are shifted into 0
                    // until step before they are compared.
                    val lastPositive = if (lastMod < 0) lastMod + step else lastMod
                    val firstMod = first % step
                    val difference = (lastPositive - (if (firstMod < 0) firstMod + step else firstMod)) % step
                    return last - (if (difference < 0) difference + step else difference)
                }
            } else {
                if (step >= 0) {
                    throw IllegalArgumentException("Step is zero.")
                }
                if (first > last) {
                    val positiveStep = -step
                    val firstMod = first % positiveStep
                    val firstPositive = if (firstMod < 0) firstMod + positiveStep else firstMod
                    val lastMod = last % positiveStep
                    val difference = (firstPositive - (if (lastMod < 0) lastMod + positiveStep else lastMod)) % positiveStep
                    return (if (difference < 0) difference + positiveStep else difference) + last
                }
            }
            return last
        }

        @JvmStatic
        fun Int.extractFiveBits(bitOffset: Int): Int =
                (this shr bitOffset) and 31

        @JvmStatic
        fun isBlankChar(char: Char): Boolean {
            // isWhitespace rejects non-breaking spaces, which isSpaceChar accepts, so both are
            // checked.
            return Character.isWhitespace(char) || Character.isSpaceChar(char)
        }

        @JvmStatic
        fun View.addLayoutChangeListener(valueOffset: Int) {
            addOnLayoutChangeListener(OffsetLayoutChangeListener(valueOffset))
        }

        @JvmStatic
        fun minusKey(f: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext =
                if (f.key == key) EmptyCoroutineContext else f

        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        fun plusContext(p: CoroutineContext.Element, f: CoroutineContext): CoroutineContext =
                if (f === EmptyCoroutineContext) p
                else f.fold(p, CaptureScreenContent(15, 0.toByte()) as (CoroutineContext, CoroutineContext.Element) -> CoroutineContext)

        @JvmStatic
        fun rememberLayoutState(p: p_2): g2.h0 {
            val i = p.k(y1.f1_2.i) as l2.d_2
            val f = p.k(y1.f1_2.f) as s2.b_2
            val l = p.k(y1.f1_2.l) as s2.k

            val changed = p.f(i) or p.f(f) or p.f(l) or p.d(8)
            var remembered = p.G()
            // A new g2.h0 is stored when any read value changed or the slot still holds n0.l_2.a.
            // Otherwise the stored instance is reused.
            if (changed || remembered == n0.l_2.a) {
                remembered = g2.h0(i, f, l)
                p.Z(remembered)
            }
            return remembered as g2.h0
        }

        @JvmStatic
        fun applyAlpha(p: q_2, alpha: Float): q_2 {
            if (alpha == 0f) return p

            return androidx.compose.ui.graphics.a_2.b(p, 0.0f, 0.0f, alpha, null, false, 130815)
        }

        /** Shrinks both packed components by [amount], never below zero. */
        @JvmStatic
        fun insetSize(packed: Long, amount: Float): Long {
            // Example: components 10 and 3 with amount 4 give 6 and 0.
            return za.a_2.b(Math.max(0.0f, f1.a_2.b(packed) - amount), Math.max(0.0f, f1.a_2.c(packed) - amount))
        }

        @JvmStatic
        fun throwIfFailure(value: Any?) {
            // Only an lb.i_2 is rethrown. Any other value, including null, passes.
            if (value is lb.i_2) {
                throw value.a
            }
        }

        @JvmStatic
        fun showPopup(onDismissRequest: zb.a_2, properties: w2.p_2, content: v0.a_2, composer: p_2, changed: Int) {
            composer.S(-2032877254)
            // Each parameter owns two bits of changed: 6 for onDismissRequest, 0x30 for properties
            // and 0x180 for content. When a caller leaves them at zero, they are filled in here as
            // 4/32/256 for changed or 2/16/128 for unchanged.
            var dirty = if ((changed and 6) == 0) {
                (if (composer.h(onDismissRequest)) 4 else 2) or changed
            } else {
                changed
            }
            if ((changed and 0x30) == 0) {
                dirty = dirty or (if (composer.f(properties)) 32 else 16)
            }
            if ((changed and 0x180) == 0) {
                dirty = dirty or (if (composer.h(content)) 256 else 128)
            }
            // The body is skipped only when all three parameters are marked unchanged and
            // composer.x() allows it.
            if ((dirty and 0x93) == 146 && composer.x()) {
                composer.L()
            } else {
                val view = composer.k(AndroidCompositionLocals_androidKt.f) as View
                val density = composer.k(y1.f1_2.f) as s2.b_2
                val layoutDirection = composer.k(y1.f1_2.l) as s2.k
                val parentContext = n0.d_2.K(composer)
                val currentContent = n0.d_2.L(content, composer)
                val popupId = n8.e_2.P(arrayOfNulls<Any>(0), null, w2.c_2.b, composer, 3072, 6) as UUID
                val viewChanged = composer.f(view) or composer.f(density)
                var popupLayout = composer.G()
                val empty = n0.l_2.a
                // The popup layout is rebuilt only when view or density changes. layoutDirection
                // and the callbacks are applied through the update effect below instead.
                if (viewChanged || popupLayout == empty) {
                    val layout = w2.r_2(onDismissRequest, properties, view, layoutDirection, density, popupId)
                    val contentWrapper = k0.m_2(2, currentContent)
                    val composableContent = v0.a_2(488261145, true, contentWrapper)
                    val composeView = layout.p
                    // The parent context is set before the check below, which throws when
                    // composeView.d is null and the view is not attached to a window.
                    composeView.setParentCompositionContext(parentContext)
                    composeView.s.setValue(composableContent)
                    composeView.u = true
                    if (composeView.d == null && !composeView.isAttachedToWindow) {
                        throw IllegalStateException("createComposition requires either a parent reference or the View to be attachedto a window. Attach the View or call setParentCompositionReference.")
                    }
                    composeView.c()
                    composer.Z(layout)
                    popupLayout = layout
                }
                val popup = popupLayout as w2.r_2
                val popupChanged = composer.h(popup)
                var disposeEffect = composer.G()
                if (popupChanged || disposeEffect == empty) {
                    disposeEffect = w2.a_2(popup, 0)
                    composer.Z(disposeEffect)
                }
                n0.d_2.d(popup, disposeEffect as zb.c_2, composer)
                // (dirty and 0xe) == 4 means onDismissRequest changed, and (dirty and 0x70) == 32
                // means properties changed.
                val updateChanged = composer.h(popup) or ((dirty and 0xe) == 4) or ((dirty and 0x70) == 32) or composer.f(layoutDirection)
                var updateEffect = composer.G()
                if (updateChanged || updateEffect == empty) {
                    val effect = c0.k0_2(popup, onDismissRequest, properties, layoutDirection, 2)
                    composer.Z(effect)
                    updateEffect = effect
                }
                n0.d_2.g(updateEffect as zb.a_2, composer)
            }
            // This records g0.a_2 with the original changed value, not dirty. Nothing is recorded
            // when r() returns null.
            composer.r()?.d = g0.a_2(onDismissRequest, properties, content, changed, 4)
        }

        @JvmStatic
        fun popupContentLayout(modifier: q_2, content: v0.a_2, composer: p_2, changed: Int) {
            composer.S(-1177876616)
            var dirty = if ((changed and 6) == 0) {
                (if (composer.f(modifier)) 4 else 2) or changed
            } else {
                changed
            }
            if ((changed and 0x30) == 0) {
                dirty = dirty or (if (composer.h(content)) 32 else 16)
            }
            if ((dirty and 0x13) == 18 && composer.x()) {
                composer.L()
            } else {
                val measurePolicy = w2.d_2.b
                val keyHash = composer.P
                val localMap = composer.m()
                val materializedModifier = z0.a_2.c(composer, modifier)
                val factory = x1.g_2.b
                // This packs content's two change bits from dirty into the lowest slot passed at
                // the invoke below: the result shifted right by 6 and masked with 0xe equals
                // (dirty shr 3) and 0xe, so dirty 0x22 gives 4.
                val contentChanged = (dirty shl 3 and 0x70 or (dirty shr 3 and 0xe or 0x180)) shl 6 and 0x380 or 6
                composer.T()
                // When composer.O is true, a new node is created through factory. Otherwise the
                // current node is reused.
                if (composer.O) {
                    composer.l(factory)
                } else {
                    composer.c0()
                }
                n0.d_2.P(measurePolicy, composer, x1.g_2.e)
                n0.d_2.P(localMap, composer, x1.g_2.d)
                val setKeyHash = x1.g_2.f
                // The key hash is written only for a new node or when the stored value differs.
                if (composer.O || composer.G() != keyHash) {
                    p9.c_2.p(keyHash, composer, keyHash, setKeyHash)
                }
                n0.d_2.P(materializedModifier, composer, x1.g_2.c)
                // Measure policy, locals, key hash and modifier are all set before content runs.
                // composer.p(true) closes the node.
                content.invoke(composer, contentChanged shr 6 and 0xe)
                composer.p(true)
            }
            composer.r()?.d = c0.o_2(modifier, content, changed, 4)
        }

        @JvmStatic
        fun alignmentLinePosition(placeable: x1.m0_2, line: v1.l_2): Int {
            val child = placeable.r0()
            if (child == null) {
                e6.i0.t("Child of $placeable cannot be null when calculating alignment line")
                throw NullPointerException()
            }
            // A value already in the map wins. If that stored value is null, the result is
            // Int.MIN_VALUE.
            if (placeable.w0().a().containsKey(line)) {
                val position = placeable.w0().a().get(line) as Int?
                if (position != null) {
                    return position
                }
            } else {
                val position = child.q0(line)
                if (position != Int.MIN_VALUE) {
                    // These flags are true only while A0() runs and are cleared before returning.
                    child.p = true
                    placeable.q = true
                    placeable.A0()
                    child.p = false
                    placeable.q = false
                    // The child's position is offset by one 32-bit half of child.y0().
                    return position + (if (line is v1.l_2) child.y0() and 0xffffffffL else child.y0() shr 32).toInt()
                }
            }
            return Int.MIN_VALUE
        }

        /** True when [position] lies within the attached node's bounds in root coordinates. */
        @JvmStatic
        fun containsPosition(node: c1.f_2, position: Long): Boolean {
            // Both attached flags must be set. A detached node never contains a position.
            if ((node as z0.p_2).a_3.v_3) {
                val coordinator = hb.l0_2.E(node).F.c as x1.r_2
                if (coordinator.S.v_3) {
                    val size = coordinator.c
                    val topLeft = coordinator.Y(0L)
                    val left = f1.c_2.d(topLeft)
                    val top = f1.c_2.e(topLeft)
                    // size packs width in the high 32 bits and height in the low 32 bits. All
                    // edges are inclusive: top-left (10, 20) with size 100x50 accepts x 10..110
                    // and y 20..70.
                    val bottom = (size and 0xffffffffL).toInt() + top
                    val x = f1.c_2.d(position)
                    if (left <= x && x <= (size shr 32).toInt() + left) {
                        val y = f1.c_2.e(position)
                        if (top <= y && y <= bottom) {
                            return true
                        }
                    }
                }
            }
            return false
        }

        @JvmStatic
        fun insertPairAt(array: Array<Any?>, index: Int, first: Any?, second: Any?): Array<Any?> {
            val result = arrayOfNulls<Any?>(array.size + 2)
            array.copyInto(result, 0, 0, index)
            array.copyInto(result, index + 2, index, array.size)
            result[index] = first
            result[index + 1] = second
            return result
        }

        @JvmStatic
        fun removePairAt(index: Int, array: Array<Any?>): Array<Any?> {
            val result = arrayOfNulls<Any?>(array.size - 2)
            array.copyInto(result, 0, 0, index)
            array.copyInto(result, index, index + 2, array.size)
            return result
        }

        @JvmStatic
        fun removeElementAt(index: Int, array: Array<Any?>): Array<Any?> {
            val result = arrayOfNulls<Any?>(array.size - 1)
            array.copyInto(result, 0, 0, index)
            array.copyInto(result, index, index + 1, array.size)
            return result
        }

        @JvmStatic
        fun View.installInsetsPaddingListener() {
            ViewCompat.setOnApplyWindowInsetsListener(this, app.model.ViewInsetsListener(this, 7))
        }

        @JvmStatic
        fun View.addTextViewsLayoutListener(vararg views: TextView) {
            addOnLayoutChangeListener(LayoutChangeListener(views, 0))
        }

        @JvmStatic
        fun View.applyInsetMargins(insetsCompat: WindowInsetsCompat) {
            val systemBarInsets = insetsCompat.getInsets(WindowInsetsCompat.Type.systemBars())

            val cutoutInsets = insetsCompat.getInsets(WindowInsetsCompat.Type.displayCutout())

            // Apply margins to all sides
            val finalLeft: Int = if (cutoutInsets.left > 0) cutoutInsets.left else systemBarInsets.left
            // A nonzero cutout inset overrides the system bar inset on that side.
            val finalRight: Int = if (cutoutInsets.right > 0) cutoutInsets.right else systemBarInsets.right
            val finalTop: Int = if (cutoutInsets.top > 0) cutoutInsets.top else systemBarInsets.top
            val finalBottom: Int = if (cutoutInsets.bottom > 0) cutoutInsets.bottom else systemBarInsets.bottom

            val params = layoutParams
            // Views whose layoutParams are not MarginLayoutParams are left unchanged.
            if (params is ViewGroup.MarginLayoutParams) {
                params.leftMargin = finalLeft
                params.rightMargin = finalRight
                params.topMargin = finalTop
                params.bottomMargin = finalBottom
            }
        }

        @JvmStatic
        fun View.installInsetsListener() {
            ViewCompat.setOnApplyWindowInsetsListener(this, CapoFormatter(this))
        }

        /** True for fewer than two items or when the summed movement between items is wider than tall. */
        @JvmStatic
        fun isMostlyHorizontal(list: ArrayList<*>): Boolean {
            if (list.size >= 2) {
                val distances: List<f1.c_2>
                if (list.size != 0 && list.size != 1) {
                    val deltas = ArrayList<f1.c_2>()
                    distances = deltas
                    var previous = list[0]
                    val lastIndex = list.lastIndex
                    var index = 0
                    while (index < lastIndex) {
                        index++
                        val current = list[index]
                        val currentItem = current as e2.l_2
                        val previousItem = previous as e2.l_2
                        val delta = android.support.v4.media.session.a_2.c(
                                Math.abs(f1.c_2.d(previousItem.e().a()) - f1.c_2.d(currentItem.e().a())),
                                Math.abs(f1.c_2.e(previousItem.e().a()) - f1.c_2.e(currentItem.e().a())))
                        deltas.add(f1.c_2(delta))
                        previous = current
                    }
                } else {
                    distances = emptyList()
                }
                val total: Long
                if (distances.size == 1) {
                    total = distances.first().a_3
                } else {
                    if (distances.isEmpty()) {
                        throw UnsupportedOperationException("Empty collection can't be reduced.")
                    }
                    var sum = distances.first()
                    val lastIndex = distances.lastIndex
                    if (1 <= lastIndex) {
                        var index = 1
                        while (true) {
                            val next = distances[index].a_3
                            sum = f1.c_2(f1.c_2.h(sum.a_3, next))
                            if (index == lastIndex) {
                                break
                            }
                            index++
                        }
                    }
                    total = sum.a_3
                }
                val x = f1.c_2.d(total)
                if (!(f1.c_2.e(total) < x)) {
                    return false
                }
            }
            return true
        }

        @JvmStatic
        fun createProxy(c: Class<*>, handler: InvocationHandler?): Any? {
            // A null handler yields null, not a proxy. c must be an interface for
            // Proxy.newProxyInstance, and the proxy uses this class's loader.
            if (handler == null) return null

            return c.cast(Proxy.newProxyInstance(ComposeViewHelper::class.java.classLoader, arrayOf<Class<*>>(c), handler))
        }

        @JvmStatic
        fun checkRadix(radix: Int) {
            // Same bounds as Character.MIN_RADIX and Character.MAX_RADIX.
            require(radix in 2..36) { "radix $radix was not in valid range 2..36" }
        }

        @JvmStatic
        fun checkRangeBounds(fromIndex: Int, toIndex: Int, size: Int) {
            // The bounds are checked first, so fromIndex 5, toIndex 3, size 2 throws
            // IndexOutOfBoundsException. fromIndex == toIndex is an empty range and is accepted.
            if (fromIndex < 0 || toIndex > size) {
                throw IndexOutOfBoundsException("fromIndex: $fromIndex, toIndex: $toIndex, size: $size")
            }
            if (fromIndex > toIndex) {
                throw IllegalArgumentException("fromIndex: $fromIndex > toIndex: $toIndex")
            }
        }

        @JvmStatic
        fun toFailure(exception: Throwable): lb.i_2 = lb.i_2(exception)

        @JvmStatic
        fun charEquals(char: Char, other: Char, ignoreCase: Boolean): Boolean {
            if (char == other) {
                return true
            }
            if (!ignoreCase) {
                return false
            }
            val upper = Character.toUpperCase(char)
            val otherUpper = Character.toUpperCase(other)
            // Some characters match only after lowering their uppercased forms, so both
            // comparisons are needed.
            return upper == otherUpper || Character.toLowerCase(upper) == Character.toLowerCase(otherUpper)
        }

        @JvmStatic
        fun getElementForKey(f: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext.Element? =
                if (f.key == key) f else null

        @JvmStatic
        fun getCheckCircleIcon(): l1.f_2 {
            // The icon is built once on a 24x24 viewport and then reused from checkCircleCache.
            val cur = checkCircleCache
            if (cur != null) return cur

            val builder = l1.e_2("Filled.CheckCircle", 24.0f, 24.0f, 24.0f, 24.0f, 0L, 0, false, 96)
            val fill = g1.m0_2(g1.r_2.b)
            val pathNodes = ArrayList<Any>(32)
            pathNodes.add(l1.o_2(12.0f, 2.0f))
            pathNodes.add(l1.l_2(6.48f, 2.0f, 2.0f, 6.48f, 2.0f, 12.0f))
            pathNodes.add(l1.y_2(4.48f, 10.0f, 10.0f, 10.0f))
            pathNodes.add(l1.y_2(10.0f, -4.48f, 10.0f, -10.0f))
            pathNodes.add(l1.q_2(17.52f, 2.0f, 12.0f, 2.0f))
            pathNodes.add(l1.k.c)
            pathNodes.add(l1.o_2(10.0f, 17.0f))
            pathNodes.add(l1.v_2(-5.0f, -5.0f))
            pathNodes.add(l1.v_2(1.41f, -1.41f))
            pathNodes.add(l1.n_2(10.0f, 14.17f))
            pathNodes.add(l1.v_2(7.59f, -7.59f))
            pathNodes.add(l1.n_2(19.0f, 8.0f))
            pathNodes.add(l1.v_2(-9.0f, 9.0f))
            pathNodes.add(l1.k.c)
            l1.e_2.a(builder, pathNodes, fill)

            return builder.b().also { checkCircleCache = it }
        }
    }
}
