/*
 * Robolectric tests of EmiratesIdNfcActivity from start to result. Each test turns NFC on, clears
 * UaeIdComponentHolder's component and ShadowUaeIdCard's card, and stores session id "s-6", under
 * which the local server records the session's calls. A test may first upload a scan through the
 * SDK's own MultipartHttpRequest. It then starts the activity with a Document, the scan map and
 * the token as extras, and hands it a mock ISO-DEP tag through onNewIntent. It then checks the
 * result code, any dialog on screen, and the read the server recorded for "s-6".
 */
package io.talbevo.sdk.reader

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import io.talbevo.sdk.R
import io.talbevo.sdk.TestHost
import io.talbevo.sdk.core.builder.ReadingConfigurationBuilder
import io.talbevo.sdk.core.data.PreferencesStore
import io.talbevo.sdk.core.domain.model.Document
import io.talbevo.sdk.core.domain.model.DocumentType
import io.talbevo.sdk.core.domain.model.MultipartFile
import io.talbevo.sdk.core.network.ErrorStatus
import io.talbevo.sdk.core.network.MultipartHttpRequest
import io.talbevo.sdk.core.network.NetworkClient
import io.talbevo.sdk.reader.uae.id.di.UaeIdComponentHolder
import io.talbevo.sdk.reader.uae.id.view.EmiratesIdNfcActivity
import io.talbevo.stubs.nfc.ShadowUaeIdCard
import io.talbevo.stubs.server.ServerStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class EmiratesIdNfcActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Same preference file that setUp writes the session id into; recordScan passes this store to
     * NetworkClient, so the scan upload belongs to session "s-6" as well.
     */
    private val preferences = PreferencesStore(context.getSharedPreferences("talbevo_preferences", Context.MODE_PRIVATE))
    private val server = ServerStandIn()
    /**
     * Default scan result passed as the "data" extra; its document number is the card number the
     * success test expects the server to record, and the V2 mismatch case changes only this
     * number.
     */
    private val scanData = hashMapOf("documentNumber" to "123456789", "dateOfBirth" to "900115", "dateOfExpiry" to "391231")

    @Before
    fun setUp() {
        server.start()
        // Both the NFC system feature and an enabled adapter are set here; the NFC-off test
        // disables the adapter again before it starts any activity.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true)
        TestHost.initWorkManager()
        // Tests below change ShadowUaeIdCard.card (its files and its v2 flag), so the card and the
        // held component are reset before every test rather than carried over.
        UaeIdComponentHolder.component = null
        ShadowUaeIdCard.reset()
        // Must match the id that read() passes to sessionRecord, or single() finds no read.
        preferences.saveString("key_session_id", "s-6")
    }

    @After
    fun tearDown() = server.stop()

    /** The scan step's upload, through the SDK's request, so the server knows the scanned document number. */
    private fun recordScan() = runBlocking {
        // runBlocking returns only after the upload has completed, so the server holds the scanned
        // number before any card is tapped; the response is parsed as a plain Map and not checked.
        MultipartHttpRequest(mapOf("Authorization" to TOKEN), NetworkClient(context, preferences), "api/v1/scan",
            mapOf("documentType" to "UAE_ID"), listOf(MultipartFile("frontImage", "front.jpg", byteArrayOf(1), "image/jpeg")),
            Map::class.java).execute()
    }

    /** Starts the reader as EnrollmentActivity does. */
    private fun start(readingRequired: Boolean = false, data: HashMap<String, String> = scanData): ActivityController<EmiratesIdNfcActivity> {
        // forceReading(readingRequired) decides the failure path: the tests below expect
        // RESULT_CANCELED when it is true and a skip dialog ending in result 1 when it is false.
        val document = Document(DocumentType.UAE_ID, readingConfiguration = ReadingConfigurationBuilder().forceReading(readingRequired).build())
        val intent = Intent("${context.packageName}.io.talbevo.sdk.reader.uae.id").putExtras(Bundle().apply {
            putParcelable("key_document", document)
            putSerializable("data", data)
            putString("key_token", TOKEN)
            putBoolean("key_secure_window_enabled", true)
        })
        // setup() runs create, start, resume and makes the activity visible, so a dialog shown at
        // start (the NFC-off one) is already the latest dialog when this returns.
        return Robolectric.buildActivity(EmiratesIdNfcActivity::class.java, intent).setup()
    }

    /** Holds the card to the phone: the tag reaches the activity as the system delivers it. */
    private fun tapCard(controller: ActivityController<EmiratesIdNfcActivity>) {
        // A four-byte id, ISO_DEP as the only technology and one empty extras bundle for it; the
        // values the tests assert come from ShadowUaeIdCard.card, not from the tag.
        val tag = Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0L)
        // newIntent delivers the tag to the already resumed activity through onNewIntent, the
        // route a foreground-dispatched NFC intent takes.
        controller.newIntent(Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag))
    }

    private fun finishedWith(activity: Activity): Int {
        // The read and upload run asynchronously, so the test polls for isFinishing before it
        // reads the code passed to setResult.
        TestHost.waitUntil { activity.isFinishing }
        return shadowOf(activity).resultCode
    }

    /** The button of the dialog on screen, after checking the dialog's title. */
    private fun dialogButton(title: Int, button: Int): Button {
        // The dialog shows only after the asynchronous read, hence the wait; checking its title
        // makes the click land on the expected dialog and not on another one.
        TestHost.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(context.getString(title), dialog.findViewById<TextView>(R.id.title).text.toString())
        return dialog.findViewById(button)
    }

    /** The session's one read as the server stand-in recorded it. */
    @Suppress("UNCHECKED_CAST")
    private fun read() = (server.sessionRecord("s-6")["reads"] as List<Map<String, Any>>).single()

    @Suppress("UNCHECKED_CAST")
    private fun readFileSizes() = read()["fileSizes"] as Map<String, Int>

    @Test
    fun readsTheCardUploadsItAndReturnsOkAfterTheSuccessScreen() {
        recordScan()
        val controller = start()
        tapCard(controller)
        val activity = controller.get()
        // Waiting for the success layout first shows that the success screen appears before the
        // activity finishes with RESULT_OK.
        TestHost.waitUntil { activity.findViewById<View>(R.id.layoutSuccess).visibility == View.VISIBLE }

        assertEquals(Activity.RESULT_OK, finishedWith(activity))
        assertEquals("123456789", read()["cardNumber"])
        // The sizes map is the failure message; every file the card holds must have been uploaded
        // with at least one byte.
        assertTrue(readFileSizes().toString(), readFileSizes().values.all { it > 0 })
    }

    @Test
    fun missingOptionalFilesAreUploadedEmpty() {
        recordScan()
        // Four files are removed from the card; the read must still succeed, and exactly four
        // named entries must come back with size zero.
        ShadowUaeIdCard.card.files.keys.removeAll(listOf(0x0206, 0x0207, 0x0302, 0x0303))
        val controller = start()
        tapCard(controller)

        assertEquals(Activity.RESULT_OK, finishedWith(controller.get()))
        // filterValues keeps only the zero-size entries, so the equality also proves that no other
        // file was uploaded empty.
        assertEquals(mapOf("rootCertificate" to 0, "signatureImage" to 0, "homeAddress" to 0, "workAddress" to 0),
            readFileSizes().filterValues { it == 0 })
    }

    @Test
    fun cardDataOtherThanTheScanShowsTheMismatchDialog() {
        // A V2 card whose number is not the scanned one; a V1 card refusing BAC with the scan's keys.
        for (v2 in listOf(true, false)) {
            // The same card object is used in both passes, so v2 is set explicitly each time
            // instead of relying on the reset in setUp.
            ShadowUaeIdCard.card.v2 = v2
            // The V2 pass wraps the changed map in a HashMap because start takes a HashMap for the
            // Serializable extra; the V1 pass keeps the scan data unchanged.
            val controller = start(data = if (v2) HashMap(scanData + ("documentNumber" to "987654321")) else scanData)
            tapCard(controller)
            dialogButton(R.string.uq_read_uae_id_error_data_mismatch_title, R.id.btnContinue).performClick()
            // 1 equals Activity.RESULT_FIRST_USER, the result the continue button gives after a
            // mismatch.
            assertEquals(1, finishedWith(controller.get()))
        }
    }

    @Test
    fun serverValidationFailureEndsARequiredReadAndOffersSkipOtherwise() {
        // No scan recorded: the server finds no scanned document number to match the card with.
        val required = start(readingRequired = true)
        tapCard(required)
        assertEquals(Activity.RESULT_CANCELED, finishedWith(required.get()))
        // A required read that fails validation ends cancelled, with the error status as the
        // "key_error" extra.
        assertEquals(ErrorStatus.READING_INVALID_DOCUMENT, shadowOf(required.get()).resultIntent.getSerializableExtra("key_error"))

        val optional = start()
        tapCard(optional)
        // When the read is optional, the same failure shows a dialog titled with the error status
        // text, and continuing gives result 1.
        dialogButton(R.string.uq_error_status_reading_invalid_document, R.id.btnContinue).performClick()
        assertEquals(1, finishedWith(optional.get()))
    }

    @Test
    fun nfcOffDialogSkipsAnOptionalReadAndQuitsARequiredOne() {
        // Disabled before start(), so the activity finds NFC off during setup and shows its dialog
        // at once.
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(false)
        // Pairs of (readingRequired, expected result): false gives RESULT_FIRST_USER (skip), true
        // gives RESULT_CANCELED (quit).
        for ((required, result) in listOf(false to Activity.RESULT_FIRST_USER, true to Activity.RESULT_CANCELED)) {
            val activity = start(readingRequired = required).get()
            // Cast to AlertDialog only to reach getButton for the negative button.
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            assertEquals(result, finishedWith(activity))
        }
    }

    companion object {
        /**
         * Used both as the Authorization header of the scan upload and as the activity's
         * "key_token" extra.
         */
        private const val TOKEN = "Bearer t-6"
    }
}
