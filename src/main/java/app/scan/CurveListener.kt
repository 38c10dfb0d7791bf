package app.scan

import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.LinearGradient
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.JsonWriter
import android.util.Xml
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.AbsListView
import android.widget.ListAdapter

import androidx.appcompat.app.AlertController.RecycleListView

import com.google.android.gms.internal.play_billing.zzc
import com.google.android.gms.internal.play_billing.zzjs
import com.google.android.gms.internal.play_billing.zzp
import com.google.android.gms.internal.play_billing.zzr

import animation.AnimationSnapshot
import animation.Curves
import animation.TimedValue

import app.common.ValuePair
import app.score.EqBandListener

import billing.BillingConnector
import billing.BillingResults
import billing.OverrideResultCallback
import billing.TestingBillingClient

import collections.IntKeyedMap
import collections.IntMaps

import colorcompat.ColorStateLists
import colorcompat.TypedArrays

import dialogs.AppDialog
import dialogs.ChoiceAdapter
import dialogs.DialogParams
import dialogs.ItemClickDispatcher

import json.JsonWritable
import json.JsonWriters

import keys.DialogKeyListener

import styleables.GradientStyleables

import java.io.IOException
import java.util.Arrays
import java.util.Collections

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

import kotlin.math.max

/**
 * Holder whose meaning of [number] and [payload] depends on [kind].
 */
class CurveListener : zzr, JsonWritable, EqBandListener {
    var number = 0

    var payload: Any? = null

    val kind: Int

    constructor(number: Int, kind: Int, payload: Any?) {
        this.kind = kind
        this.payload = payload
        this.number = number
    }

    /**
     * Kind 3. number is written as the "code" value and payload as the map in writeTo.
     */
    constructor(topLeftBound: Int, builder: Map<*, *>) {
        this.kind = 3
        number = topLeftBound
        payload = builder
    }

    /**
     * b is not stored. number starts at 0 and payload at null.
     */
    constructor(kind: Int, b: Boolean) {
        this.kind = kind
        this.number = 0
        this.payload = null
    }

    /**
     * Kind 4. The resolved theme is resolved once more to wrap the context, and buildDialog
     * creates the dialog with number as its theme.
     */
    constructor(context: Context) {
        kind = 4
        val theme: Int = AppDialog.resolveTheme(context, 0)
        payload = DialogParams(ContextThemeWrapper(context, AppDialog.resolveTheme(context, theme)))
        number = theme
    }

    /**
     * Kind 11 starts with number 300 and an empty IntKeyedMap for attachValue. Any other kind
     * holds a one-element list containing null, with number 1.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            11 -> {
                number = 300
                val empty = IntMaps.empty
                payload = IntKeyedMap()
            }
            else -> {
                number = 1
                payload = Collections.singletonList<Any?>(null)
            }
        }
    }

    constructor(list: ArrayList<*>) {
        kind = 6
        number = 0
        payload = list
    }

    /**
     * Kind 5. Only the shader and value are stored, not the ColorStateList. Selectors pass their
     * default color as value, gradients pass 0.
     */
    constructor(shader: Shader?, list: ColorStateList?, value: Int) {
        kind = 5
        payload = shader
        number = value
    }

    /**
     * Kind 1 asks the connector to reconnect. Every other kind treats payload as
     * TestingBillingClient and number as the operation code. The returned strings are labels only.
     */
    override fun zza(zzp1: zzp): Any {
        when (kind) {
            1 -> {
                val c1 = payload as BillingConnector
                c1.reconnectIfNeeded(ValuePair(12, c1, zzp1), number)
                return "reconnectIfNeeded"
            }
            else -> {
                val client = payload as TestingBillingClient
                val code = number
                try {
                    // A missing override service is thrown into the catch, so it is logged and
                    // answered with 0 like a failed call.
                    if (client.overrideService == null) {
                        throw NullPointerException()
                    }
                    client.overrideService.zza(
                        client.context.packageName,
                        when (code) {
                            2 -> "LAUNCH_BILLING_FLOW"
                            3 -> "ACKNOWLEDGE_PURCHASE"
                            4 -> "CONSUME_ASYNC"
                            5 -> "IS_FEATURE_SUPPORTED"
                            6 -> "START_CONNECTION"
                            else -> "QUERY_PRODUCT_DETAILS_ASYNC"
                        },
                        OverrideResultCallback(zzp1)
                    )
                } catch (e: Exception) {
                    client.logFailure(28, zzjs.BILLING_OVERRIDE_SERVICE_CALL_EXCEPTION, BillingResults.callFailed)
                    zzc.zzo("BillingClientTesting", "An error occurred while retrieving billing override.", e)
                    zzp1.zzb(0)
                }
                return "billingOverrideService.getBillingOverride"
            }
        }
    }

