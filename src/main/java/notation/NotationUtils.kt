package notation

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.widget.Button
import android.widget.EditText
import app.scan.BlurTask
import app.scan.ImageFilterTask
import java.util.stream.IntStream
import com.sc.scorecreator.R
import androidx.appcompat.widget.ResourceManagerInternal
import androidx.savedstate.SavedStateRegistryOwner
import app.score.NoopClickListener
import app.score.TapTempoTouchListener
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Static helpers for score glyph layout, parcel writing, pointer gestures and small platform utilities.
 */
object NotationUtils {

    @JvmStatic
    fun roundFloatToInt(f: Float): Int {
        // NaN throws; roundToInt clamps out-of-range floats to the Int bounds.
        if (f.isNaN()) {
            throw IllegalArgumentException("Cannot round NaN value.")
        }
        return f.roundToInt()
    }

    /**
     * Passing null clears the tag that findSavedStateOwner reads.
     */
    @JvmStatic
    fun setSavedStateOwner(view: View, f_: SavedStateRegistryOwner?) {
        view.setTag(R.id.view_tree_saved_state_registry_owner, f_)
    }

    @JvmStatic
    fun writeBundle(parcel: Parcel, i: Int, bundle: Bundle?, z: Boolean) {
        // A null value writes nothing unless z is set. With z, a header of size 0 records the
        // field as present but empty. The other nullable writers that take z follow the same rule.
        if (bundle == null) {
            if (z) writeHeader(parcel, i, 0)
            return
        }
        val beginObjectHeader = beginObjectHeader(i, parcel)
        parcel.writeBundle(bundle)
        finishObjectHeader(beginObjectHeader, parcel)
    }

    @JvmStatic
    fun writeByteArray(parcel: Parcel, i: Int, bArr: ByteArray?, z: Boolean) {
        if (bArr == null) {
            if (z) writeHeader(parcel, i, 0)
            return
        }
        val beginObjectHeader = beginObjectHeader(i, parcel)
        parcel.writeByteArray(bArr)
        finishObjectHeader(beginObjectHeader, parcel)
    }

    @JvmStatic
    fun writeDouble(parcel: Parcel, i: Int, d: Double?) {
        // Fixed-width values write an inline header with their byte size (8 for double and long, 4
        // for int). They are skipped entirely when null and have no z flag.
        if (d == null) return
        writeHeader(parcel, i, 8)
        parcel.writeDouble(d)
    }

    @JvmStatic
    fun writeBinder(parcel: Parcel, i: Int, iBinder: IBinder?) {
        if (iBinder == null) return
        val beginObjectHeader = beginObjectHeader(i, parcel)
        parcel.writeStrongBinder(iBinder)
        finishObjectHeader(beginObjectHeader, parcel)
    }

    @JvmStatic
    fun writeInteger(parcel: Parcel, i: Int, num: Int?) {
        if (num == null) return
        writeHeader(parcel, i, 4)
        parcel.writeInt(num)
    }

    @JvmStatic
    fun writeParcelable(parcel: Parcel, i: Int, parcelable: Parcelable?, i2: Int, z: Boolean) {
        if (parcelable == null) {
            if (z) writeHeader(parcel, i, 0)
            return
        }
        val beginObjectHeader = beginObjectHeader(i, parcel)
        parcelable.writeToParcel(parcel, i2)
        finishObjectHeader(beginObjectHeader, parcel)
    }

    @JvmStatic
    fun writeString(parcel: Parcel, i: Int, str: String?, z: Boolean) {
        if (str == null) {
            if (z) writeHeader(parcel, i, 0)
            return
        }
        val beginObjectHeader = beginObjectHeader(i, parcel)
        parcel.writeString(str)
        finishObjectHeader(beginObjectHeader, parcel)
    }

    @JvmStatic
    fun writeStringArray(parcel: Parcel, i: Int, strArr: Array<String>?, z: Boolean) {
        if (strArr == null) {
            if (z) writeHeader(parcel, i, 0)
            return
        }
        val beginObjectHeader = beginObjectHeader(i, parcel)
        parcel.writeStringArray(strArr)
        finishObjectHeader(beginObjectHeader, parcel)
    }

    @JvmStatic
    fun writeStringList(parcel: Parcel, i: Int, list: List<String>?) {
        if (list == null) return
        val beginObjectHeader = beginObjectHeader(i, parcel)
        parcel.writeStringList(list)
        finishObjectHeader(beginObjectHeader, parcel)
    }

