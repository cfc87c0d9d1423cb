/*
 * SessionData carries a full session between components as a Parcelable or Serializable. It holds
 * documents, the authorization token, nonce, device and window flags, optional facial recognition
 * and background check specifications, session id, user identifier and the incomplete-session
 * flag. The parcel layout is a document count and bodies, then strings, booleans as 1/0 ints, and
 * a presence marker before each optional specification. CREATOR depends on Kotlin evaluating
 * constructor arguments left to right, so its reads follow the write order.
 */
package io.talbevo.sdk.core

import android.os.Parcel
import android.os.Parcelable
import io.talbevo.sdk.core.domain.model.Document
import io.talbevo.sdk.core.specifications.BackgroundCheckSpecification
import io.talbevo.sdk.core.specifications.FacialRecognitionSpecification
import java.io.Serializable

class SessionData(
    var documents: ArrayList<Document>,
    var authorizationToken: String,
    var nonce:  String,
    var rootedDeviceEnabled:  Boolean,
    var secureWindowDisabled:  Boolean,
    var facialRecognition:  FacialRecognitionSpecification? = null,
    var backgroundCheck:  BackgroundCheckSpecification? = null,
    var sessionId: String,
    var userIdentifier: String,
    var returnIncompleteSession: Boolean
    ): Parcelable, Serializable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The count comes first so the reader knows how many Document bodies follow. For example,
        // two documents write 2 and then two bodies, while an empty list writes only 0.
        out.writeInt(documents.size)
        documents.forEach {
            it.writeToParcel(out, flags)
        }
        out.writeString(authorizationToken)
        out.writeString(nonce)
        out.writeInt(if (rootedDeviceEnabled) 1 else 0)
        out.writeInt(if (secureWindowDisabled) 1 else 0)
        // A present specification writes 1 and then its body, and an absent one writes only 0. The
        // let block yields Unit, so run executes only when the field is null.
        facialRecognition?.let {
            out.writeInt(1)
            it.writeToParcel(out, flags)
        } ?: run {
            out.writeInt(0)
        }
        backgroundCheck?.let {
            out.writeInt(1)
            it.writeToParcel(out, flags)
        } ?: run {
            out.writeInt(0)
        }
        out.writeString(sessionId)
        out.writeString(userIdentifier)
        out.writeInt(if (returnIncompleteSession) 1 else 0)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<SessionData> = object : Parcelable.Creator<SessionData> {
            override fun createFromParcel(parcel: Parcel) = with(parcel) {

                SessionData(ArrayList<Document>().apply {
                    // The list is built first because the document count and bodies lead the
                    // parcel, before the token string.
                    val size = readInt()
                    repeat (size) {

                        this.add(Document.CREATOR.createFromParcel(parcel))
                    }
                }, readString()!!, readString()!!, readInt() != 0, readInt() != 0, if (readInt() == 0) null else FacialRecognitionSpecification.CREATOR.createFromParcel(parcel),
                    if (readInt() == 0) null else BackgroundCheckSpecification.CREATOR.createFromParcel(parcel), readString()!!, readString()!!, readInt() != 0)
            }

            override fun newArray(size: Int): Array<SessionData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
