/*
 * Carries the inputs of an account recovery session between Android components, either parcelled
 * or serialized. writeToParcel and CREATOR must use the same field order: nonce, session id, the
 * two flags, the facial recognition specification, then the enrollment identifier.
 */
package io.talbevo.sdk.core

import android.os.Parcel
import android.os.Parcelable
import io.talbevo.sdk.core.specifications.FacialRecognitionSpecification
import java.io.Serializable

class AccountRecoveryData(
    var nonce: String,
    var sessionId: String,
    var rootedDeviceEnabled: Boolean,
    var secureWindowDisabled: Boolean,
    var facialRecognitionSpecification: FacialRecognitionSpecification,
    var enrollmentIdentifier: String
): Parcelable, Serializable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(nonce)
        out.writeString(sessionId)
        // Booleans are written as ints, 1 for true and 0 for false, and the reader treats any
        // nonzero value as true.
        out.writeInt(if (rootedDeviceEnabled) 1 else 0)
        out.writeInt(if (secureWindowDisabled) 1 else 0)
        facialRecognitionSpecification.writeToParcel(out, flags)
        out.writeString(enrollmentIdentifier)
    }

    companion object CREATOR : Parcelable.Creator<AccountRecoveryData> {
        override fun createFromParcel(parcel: Parcel): AccountRecoveryData {
            // Each read must follow the write order exactly, because the nested specification is
            // read from the middle of the parcel. A null string makes the !! throw.
            return AccountRecoveryData(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                FacialRecognitionSpecification.CREATOR.createFromParcel(parcel),
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<AccountRecoveryData?> {
            return arrayOfNulls(size)
        }
    }
}
