/*
 * Holds an OCR result, made of a manual-review flag plus front and back field maps, and implements
 * Parcelable by hand. writeToParcel writes the flag as an int, then each map as its size followed
 * by its key-value pairs. createFromParcel reads the same fields in the same order, so the two
 * methods must change together.
 */
package io.talbevo.sdk.scanner.domain.model

import android.os.Parcel
import android.os.Parcelable

data class OcrOutput(
    var requireManualReview: Boolean = false,
    var front: Map<String, Any?> = HashMap(),
    var back: Map<String, Any?> = HashMap()
) : Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(if (requireManualReview) 1 else 0)
        out.writeInt(front.size)
        front.forEach { (key, value) ->
            out.writeString(key)
            // Parcel.writeValue handles only types that Parcel can marshal, and any other value
            // throws at write time.
            out.writeValue(value)
        }
        out.writeInt(back.size)
        back.forEach { (key, value) ->
            out.writeString(key)
            out.writeValue(value)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR: Parcelable.Creator<OcrOutput> {
        override fun createFromParcel(parcel: Parcel): OcrOutput {
            val requireManualReview = parcel.readInt() != 0
            val frontSize = parcel.readInt()
            // LinkedHashMap keeps the entries in the order in which they were written.
            val front = LinkedHashMap<String, Any?>(frontSize)
            repeat(frontSize) {
                val key = parcel.readString()!!
                val value = parcel.readValue(OcrOutput::class.java.classLoader)
                front[key] = value
            }
            val backSize = parcel.readInt()
            val back = LinkedHashMap<String, Any?>(backSize)
            repeat(backSize) {
                val key = parcel.readString()!!
                val value = parcel.readValue(OcrOutput::class.java.classLoader)
                back[key] = value
            }
            return OcrOutput(requireManualReview, front, back)
        }

        override fun newArray(size: Int): Array<OcrOutput?> {
            return arrayOfNulls(size)
        }
    }
}
