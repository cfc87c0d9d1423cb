/*
 * FaceSessionData holds a face-only session (nonce, session id, secure-window flag and facial
 * recognition specification) so it can be passed as a Parcelable or Serializable. writeToParcel
 * writes the fields in a fixed order and then hands off to the specification, and CREATOR reads
 * them back in that same order.
 */
package io.talbevo.sdk.core

import android.os.Parcel
import android.os.Parcelable
import io.talbevo.sdk.core.specifications.FacialRecognitionSpecification
import java.io.Serializable

class FaceSessionData(
    val nonce: String,
    val sessionId: String,
    val secureWindowDisabled:  Boolean,
    val facialRecognition: FacialRecognitionSpecification) : Parcelable, Serializable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {

        out.writeString(nonce)
        out.writeString(sessionId)
        // The boolean is stored as an int 1 or 0, and the reader treats any nonzero value as true.
        out.writeInt(if (secureWindowDisabled) 1 else 0)
        // There is no presence marker because the specification is non-nullable. Its own CREATOR
        // must consume exactly what this writes.
        facialRecognition.writeToParcel(out, flags)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<FaceSessionData> = object : Parcelable.Creator<FaceSessionData> {
            override fun createFromParcel(parcel: Parcel) = with(parcel) {

                // Read order must mirror writeToParcel: nonce, sessionId, secure-window flag, then the
                // specification.
                FaceSessionData(readString()!!, readString()!!, readInt() != 0, FacialRecognitionSpecification.CREATOR.createFromParcel(parcel))
            }

            override fun newArray(size: Int): Array<FaceSessionData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
