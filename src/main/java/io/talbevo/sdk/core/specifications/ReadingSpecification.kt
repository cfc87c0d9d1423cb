/*
 * Holds two reading switches, chip and document, and parcels them as two ints, 1 for true and 0
 * for false, which createFromParcel reads back in the same order.
 */
package io.talbevo.sdk.core.specifications

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

class ReadingSpecification(
    var readChip: Boolean = false,
    var readDocument: Boolean = false
) : Parcelable, Serializable {

    /**
     * Zero means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(if (readChip) 1 else 0)
        out.writeInt(if (readDocument) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<ReadingSpecification> {
        override fun createFromParcel(parcel: Parcel): ReadingSpecification {
            // The first int is readChip and the second is readDocument; swapping the order on
            // either side would silently exchange the two flags.
            return ReadingSpecification(
                parcel.readInt() != 0,
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<ReadingSpecification?> {
            return arrayOfNulls(size)
        }
    }
}
