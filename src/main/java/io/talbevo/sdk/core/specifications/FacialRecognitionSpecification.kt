package io.talbevo.sdk.core.specifications

import android.os.Parcel
import android.os.Parcelable
import io.talbevo.sdk.core.domain.model.ObfuscationType
import java.io.Serializable

class FacialRecognitionSpecification(
    var enrollFace: Boolean = false,
    var scanMinimumMatchLevel: Int = 0,
    var readMinimumMatchLevel: Int = 0,
    var minimumMatchLevel: Int = 0,
    var matchLevels: String = "",
    var obfuscationType: ObfuscationType? = null
) : Parcelable, Serializable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(if (enrollFace) 1 else 0)
        out.writeInt(scanMinimumMatchLevel)
        out.writeInt(readMinimumMatchLevel)
        out.writeInt(minimumMatchLevel)
        // matchLevels is non-nullable, so the reader can assert its string with !!.
        out.writeString(matchLevels)
        obfuscationType?.let {
            out.writeInt(1)
            out.writeString(obfuscationType?.name)
        } ?: out.writeInt(0)
    }

    companion object CREATOR : Parcelable.Creator<FacialRecognitionSpecification> {
        override fun createFromParcel(parcel: Parcel): FacialRecognitionSpecification {
            return FacialRecognitionSpecification(
                parcel.readInt() != 0,
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString()!!,
                if(parcel.readInt() != 0) ObfuscationType.valueOf(parcel.readString()!!) else null
            )
        }

        override fun newArray(size: Int): Array<FacialRecognitionSpecification?> {
            return arrayOfNulls(size)
        }
    }
}
