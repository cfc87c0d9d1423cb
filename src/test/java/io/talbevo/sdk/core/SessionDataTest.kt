/*
 * Checks that SessionData keeps every field through Parcel serialisation. roundTrip writes it to a
 * fresh parcel, rewinds, and rebuilds it through CREATOR, and the tests compare the copy field by
 * field. One case fills in the documents and both specification objects. The other leaves the
 * specifications null and uses a default Document.
 */
package io.talbevo.sdk.core

import android.os.Parcel
import io.talbevo.sdk.core.domain.model.BackgroundCheckType
import io.talbevo.sdk.core.domain.model.Document
import io.talbevo.sdk.core.domain.model.DocumentType
import io.talbevo.sdk.core.domain.model.ObfuscationType
import io.talbevo.sdk.core.specifications.BackgroundCheckSpecification
import io.talbevo.sdk.core.specifications.FacialRecognitionSpecification
import io.talbevo.sdk.core.specifications.ReadingSpecification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionDataTest {

    /**
     * setDataPosition(0) must come before reading; without the rewind, createFromParcel would
     * start at the end of the written data. The parcel is recycled only after the copy has been
     * built.
     */
    private fun roundTrip(data: SessionData): SessionData {
        val parcel = Parcel.obtain()
        data.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return SessionData.CREATOR.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun sessionDataSurvivesAParcelWithDocumentsAndBothSpecifications() {
        // The two documents differ on purpose: the first has a reading specification and upload,
        // the second has neither but sets other fields. A copy that mixed up per-document optional
        // fields would fail.
        val documents = arrayListOf(
            Document(DocumentType.UAE_ID, readingConfiguration = ReadingSpecification(readChip = true), isUploadEnabled = true),
            Document(DocumentType.PASSPORT, isHelpPageVisible = false, faceScanMinimumMatchLevel = 3)
        )
        // The positional arguments, in the order the assertions below confirm, are: documents,
        // token, nonce, rootedDeviceEnabled=true, secureWindowDisabled=false, facial recognition,
        // background check, sessionId, userIdentifier and returnIncompleteSession=true.
        val data = SessionData(
            documents, "Bearer t", "nonce", true, false,
            FacialRecognitionSpecification(true, 2, 0, 1, "a=b", ObfuscationType.BLURRED),
            BackgroundCheckSpecification(true, BackgroundCheckType.DOW_JONES, enableMonitoring = true, skipView = true),
            "session", "user", true
        )

        val copy = roundTrip(data)

        assertEquals(listOf(DocumentType.UAE_ID, DocumentType.PASSPORT), copy.documents.map { it.documentType })
        assertTrue(copy.documents[0].readingConfiguration!!.readChip)
        assertTrue(copy.documents[0].isUploadEnabled)
        assertEquals(false, copy.documents[1].isHelpPageVisible)
        // A null reading configuration must come back as null, not as a default object.
        assertNull(copy.documents[1].readingConfiguration)
        assertEquals(3, copy.documents[1].faceScanMinimumMatchLevel)
        assertEquals(listOf("Bearer t", "nonce", "session", "user"),
            listOf(copy.authorizationToken, copy.nonce, copy.sessionId, copy.userIdentifier))
        assertEquals(listOf(true, false, true), listOf(copy.rootedDeviceEnabled, copy.secureWindowDisabled, copy.returnIncompleteSession))
        with(copy.facialRecognition!!) {
            // FacialRecognitionSpecification's arguments 2, 0 and 1 map in order to the scan, read
            // and overall minimum match levels.
            assertEquals(listOf(2, 0, 1), listOf(scanMinimumMatchLevel, readMinimumMatchLevel, minimumMatchLevel))
            assertEquals("a=b", matchLevels)
            assertEquals(ObfuscationType.BLURRED, obfuscationType)
        }
        with(copy.backgroundCheck!!) {
            assertEquals(BackgroundCheckType.DOW_JONES, backgroundCheckType)
            // The first positional argument of BackgroundCheckSpecification lands in
            // disableConsent.
            assertTrue(disableConsent && enableMonitoring && skipView)
        }
    }

    @Test
    fun sessionDataWithoutSpecificationsKeepsThemNull() {
        // Empty strings for the nonce and the user identifier, and a Document with no type, must
        // also survive the round trip.
        val copy = roundTrip(SessionData(arrayListOf(Document()), "t", "", false, true, null, null, "s", "", false))
        assertNull(copy.facialRecognition)
        assertNull(copy.backgroundCheck)
        assertNull(copy.documents[0].documentType)
    }
}
