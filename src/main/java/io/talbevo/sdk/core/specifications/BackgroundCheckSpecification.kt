/*
 * Holds the background check options. It writes them to a Parcel as three booleans encoded as ints
 * plus the check type's enum name, in a fixed order that createFromParcel reads back field by
 * field. A change to the fields must change both methods in the same order.
 */
package io.talbevo.sdk.core.specifications

import android.os.Parcel
import android.os.Parcelable
import io.talbevo.sdk.core.domain.model.BackgroundCheckType
import java.io.Serializable

class BackgroundCheckSpecification(
    var disableConsent: Boolean = false,
    var backgroundCheckType: BackgroundCheckType = BackgroundCheckType.RDC,
    var enableMonitoring: Boolean = false,
    var skipView: Boolean = false
) : Parcelable, Serializable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Booleans are written as 1 or 0, and the reader treats any non-zero value as true.
        out.writeInt(if (disableConsent) 1 else 0)
        out.writeString(backgroundCheckType.name)
        out.writeInt(if (enableMonitoring) 1 else 0)
        out.writeInt(if (skipView) 1 else 0)
    }

    /**
     * Naming the companion CREATOR exposes the static CREATOR field that Parcelable lookup
     * requires.
     */
    companion object CREATOR : Parcelable.Creator<BackgroundCheckSpecification> {
        override fun createFromParcel(parcel: Parcel): BackgroundCheckSpecification {
            // Values are read in write order: disableConsent, type, enableMonitoring, skipView. A
            // null type string fails at !!, and an unknown name makes valueOf throw
            // IllegalArgumentException.
            return BackgroundCheckSpecification(
                parcel.readInt() != 0,
                BackgroundCheckType.valueOf(parcel.readString()!!),
                parcel.readInt() != 0,
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<BackgroundCheckSpecification?> {
            return arrayOfNulls(size)
        }
    }
}
