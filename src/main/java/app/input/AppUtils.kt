package app.input

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.inputmethod.ExtractedText

import futures.MutableNode
import futures.NodeRef
import futures.NodeState

import com.google.android.gms.common.internal.e0_2
import com.google.android.gms.internal.firebase_auth_api.zzajc
import com.google.android.gms.tasks.Tasks

import graphics.ColorFilterSpec
import graphics.Colors
import graphics.SolidBrush

import textlayout.MediaItemSource
import textlayout.MediaSourceFactory
import textlayout.SelectionUtils

import compat.ResourceCompat

import java.util.Locale
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import kotlin.math.cos
import kotlin.math.sin
import kotlin.reflect.KClass

import vector.CurveNode
import vector.IconPathBuilder
import vector.ReflectiveCurveNode
import vector.VectorDefaults
import vector.VectorIcon
import vector.VectorIconBuilder

import lazyinit.LazyHolder
import lazyinit.LazyMode
import lazyinit.LazyValue
import lazyinit.LockedLazy
import lazyinit.UninitializedValue

import textinput.TextFieldValueState

import operations.ArgumentStack

import appcheck.AppCheckResult
import appcheck.AppCheckTokenProvider

import checkinterop.AppCheckTokenSource

import units.ScreenDensity

import app.credential.AuthTokenResult
import app.credential.Credential
import auth.FacebookCredential
import app.credential.GenericCredential
import auth.GithubCredential
import app.credential.GoogleCredential
import app.credential.PlayGamesCredential
import app.credential.TwitterCredential

import authinterop.AuthTokenSource

import storage.StorageRequest

import app.view.FormViewUtils

import keys.KeyCodes
import lists.AdInitListener
import policy.LoadErrorPolicy
import runtime.Preconditions
import media.ProgressiveMediaSource
import views.ViewRef
import modifier.ModifierChain
import functions.ActionCallback