    @JvmStatic
    fun writeParcelableList(parcel: Parcel, i: Int, list: List<Parcelable?>?, z: Boolean) {
        if (list == null) {
            if (z) writeHeader(parcel, i, 0)
            return
        }
        val beginObjectHeader = beginObjectHeader(i, parcel)
        val size = list.size
        parcel.writeInt(size)
        for (i2 in 0 until size) {
            val parcelable = list[i2]
            if (parcelable == null) {
                parcel.writeInt(0)
            } else {
                val dataPosition = parcel.dataPosition()
                parcel.writeInt(1)
                val dataPosition2 = parcel.dataPosition()
                // Unlike writeParcelableArray, elements here are always written with flags 0.
                parcelable.writeToParcel(parcel, 0)
                val dataPosition3 = parcel.dataPosition()
                parcel.setDataPosition(dataPosition)
                parcel.writeInt(dataPosition3 - dataPosition2)
                parcel.setDataPosition(dataPosition3)
            }
        }
        finishObjectHeader(beginObjectHeader, parcel)
    }

    /**
     * Packs the field id into the low 16 bits and a fixed payload size into the high 16 bits, e.g.
     * id 3 with size 8 gives 0x00080003. The size goes here because no length slot follows.
     */
    @JvmStatic
    fun writeHeader(parcel: Parcel, i: Int, i2: Int) {
        parcel.writeInt(i or (i2 shl 16))
    }

    /**
     * Opens a variable-length field. The header int holds the field id in the low 16 bits with all
     * 16 high bits set, and a zero length slot follows. The id must stay below 65536 or it merges
     * into those bits. Returns the position just past the slot, which finishObjectHeader needs.
     */
    @JvmStatic
    fun beginObjectHeader(i: Int, parcel: Parcel): Int {
        parcel.writeInt(i or -65536)
        parcel.writeInt(0)
        return parcel.dataPosition()
    }

    /**
     * Back-patches the length slot four bytes before i with the payload size, then moves the write
     * position back to the end. Example: begin at 100 returns 108; a payload ending at 120 writes
     * 12 at 104, and writing resumes at 120.
     */
    @JvmStatic
    fun finishObjectHeader(i: Int, parcel: Parcel) {
        val dataPosition = parcel.dataPosition()
        parcel.setDataPosition(i - 4)
        parcel.writeInt(dataPosition - i)
        parcel.setDataPosition(dataPosition)
    }

    @JvmStatic
    fun setupButtons(p0: Activity, button: Button, editText: EditText, view: View?) {
        // Each call gives the touch listener its own new list.
        val arrayList = ArrayList<Long>()
        button.setOnTouchListener(TapTempoTouchListener(arrayList, editText))
        button.setOnClickListener(NoopClickListener())
        view?.setOnClickListener(TapTempoHelpListener(p0))
    }

    @JvmStatic
    fun clampIndex(index: Int, max: Int): Int {
        // The lower bound is checked first, so with a negative max a negative index still gives 0:
        // clampIndex(-5, -1) is 0.
        return when {
            index < 0 -> 0
            index > max -> max
            else -> index
        }
    }

    @JvmStatic
    fun findSavedStateOwner(view: View): SavedStateRegistryOwner? {
        // The nearest view with the tag wins, starting with the view itself. The walk stops at the
        // first parent that is not a View, and null means no owner was set on the chain.
        return generateSequence(view) { it.parent as? View }
            .mapNotNull { it.getTag(R.id.view_tree_saved_state_registry_owner) as? SavedStateRegistryOwner }
            .firstOrNull()
    }

    @JvmStatic
    fun getDrawable(context: Context, i: Int): Drawable? {
        return ResourceManagerInternal.get().getDrawable(context, i)
    }

    /**
     * Runs a row pass and then a column pass over a width x height mask, each rows in parallel.
     */
    @JvmStatic
    fun filterMask(mask: BooleanArray, width: Int, height: Int, radius: Int): BooleanArray {
        // width * height is the element count of both outputs, and mask must hold at least that
        // many values.
        val size = width * height
        val rowPass = BooleanArray(size)
        val result = BooleanArray(size)
        IntStream.range(0, height).parallel().forEach(ImageFilterTask(width, mask, radius, rowPass, 3))
        // forEach is a terminal operation and returns only after every row has run, so the column
        // pass always reads a complete row pass.
        IntStream.range(0, height).parallel().forEach(BlurTask(radius, height, width, rowPass, result, 2))
        return result
    }
}
