/*
 * Holds the capture settings for one document scan and moves them across Android components as a
 * Parcel. writeToParcel writes every field in a fixed order, and CREATOR reads them back in
 * exactly that order into a default-built Document, so the two lists must always change together.
 * Each nullable field is preceded by a presence int (0 absent, 1 present), and each boolean
 * travels as an int.
 */
package io.talbevo.sdk.core.domain.model

import android.os.Parcel
import android.os.Parcelable
import io.talbevo.sdk.core.specifications.ReadingSpecification
import java.io.Serializable

class Document(
    var documentType: DocumentType? = null,
    var isHelpPageVisible: Boolean = true,
    var readingConfiguration: ReadingSpecification? = null,
    var faceScanMinimumMatchLevel: Int = 0,
    var faceReadMinimumMatchLevel: Int = 0,
    var isExpiredDocumentAllowed: Boolean = false,
    var isFrontSideReviewEnabled: Boolean = false,
    var isBackSideReviewEnabled: Boolean = false,
    var isUploadEnabled: Boolean = false,
    var isQualityPhotoDetectionEnabled: Boolean = true
) : Parcelable, Serializable {

    /**
     * Zero means the parcel carries no file descriptors or other special objects.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The type is written by its enum constant name, so the reader's valueOf throws
        // IllegalArgumentException if the name is not a current DocumentType constant.
        if (documentType == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeString(documentType!!.name)
        }
        parcel.writeInt(if (isHelpPageVisible) 1 else 0)
        if (readingConfiguration == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The specification writes its fields inline with no length prefix, so the ints that
            // follow line up only if ReadingSpecification's CREATOR consumes exactly what it wrote
            // here.
            readingConfiguration!!.writeToParcel(parcel, flags)
        }
        parcel.writeInt(faceScanMinimumMatchLevel)
        parcel.writeInt(faceReadMinimumMatchLevel)
        parcel.writeInt(if (isExpiredDocumentAllowed) 1 else 0)
        parcel.writeInt(if (isFrontSideReviewEnabled) 1 else 0)
        parcel.writeInt(if (isBackSideReviewEnabled) 1 else 0)
        parcel.writeInt(if (isUploadEnabled) 1 else 0)
        parcel.writeInt(if (isQualityPhotoDetectionEnabled) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Document> = object : Parcelable.Creator<Document> {
            override fun createFromParcel(parcel: Parcel): Document {
                // Starts from constructor defaults, but every field is overwritten below, so those
                // defaults never survive a round trip.
                val document = Document()
                // The presence flag is read first; when it is 0, no string follows and the next
                // int belongs to isHelpPageVisible.
                document.documentType = if (parcel.readInt() == 0) null else
                    DocumentType.valueOf(parcel.readString()!!)
                document.isHelpPageVisible = parcel.readInt() != 0
                document.readingConfiguration = if (parcel.readInt() == 0) null else
                    ReadingSpecification.CREATOR.createFromParcel(parcel)
                document.faceScanMinimumMatchLevel = parcel.readInt()
                document.faceReadMinimumMatchLevel = parcel.readInt()
                document.isExpiredDocumentAllowed = parcel.readInt() != 0
                document.isFrontSideReviewEnabled = parcel.readInt() != 0
                document.isBackSideReviewEnabled = parcel.readInt() != 0
                document.isUploadEnabled = parcel.readInt() != 0
                document.isQualityPhotoDetectionEnabled = parcel.readInt() != 0
                return document
            }

            override fun newArray(size: Int): Array<Document?> {
                return arrayOfNulls(size)
            }
        }
    }

}