abstract class AppUtils {
    companion object {
        @JvmField
        var cancelIcon: VectorIcon? = null

        @JvmStatic
        fun measureTextBounds(text: String, typeface: Typeface?, textSize: Float): Rect {
            val paint = Paint()
            val bounds = Rect()
            paint.typeface = typeface
            paint.textSize = textSize
            // The bounds are measured from the baseline origin, so top is usually negative.
            paint.getTextBounds(text, 0, text.length, bounds)
            return bounds
        }

        @JvmStatic
        fun measureTextWidth(text: String, typeface: Typeface?, textSize: Float): Int {
            val paint = Paint()
            val bounds = Rect()
            paint.typeface = typeface
            paint.textSize = textSize
            paint.getTextBounds(text, 0, text.length, bounds)
            // This is the width of the drawn glyph bounds, not the advance width, so it can differ
            // from Paint.measureText. An empty string gives 0.
            return bounds.width()
        }

        @JvmStatic
        fun checkParamNotNull(value: Any?, paramName: String) {
            if (value == null) {
                throw NullPointerException(paramName)
            }
        }

        @JvmStatic
        fun checkNotNull(value: Any?, message: String) {
            if (value == null) {
                throw NullPointerException(message)
            }
            return
        }

        @JvmStatic
        fun getKeyActionType(event: KeyEvent): Int {
            return when (event.action) {
                // ACTION_DOWN maps to 2 and ACTION_UP to 1. Any other action, such as
                // ACTION_MULTIPLE, maps to 0.
                KeyEvent.ACTION_DOWN -> 2
                KeyEvent.ACTION_UP -> 1
                else -> 0
            }
        }

        @JvmStatic
        fun toComposeKey(keyEvent: KeyEvent): Long = KeyCodes.keyOf(keyEvent.keyCode)

        @JvmStatic
        fun clearShadow(modifier: ModifierChain): ModifierChain {
            return androidx.compose.ui.graphics.a_2.b(
                modifier,
                0.0f,
                0.0f,
                0.0f,
                null,
                true,
                126975
            )
        }

        @JvmStatic
        fun applyShadowWithColor(
            modifier: ModifierChain,
            color: ColorFilterSpec
        ): ModifierChain {
            // Differs from clearShadow only in the colour argument and the final int argument.
            return androidx.compose.ui.graphics.a_2.b(
                modifier,
                0.0f,
                0.0f,
                0.0f,
                color,
                true,
                124927
            )
        }

        @JvmStatic
        fun createSineTable(): FloatArray {
            // round(88.2) is 88, so the table holds 88 samples.
            val sineSize = kotlin.math.round(88.2).toInt()
            val sineTable = FloatArray(sineSize)

            // The window divides by sineSize - 1 = 87, so the first and last samples are 0 and the
            // middle sample is near full scale.
            for (i in 0 until sineSize) {
                // Hann window
                val window = 0.5 - 0.5 * cos(2.0 * Math.PI * i / (sineSize - 1))
                val sine = sin(i * 12566.370614359172 / 44100.0)
                // Each entry is the windowed sine value, narrowed from Double to Float.
                sineTable[i] = (window * sine).toFloat()
            }
            return sineTable
        }

        /** Reads a big-endian unsigned value of [width] bytes starting at [start]. */
        @JvmStatic
        fun bytesToInt(start: Int, buffer: ByteArray, width: Int): Int {
            var result = 0
            var shift = 0
            // Walks from the last byte back to start, so the last byte is least significant: bytes
            // 0x01 0x02 with width 2 give 0x0102 = 258. A width above 4 does not fit in an Int.
            for (i in start + width - 1 downTo start) {
                // Masking with 0xFF keeps a byte such as 0xFF at 255 instead of sign-extending it
                // to -1.
                result += (buffer[i].toInt() and 0xFF) shl shift
                shift += 8
            }
            return result
        }

        @JvmStatic
        fun toExtractedText(state: TextFieldValueState): ExtractedText {
            val text = state.value.text
            return ExtractedText().apply {
                this.text = text
                startOffset = 0
                partialEndOffset = text.length
                // A partialStartOffset of -1 reports the whole text rather than a partial change.
                partialStartOffset = -1
                val selection = state.selection
                selectionStart = SelectionUtils.getSelectionStart(selection)
                selectionEnd = SelectionUtils.getSelectionEnd(selection)
                // FLAG_SINGLE_LINE is set only when the text has no newline.
                flags = if (!text.contains('\n')) ExtractedText.FLAG_SINGLE_LINE else 0
            }
        }

        /** Packs the float bits into the high half and the flag into the low half. */
        @JvmStatic
        fun packFloatAndBoolean(f1: Float, b2: Boolean): Long =
            (f1.toBits().toLong() shl 32) or (if (b2) 1L else 0L)

        /** Packs the raw bits of two floats into one long. */
        @JvmStatic
        fun packFloats(f1: Float, f2: Float): Long =
            (f1.toRawBits().toLong() shl 32) or (f2.toRawBits().toLong() and 0xffffffffL)

        @JvmStatic
        fun createSourceFactory(
            string: String,
            mediaItemSource: MediaItemSource,
            dialogId: Long,
            density: ScreenDensity,
            loadErrorPolicy: LoadErrorPolicy?,
            timeout: Int,
            size: Int
        ): MediaSourceFactory {
            val defaultListener = AdInitListener.defaultListener
            // The same default listener fills both listener slots.
            return MediaSourceFactory(
                ProgressiveMediaSource(
                    string,
                    mediaItemSource,
                    defaultListener,
                    defaultListener,
                    loadErrorPolicy,
                    density
                ),
                timeout,
                false,
                dialogId
            )
        }

        @JvmStatic
        fun splitTextToWidth(
            text: String,
            maxWidth: Float,
            typeface: Typeface?,
            textSize: Float
        ): ArrayList<String> {
            // Fast path: text that fits and has no line break comes back as a one-element list.
            if (measureTextWidth(text, typeface, textSize) <= maxWidth && !text.contains("\n")) {
                val list = ArrayList<String>()
                list.add(text)
                return list
            }

            val result = ArrayList<String>()
            val paragraphs = "\n".toPattern().split(text)
            for (paragraph in paragraphs) {
                // A word wider than maxWidth is never broken. It goes on a line of its own, and
                // that line exceeds maxWidth.
                val words = " ".toPattern().split(paragraph)
                var currentLine = ""
                for (word in words) {
                    val testLine = if (currentLine.isEmpty()) word else "$currentLine $word"
                    if (measureTextWidth(testLine, typeface, textSize) <= maxWidth) {
                        currentLine = testLine
                    } else {
                        if (currentLine.isNotEmpty()) {
                            result.add(currentLine)
                            currentLine = word
                        } else {
                            result.add(word)
                            currentLine = ""
                        }
                    }
                }
                // A paragraph that produces no words, such as the empty one between two
                // consecutive line breaks, adds no line. Blank lines are therefore dropped.
                if (currentLine.isNotEmpty()) {
                    result.add(currentLine)
                }
            }
            return result
        }

        @JvmStatic
        fun pushIntArgument(descriptor: ArgumentStack, index: Int, value: Int) {
            // The index must stay below 32, because Int shl only uses the low 5 bits of the shift.
            val mask = 1 shl index
            val actualIndex = descriptor.intMask
            // Each index may be pushed once. A second push of the same index reaches
            // Preconditions.fail.
            if ((mask and actualIndex) != 0) {
                Preconditions.fail("Already pushed argument ${descriptor.descriptor().intArgumentName(index)}")
                throw NullPointerException()
            }

            descriptor.intMask = mask or actualIndex
            // This index's slot is counted back from intIndex by intCount, so the current call's
            // arguments fill the last intCount slots before intIndex.
            descriptor.intArgs[(descriptor.intIndex - descriptor.descriptor().intCount) + index] = value
        }

        @JvmStatic
        fun pushObjectArgument(descriptor: ArgumentStack, index: Int, value: Any?) {
            val mask = 1 shl index
            val actualIndex = descriptor.objectMask
            if ((mask and actualIndex) != 0) {
                Preconditions.fail("Already pushed argument ${descriptor.descriptor().objectArgumentName(index)}")
                throw NullPointerException()
            }

            descriptor.objectMask = mask or actualIndex
            // This index's slot is counted back from objectIndex by objectCount, the same layout
            // as the int arguments.
            descriptor.objectArgs[(descriptor.objectIndex - descriptor.descriptor().objectCount) + index] = value
        }

        @JvmStatic
        fun unescapeHtml(text: String?): String? {
            // A null text passes through as null.
            return text
                ?.replace("&amp;", "&")
                ?.replace("&quot;", "\"")
                ?.replace("&#x27;", "'")
                ?.replace("&gt;", ">")
                ?.replace("&lt;", "<")
                ?.replace("&#10;", "\n")
        }

        @JvmStatic
        fun escapeHtml(str: String?, shouldStrictlySanitizeExternalRender: Boolean): String? {
            if (str == null) return null
            // "&" is replaced first so the entities added afterwards are not escaped again: "<"
            // becomes "&lt;", not "&amp;lt;".
            var escaped = str.replace("&", "&amp;")
                .replace("\"", "&quot;")
                .replace("'", "&#x27;")
                .replace(">", "&gt;")
                .replace("<", "&lt;")
                .replace("\u0000", "")

            // \p{C} also matches line breaks, so in strict mode a newline becomes a space instead
            // of "&#10;".
            if (shouldStrictlySanitizeExternalRender) {
                escaped = escaped.replace(Regex("[\\p{C}]"), " ")
            } else {
                // "&#10;" is one of the entities unescapeHtml turns back into a newline.
                escaped = escaped.replace("\n", "&#10;")
            }
            return escaped
        }

        @JvmStatic
        fun arrayPrefixEquals(arr1: ByteArray, arr2: ByteArray, length: Int): Boolean {
            for (i in 0 until length) {
                // This returns false if either array is shorter than length. A length of 0 or less
                // returns true.
                if (i >= arr1.size || i >= arr2.size || arr1[i] != arr2[i]) return false
            }
            return true
        }

        @JvmStatic
        fun createLazy(initializer: ActionCallback): LazyHolder {
            return LazyHolder(initializer)
        }

        @JvmStatic
        fun createSynchronizedLazy(initializer: ActionCallback): LazyValue {
            // Accessing values() still loads the enum, but its result is not read.
            val modes = LazyMode.values()
            val lazyImpl = LockedLazy()
            // An initializer that is not an l_2 fails the cast with ClassCastException.
            lazyImpl.initializer = initializer as kotlin.jvm.internal.l_2
            lazyImpl.value = UninitializedValue.instance
            return lazyImpl
        }

        @JvmStatic
        fun <T : Any> getJavaClass(kclass: KClass<T>): Class<T> {
            return kclass.java
        }

        @JvmStatic
        fun getJavaObjectType(kclass: KClass<*>): Class<*> {
            val jClass = kclass.java
            if (jClass.isPrimitive) {
                // Each primitive maps to its boxed class, so Int::class gives Integer.
                // Non-primitive classes come back unchanged.
                when (jClass.name) {
                    "double" -> return java.lang.Double::class.java
                    "int"    -> return Integer::class.java
                    "byte"   -> return java.lang.Byte::class.java
                    "char"   -> return java.lang.Character::class.java
                    "long"   -> return java.lang.Long::class.java
                    "void"   -> return java.lang.Void::class.java
                    "boolean"-> return java.lang.Boolean::class.java
                    "float"  -> return java.lang.Float::class.java
                    "short"  -> return java.lang.Short::class.java
                }
            }
            return jClass
        }

        /** Turns the configured storage bucket into a normalized gs:// URI. */
        @JvmStatic
        fun getDefaultStorageUri(): Uri? {
            val storageBucket = "gs://app-bucket.example"
            if (TextUtils.isEmpty(storageBucket)) return null
            val baseUri = StorageRequest.baseUri
            var encodePath = ""
            if (storageBucket.lowercase(Locale.getDefault()).startsWith("gs://")) {
                val path2 = FormViewUtils.normalizePath("app-bucket.example")
                if (!TextUtils.isEmpty(path2)) {
                    val encoded = Uri.encode(path2)
                    e0_2.h(encoded)
                    // Uri.encode turns "/" into "%2F"; putting the slashes back keeps nested paths
                    // like "a/b" readable instead of "a%2Fb".
                    encodePath = encoded!!.replace("%2F", "/")
                }
                return Uri.parse("gs://$encodePath")
            }

            val uri2 = Uri.parse(storageBucket)
            val scheme = uri2.scheme
            if (scheme == null || !e0_2.k(scheme.lowercase(Locale.getDefault()), "http") && !e0_2.k(scheme.lowercase(Locale.getDefault()), "https")) {
                android.util.Log.w("StorageUtil", "FirebaseStorage is unable to support the scheme:$scheme")
                throw IllegalArgumentException("Uri scheme")
            }
            // An index of 0 means the host begins with the base authority. Any other match means
            // the host has a prefix before it.
            val index = uri2.authority!!.lowercase(Locale.getDefault()).indexOf(baseUri.authority!!)
            val encodedPath = uri2.encodedPath
            e0_2.h(encodedPath)
            var path = encodedPath!!.replace("%2F", "/")
            val bucket: String
            if (index == 0 && path.startsWith("/")) {
                // For a path like "/v0/b/my-bucket/o/img.png", the bucket is "my-bucket" and the
                // object path is "img.png".
                val bucketIndex0 = path.indexOf("/b/", 0)
                val bucketIndex = bucketIndex0 + 3
                val bucketIndex2 = path.indexOf("/", bucketIndex)
                val fileIndex0 = path.indexOf("/o/", 0)
                if (bucketIndex0 == -1 || bucketIndex2 == -1) {
                    android.util.Log.w(
                        "StorageUtil",
                        "Firebase Storage URLs must point to an object in your Storage Bucket. Please obtain a URL using the Firebase Console or getDownloadUrl()."
                    )
                    throw IllegalArgumentException("Firebase Storage URLs must point to an object in your Storage Bucket. Please obtain a URL using the Firebase Console or getDownloadUrl().")
                }
                bucket = path.substring(bucketIndex, bucketIndex2)

                if (fileIndex0 != -1) path = path.substring(fileIndex0 + 3)
                else path = encodePath
            } else {
                // The host must read "<bucket>.<base authority>". An index of -1, 0 or 1 leaves no
                // room for a bucket name and its dot.
                if (index <= 1) {
                    android.util.Log.w(
                        "StorageUtil",
                        "Firebase Storage URLs must point to an object in your Storage Bucket. Please obtain a URL using the Firebase Console or getDownloadUrl()."
                    )
                    throw IllegalArgumentException("Firebase Storage URLs must point to an object in your Storage Bucket. Please obtain a URL using the Firebase Console or getDownloadUrl().")
                }
                // For "my-bucket.host" with base authority "host", the index is 10 and the bucket
                // is the first 9 characters.
                bucket = uri2.authority!!.substring(0, index - 1)
            }

            e0_2.f(bucket, "No bucket specified")
            return Uri.Builder().scheme("gs").authority(bucket).encodedPath(path).build()
        }

        @JvmStatic
        fun getCancelIcon(): VectorIcon {
            // The icon is built once and kept in cancelIcon. If two threads both see null on the
            // first call, each builds an icon and the last one written stays.
            val cached = cancelIcon
            if (cached != null) {
                return cached
            }
            val builder = VectorIconBuilder("Filled.Cancel", 24.0f, 24.0f, 24.0f, 24.0f, 0L, 0, false, 96)
            val defaultFillType = VectorDefaults.fillType
            val fill = SolidBrush(Colors.black)
            val path = IconPathBuilder(0)
            // This is a circle of radius 10 around (12, 12) in the 24x24 viewport.
            path.moveTo(12.0f, 2.0f)
            val curve = CurveNode(6.47f, 2.0f, 2.0f, 6.47f, 2.0f, 12.0f)
            val nodes = path.nodes
            nodes.add(curve)
            path.reflectiveCurveToRelative(4.47f, 10.0f, 10.0f, 10.0f)
            path.reflectiveCurveToRelative(10.0f, -4.47f, 10.0f, -10.0f)
            nodes.add(ReflectiveCurveNode(17.53f, 2.0f, 12.0f, 2.0f))
            path.close()
            // This second subpath is the X, running from 7 to 17 on both axes.
            path.moveTo(17.0f, 15.59f)
            path.lineTo(15.59f, 17.0f)
            path.lineTo(12.0f, 13.41f)
            path.lineTo(8.41f, 17.0f)
            path.lineTo(7.0f, 15.59f)
            path.lineTo(10.59f, 12.0f)
            path.lineTo(7.0f, 8.41f)
            path.lineTo(8.41f, 7.0f)
            path.lineTo(12.0f, 10.59f)
            path.lineTo(15.59f, 7.0f)
            path.lineTo(17.0f, 8.41f)
            path.lineTo(13.41f, 12.0f)
            path.lineTo(17.0f, 15.59f)
            path.close()
            VectorIconBuilder.addPath(builder, nodes, fill)
            val icon = builder.build()
            cancelIcon = icon
            return icon
        }

        @JvmStatic
        fun getColorStateListOrResource(context: Context, array: TypedArray, index: Int): ColorStateList? {
            if (array.hasValue(index)) {
                // A resource reference is preferred so that a full state list can load.
                val resourceId = array.getResourceId(index, 0)
                if (resourceId != 0) {
                    val colorStateList = ResourceCompat.getColorStateList(context, resourceId)
                    if (colorStateList != null) {
                        return colorStateList
                    }
                }
            }
            // This fallback covers attributes with no resource id and ids that resolve to null. An
            // attribute with no value gives null here.
            return array.getColorStateList(index)
        }

        @JvmStatic
        fun logDebug(value: Any?, str: String, tag4: String) {
            val tag = "TRuntime.$str"
            // Level 3 is Log.DEBUG. The formatting runs only when that level is enabled for the
            // tag.
            if (android.util.Log.isLoggable(tag, 3)) {
                android.util.Log.d(tag, String.format(tag4, value))
            }
        }

        @JvmStatic
        fun logError(from: Exception?, value: String, tag4str3: String) {
            val tag = "TRuntime.$value"
            // Level 6 is Log.ERROR.
            if (android.util.Log.isLoggable(tag, 6)) {
                android.util.Log.e(tag, tag4str3, from)
            }
        }

        @JvmStatic
        fun getAuthToken(provider: AuthTokenSource?): String? {
            try {
                val tokenResult = provider?.let {
                    // This blocks for up to 30000 ms. Tasks.await throws IllegalStateException
                    // when called on the main thread.
                    Tasks.await(it.getToken(false), 30000, TimeUnit.MILLISECONDS) as AuthTokenResult
                }
                // A null provider, an empty token, a failure and a timeout all end with a null
                // result.
                if (!TextUtils.isEmpty(tokenResult?.token)) return tokenResult!!.token
                android.util.Log.w("StorageUtil", "no auth token for request")
            } catch (e: ExecutionException) {
                android.util.Log.e("StorageUtil", "error getting token $e")
            } catch (e: InterruptedException) {
                android.util.Log.e("StorageUtil", "error getting token $e")
            } catch (e: TimeoutException) {
                android.util.Log.e("StorageUtil", "error getting token $e")
            }
            return null
        }

        @JvmStatic
        fun getAppCheckToken(provider: AppCheckTokenSource?): String? {
            if (provider == null) {
                return null
            }
            try {
                val tokenResult = Tasks.await(
                    (provider as AppCheckTokenProvider).getToken(),
                    30000,
                    TimeUnit.MILLISECONDS
                ) as AppCheckResult
                // A result that carries an error still returns its token.
                if (tokenResult.error != null) {
                    android.util.Log.w("StorageUtil", "Error getting App Check token; using placeholder token instead. Error: ${tokenResult.error}")
                }
                return tokenResult.token
            } catch (e: ExecutionException) {
                android.util.Log.e("StorageUtil", "Unexpected error getting App Check token: $e")
            } catch (e: InterruptedException) {
                android.util.Log.e("StorageUtil", "Unexpected error getting App Check token: $e")
            } catch (e: TimeoutException) {
                android.util.Log.e("StorageUtil", "Unexpected error getting App Check token: $e")
            }
            return null
        }

        @JvmStatic
        fun toAuthCredential(credential: Credential, str: String?): zzajc {
            when (credential) {
                is GoogleCredential -> {
                    val idToken = (credential as GoogleCredential).idToken
                    val accessToken = (credential as GoogleCredential).accessToken
                    // str fills the same position for every provider type.
                    return zzajc(idToken, accessToken, "google.com", null, null, null, str, null, null)
                }
                is FacebookCredential -> {
                    val accessToken2 = (credential as FacebookCredential).accessToken
                    return zzajc(null, accessToken2, "facebook.com", null, null, null, str, null, null)
                }
                is TwitterCredential -> {
                    val tokenSecret2 = (credential as TwitterCredential).tokenSecret
                    val accountName = (credential as TwitterCredential).accountName
                    return zzajc(null, tokenSecret2, "twitter.com", null, accountName, null, str, null, null)
                }
                is GithubCredential -> {
                    val accessToken3 = (credential as GithubCredential).accessToken
                    return zzajc(null, accessToken3, "github.com", null, null, null, str, null, null)
                }
                is PlayGamesCredential -> {
                    val serverAuthCode = (credential as PlayGamesCredential).serverAuthCode
                    return zzajc(null, null, "playgames.google.com", null, null, serverAuthCode, str, null, null)
                }
                is GenericCredential -> {
                    val idToken = (credential as GenericCredential).idToken

                    val authCredential = (credential as GenericCredential).firebaseCredential
                    // A credential that is already built is returned as it is, so str is not
                    // applied to it.
                    if (authCredential != null) return authCredential

                    val accessToken4 = (credential as GenericCredential).accessToken
                    val providerId = (credential as GenericCredential).providerId
                    val secret = (credential as GenericCredential).tokenSecret
                    val sessionIndex = (credential as GenericCredential).sessionIndex
                    val pendingToken = (credential as GenericCredential).pendingToken
                    return zzajc(idToken, accessToken4, providerId, null, secret, null, str, sessionIndex, pendingToken)
                }
                else -> throw IllegalArgumentException("Unsupported credential type.")
            }
        }
    }

    abstract fun resolveValue(_this: ViewRef): Any

    abstract fun isVisible(src: ViewRef): Boolean

    abstract fun onTaskBound(_get: MutableNode, core: Thread)

    abstract fun onPairUpdated(_get: MutableNode, modsStr: MutableNode)

    abstract fun compareAndSetNode(
        _tasks: NodeState,
        node: MutableNode,
        index: MutableNode
    ): Boolean

    abstract fun compareAndSetObject(
        _actual: NodeState,
        expect: Any?,
        update: Any?
    ): Boolean

    abstract fun updateIfEqual(
        _state: NodeState,
        expect: NodeRef,
        update: NodeRef
    ): Boolean
}