    companion object {
        @JvmStatic
        @Throws(XmlPullParserException::class, IOException::class)
        fun parseGradient(r: Resources, resId: Int, theme: Resources.Theme?): CurveListener {
            // Skips to the first start tag. A document without one throws.
            val parser: XmlPullParser = r.getXml(resId)
            val attrs: AttributeSet = Xml.asAttributeSet(parser)
            var type: Int
            do {
                type = parser.next()
            } while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT)
            if (type != XmlPullParser.START_TAG) {
                throw XmlPullParserException("No start tag found")
            }
            val name = parser.name
            // Only "gradient" and "selector" roots are accepted. A selector yields a holder with
            // no shader and its default color.
            when (name) {
                "gradient" -> return createFromXmlInner(r, parser, attrs, theme)
                "selector" -> {
                    val colorStateList: ColorStateList = ColorStateLists.inflate(r, parser, attrs, theme)
                    return CurveListener(
                        null, colorStateList, colorStateList.defaultColor
                    )
                }
            }
            throw XmlPullParserException(
                parser.positionDescription
                    .toString() + ": unsupported complex color tag " + name
            )
        }

        /**
         * Create from inside a `<gradient></gradient>` tag.
         *
         * @param r the resources
         * @param parser the base parser
         * @param attrs the attrs of the `<gradient>` tag
         * @param theme the theme to apply
         * @return a holder for the gradient shader
         */
        @Throws(XmlPullParserException::class, IOException::class)
        private fun createFromXmlInner(
            r: Resources,
            parser: XmlPullParser,
            attrs: AttributeSet?,
            theme: Resources.Theme?
        ): CurveListener {
            var attr = parser.name
            if (attr != "gradient") {
                throw XmlPullParserException(
                    parser.positionDescription
                        .toString() + ": invalid gradient color tag " + attr
                )
            }
            var a: TypedArray =
                TypedArrays.obtain(r, theme, attrs, GradientStyleables.gradient)
            // Each attribute is read from the typed array only when it appears in the raw XML.
            // Absent ones become 0. The indices refer to GradientStyleables.gradient.
            val startX =
                if (parser.getAttributeValue("http://schemas.android.com/apk/res/android", "startX") != null) a.getFloat(
                    8,
                    0f
                ) else 0f
            val startY =
                if (parser.getAttributeValue("http://schemas.android.com/apk/res/android", "startY") != null) a.getFloat(
                    9,
                    0f
                ) else 0f
            val endX =
                if (parser.getAttributeValue("http://schemas.android.com/apk/res/android", "endX") != null) a.getFloat(
                    10,
                    0f
                ) else 0f
            val endY =
                if (parser.getAttributeValue("http://schemas.android.com/apk/res/android", "endY") != null) a.getFloat(
                    11,
                    0f
                ) else 0f
            val centerX =
                if (parser.getAttributeValue("http://schemas.android.com/apk/res/android", "centerX") != null) a.getFloat(
                    3,
                    0f
                ) else 0f
            val centerY =
                if (parser.getAttributeValue("http://schemas.android.com/apk/res/android", "centerY") != null) a.getFloat(
                    4,
                    0f
                ) else 0f
            val type: Int =
                if (parser.getAttributeValue("http://schemas.android.com/apk/res/android", "type") != null) a.getInt(
                    2,
                    0
                ) else 0
            val startColor: Int =
                if (parser.getAttributeValue("http://schemas.android.com/apk/res/android", "startColor") != null) a.getColor(
                    0,
                    0
                ) else 0
            val hasCenterColor =
                parser.getAttributeValue("http://schemas.android.com/apk/res/android", "centerColor") != null
            val centerColor: Int =
                if (parser.getAttributeValue("http://schemas.android.com/apk/res/android", "centerColor") != null) a.getColor(
                    7,
                    0
                ) else 0
            val endColor: Int =
                if (parser.getAttributeValue("http://schemas.android.com/apk/res/android", "endColor") != null) a.getColor(
                    1,
                    0
                ) else 0
            val tileMode: Int =
                if (parser.getAttributeValue("http://schemas.android.com/apk/res/android", "tileMode") != null) a.getInt(
                    6,
                    0
                ) else 0
            val gradientRadius =
                if (parser.getAttributeValue("http://schemas.android.com/apk/res/android", "gradientRadius") != null) a.getFloat(
                    5,
                    0f
                ) else 0f
            // Recycled before the children are read. The variable is reused for each item.
            a.recycle()

            val colorList = ArrayList<Int>(20)
            val offsetList = ArrayList<Float>(20)
            // Reads until END_DOCUMENT or an END_TAG (3) above innerDepth, which is the closing
            // gradient tag. Only START_TAGs (2) are looked at.
            val innerDepth: Int = parser.depth + 1
            var depth: Int
            var next: Int
            while (parser.next().also { next = it } != XmlPullParser.END_DOCUMENT &&
                (parser.depth.also { depth = it } >= innerDepth || next != 3)
            ) {
                if (next != 2) {
                    continue
                }
                // Only direct <item> children count. Items nested deeper are skipped.
                if (depth > innerDepth || parser.name != "item") {
                    continue
                }
                a = TypedArrays.obtain(
                    r,
                    theme,
                    attrs,
                    GradientStyleables.gradientItem
                )
                val hasColor = a.hasValue(0)
                val hasOffset = a.hasValue(1)
                // Both attributes are required. An item missing either one stops parsing with an
                // exception.
                if (hasColor && hasOffset) {
                    val color: Int = a.getColor(0, 0)
                    val offset: Float = a.getFloat(1, 0f)
                    a.recycle()
                    colorList.add(color)
                    offsetList.add(offset)
                } else {
                    throw XmlPullParserException(
                        parser.positionDescription +
                            ": <item> tag requires a 'color' attribute and a 'offset' " +
                            "attribute!"
                    )
                }
            }

            var colors: ValuePair? = null

            // Any <item> children override startColor, centerColor and endColor. Otherwise three
            // stops are used when centerColor is present, else two.
            if (colorList.size > 0) {
                colors = ValuePair(colorList, offsetList)
            }
            if (colors == null) {
                colors = if (hasCenterColor) ValuePair(
                    startColor,
                    centerColor,
                    endColor
                ) else ValuePair(startColor, endColor)
            }
            val s: Shader
            // Type 1 is radial and 2 is sweep. Anything else, including an absent type (0), is
            // linear.
            s = when (type) {
                1 -> {
                    // A radial gradient needs a positive radius, so leaving gradientRadius out (0)
                    // throws.
                    if (gradientRadius <= 0.0f) {
                        throw XmlPullParserException(
                            "<gradient> tag requires 'gradientRadius' " +
                                "attribute with radial type"
                        )
                    }
                    RadialGradient(
                        centerX, centerY,
                        gradientRadius,
                        colors.first as IntArray, colors.second as FloatArray?,
                        when (tileMode) {
                            1 -> {
                                Shader.TileMode.REPEAT
                            }
                            2 -> {
                                Shader.TileMode.MIRROR
                            }
                            else -> {
                                Shader.TileMode.CLAMP
                            }
                        }
                    )
                }
                2 -> SweepGradient(
                        centerX, centerY,
                        colors.first as IntArray, colors.second as FloatArray?
                )
                else -> {
                    LinearGradient(
                        startX, startY, endX, endY,
                        colors.first as IntArray, colors.second as FloatArray?,
                        when (tileMode) {
                            1 -> {
                                Shader.TileMode.REPEAT
                            }
                            2 -> {
                                Shader.TileMode.MIRROR
                            }
                            else -> {
                                Shader.TileMode.CLAMP
                            }
                        }
                    )
                }
            }
            return CurveListener(s, null, 0)
        }
    }

    /**
     * number counts the used slots of the LongArray payload. Slots beyond it are ignored.
     */
    fun contains(l: Long): Boolean {
        for (i in 0 until number) {
            if ((payload as LongArray)[i] == l) {
                return true
            }
        }
        return false
    }

    fun addUnique(instanceId: Long) {
        if (!contains(instanceId)) {
            val currentIndex = number
            var userIds = payload as LongArray
            if (currentIndex >= userIds.size) {
                // Capacity doubles, but grows to at least count + 1. For example, size 4 with
                // count 4 grows to 8, and size 0 grows to 1.
                userIds = Arrays.copyOf(userIds, max(currentIndex + 1, userIds.size * 2))
                payload = userIds
            }
            userIds[currentIndex] = instanceId
            // currentIndex equals number here, so the count grows by exactly one.
            if (currentIndex >= number) {
                number = currentIndex + 1
            }
        }
    }

    /**
     * An index at or past the count is ignored. Later entries shift left by one, and the old last
     * slot keeps its value outside the count.
     */
    fun removeAt(index: Int) {
        var count = number
        if (index < count) {
            count -= 1
            for (i in index until count) {
                (payload as LongArray)[i] = (payload as LongArray)[i + 1]
            }
            --number
        }
    }

    /**
     * Starts with name(), so the writer must already be inside an open object. The map entries are
     * written inside "params", after "firstline".
     */
    @Throws(IOException::class)
    override fun writeTo(writer: JsonWriter) {
        val bsId = number
        val eventListInfo = payload as Map<*, *>

        writer.name("params").beginObject()
        writer.name("firstline").beginObject()
        writer.name("code").value(bsId.toLong())
        writer.endObject()

        JsonWriters.writeMap(writer, eventListInfo)
        writer.endObject()
    }

    /**
     * Replaces any value already stored under id.
     */
    fun attachValue(value: Float?, id: Int): TimedValue {
        val spring = TimedValue(value, Curves.defaultCurve)
        (payload as IntKeyedMap).set(id, spring)
        return spring
    }

    fun buildDialog(): AppDialog {
        val builderImpl = payload as DialogParams
        val dialogFrag =
            AppDialog(builderImpl.context as ContextThemeWrapper, number)
        val alertController = builderImpl.customTitleView

        val dialogTheme = dialogFrag.controller

        // A custom title view takes precedence over the title and the icon.
        if (alertController != null) {
            dialogTheme.customTitle = alertController
        } else {

            var charSequence = builderImpl.title as CharSequence?
            if (charSequence != null) {
                dialogTheme.title = charSequence
                val dialogTitle = dialogTheme.titleView
                dialogTitle?.text = charSequence
            }
            var drawable = builderImpl.icon as Drawable?
            if (drawable != null) {
                dialogTheme.icon = drawable
                val imageView = dialogTheme.iconView
                if (imageView != null) {
                    imageView.visibility = View.VISIBLE
                    imageView.setImageDrawable(drawable)
                }
            }
        }

        // The list view is built only when an adapter is set.
        if (builderImpl.adapter != null) {
            val listView = (builderImpl.inflater as LayoutInflater).inflate(dialogTheme.listLayout, null) as RecycleListView

            val listLayout =
                if (builderImpl.singleChoice) dialogTheme.singleChoiceItemLayout
                else dialogTheme.listItemLayout

            val listAdapter =
                builderImpl.adapter as ListAdapter? ?: ChoiceAdapter(
                    builderImpl.context as ContextThemeWrapper,
                    listLayout,
                    android.R.id.text1,
                    null,
                    0
                )


            dialogTheme.adapter = listAdapter
            dialogTheme.checkedItem = builderImpl.checkedItem
            // Item clicks are dispatched only when a click listener was given.
            if (builderImpl.clickListener as DialogInterface.OnClickListener? != null) {

                listView.onItemClickListener = ItemClickDispatcher(builderImpl, dialogTheme)
            }
            if (builderImpl.singleChoice) {
                listView.choiceMode = AbsListView.CHOICE_MODE_SINGLE
            }
            dialogTheme.listView = listView
        }
        // The dialog is always cancelable and cancelled on an outside touch. Cancel and dismiss
        // listeners are always cleared.
        dialogFrag.setCancelable(true)
        dialogFrag.setCanceledOnTouchOutside(true)
        dialogFrag.setOnCancelListener(null)
        dialogFrag.setOnDismissListener(null)

        val builderKeyListener = builderImpl.attachment as DialogKeyListener?
        if (builderKeyListener != null) {
            dialogFrag.setOnKeyListener(builderKeyListener)
        }
        return dialogFrag
    }

    override fun toString(): String {
        when (kind) {

            // Kind 10 prints number as the end reason: 1 is BoundReached, 2 is Finished, and
            // anything else is "null". Other kinds fall back to the default toString.
            10 -> {
                return StringBuilder("AnimationResult(").apply {
                    append("endReason=")
                    val endReason = number
                    append(
                        when (endReason) {
                            1 -> "BoundReached"
                            2 -> "Finished"
                            else -> "null"
                        }
                    )
                    append(", ")

                    append("endState=")
                    append(payload as AnimationSnapshot)
                    append(')')
                }.toString()
            }
        }
        return super.toString()
    }
}
