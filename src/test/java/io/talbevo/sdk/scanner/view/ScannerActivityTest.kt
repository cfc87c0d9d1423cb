/*
 * Robolectric tests of ScannerActivity: scanning with the camera, glare, PDF upload, the help and
 * upload pages, the progress dialog, an expired document and a denied camera permission. setUp
 * starts the local server, clears ScannerComponentHolder's component, marks the models as loaded
 * and stores session id "s-scan". Camera tests write JPEG frames to a folder and name it in the
 * talbevo.camera.frames property, which the project's ProcessCameraProvider plays to the analyzer.
 * Other tests navigate straight to the output fragment with a prepared Scan. result() waits for
 * the activity to finish with RESULT_OK and returns its "data" map, which must never contain
 * "faceImage".
 */
package io.talbevo.sdk.scanner.view

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.os.Parcelable
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.Navigation
import androidx.work.impl.WorkManagerImpl
import io.talbevo.sdk.R
import io.talbevo.sdk.TestHost
import io.talbevo.sdk.core.TalbevoSDK
import io.talbevo.sdk.core.domain.model.Document
import io.talbevo.sdk.core.domain.model.DocumentType
import io.talbevo.sdk.core.utils.Resource
import io.talbevo.sdk.core.utils.Status
import io.talbevo.sdk.core.view.custom.CustomProgressDialog
import io.talbevo.sdk.scanner.di.ScannerComponentHolder
import io.talbevo.sdk.scanner.domain.model.Scan
import io.talbevo.sdk.scanner.utils.ScannerModelLoader
import io.talbevo.stubs.server.ServerStandIn
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Random
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ScannerActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = ServerStandIn()

    @Before
    fun setUp() {
        server.start()
        ScannerComponentHolder.component = null
        // DONE by default so tests that do not need the models launch without loading them;
        // startModels sets LOADING again.
        ScannerModelLoader.state = ScannerModelLoader.LoadState.DONE
        // commit() writes synchronously, so the session id is stored before any activity is built.
        context.getSharedPreferences("talbevo_preferences", Context.MODE_PRIVATE).edit()
            .putString("key_session_id", "s-scan").commit()
    }

    @After
    fun tearDown() {
        server.stop()
        WorkManagerImpl.setDelegate(null)
        // The loader's listener is static and would otherwise outlive the test.
        ScannerModelLoader.listener = null
    }

    /**
     * The cast to Parcelable picks the putExtra(String, Parcelable) overload for the Document.
     */
    private fun launch(document: Document): ScannerActivity = Robolectric.buildActivity(
        ScannerActivity::class.java,
        Intent(context, ScannerActivity::class.java)
            .putExtra("key_document", document as Parcelable)
            .putExtra("key_token", "Bearer t-1")
    ).setup().get()

    /** Lets the SDK load its models again (ScannerActivity starts TalbevoSDK.init) and grants the camera. */
    private fun startModels() {
        ScannerModelLoader.state = ScannerModelLoader.LoadState.LOADING
        // ScannerActivity starts TalbevoSDK.init, which does the full start-up again only when
        // this flag is cleared.
        TalbevoSDK.isSDKInitialized = false
        TestHost.initWorkManager()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    }

    /**
     * Starts a scan whose camera sees, in turn, a card of each grey level (with print-like noise) on a
     * dark table; a darker card (a front) carries a dark photo.
     */
    private fun scan(document: Document, vararg levels: Int): ScannerActivity {
        // The folder is named after the levels, e.g. 160 and 215 give "frames-160-215", so the two
        // scans of the glare test do not share frames.
        val dir = File(context.cacheDir, "frames-" + levels.joinToString("-")).apply { mkdirs() }
        // A fixed seed gives the same noise, and so the same frames, on every run.
        val random = Random(7)
        levels.forEachIndexed { i, level ->
            val image = BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB)
            for (y in 0 until 640) for (x in 0 until 480) {
                // The card is a 400x252 rectangle inside the 480x640 frame; the photo is a 120x120
                // square on it, drawn only when level < 200, so 160 gets a photo and 215 or 252 do
                // not.
                val card = x in 40 until 440 && y in 194 until 446
                val photo = level < 200 && x in 70 until 190 && y in 230 until 350
                // Noise is nextInt(51) - 25, from -25 to +25: a level of 215 gives card pixels of
                // 190 to 240 against a table of 25 and a photo of 50; for 252, values above 255
                // are clamped below.
                val grey = if (photo) 50 else if (card) level + random.nextInt(51) - 25 else 25
                // Multiplying by 0x010101 writes the same value into red, green and blue, e.g. 25
                // gives 0x191919.
                image.setRGB(x, y, grey.coerceIn(0, 255) * 0x010101)
            }
            // Frames are named 0.jpg, 1.jpg and so on; the camera plays them in name order, which
            // matches this order for up to ten levels.
            ImageIO.write(image, "jpg", File(dir, "$i.jpg"))
        }
        // A process-wide property: the folder of the last scan() call is the one played.
        System.setProperty("talbevo.camera.frames", dir.path)
        return launch(document).apply { findViewById<TextView>(R.id.btnScan).performClick() }
    }

    private fun result(activity: Activity): Map<*, *> {
        TestHost.waitUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        return (shadowOf(activity).resultIntent.getSerializableExtra("data") as Map<*, *>).also {
            assertFalse(it.containsKey("faceImage"))
        }
    }

    @Test
    fun twoSidedDocumentIsScannedWithTheCamera() {
        startModels()
        // 160 is a front with its photo and 215 a back, and the camera plays them in turn until
        // both sides are captured.
        val data = result(scan(Document(DocumentType.UAE_ID), 160, 215))
        assertEquals("123456789", data["documentNumber"])
        assertEquals("ENGINEER", data["occupation"])
    }

    @Test
    fun glareIsWarnedOfAndSingleSidedDocumentsSkipTheSideCheck() {
        startModels()
        val glare = scan(Document(DocumentType.UAE_ID, isQualityPhotoDetectionEnabled = false), 252)
        TestHost.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals(context.getString(R.string.uq_scan_glare_detected), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // Finished before the next scan; the next activity's camera bind stops the feeder of this
        // one and starts a new one from the new folder.
        glare.finish()

        // a lighter card, which the side classifier reads as a back, is captured as a passport's only side
        val data = result(scan(Document(DocumentType.PASSPORT, isQualityPhotoDetectionEnabled = false), 215))
        assertEquals("P01234567", data["documentNumber"])
        // A single-sided document returns no back image.
        assertFalse(data.containsKey("backImageByteCount"))
    }

    @Test
    fun uploadedPdfReturnsTheServerFields() {
        val activity = launch(Document(DocumentType.UAE_ID, isUploadEnabled = true))
        val pdf = "%PDF-1.4 stand-in".toByteArray()
        val uri = Uri.parse("content://io.talbevo.test/id.pdf")
        // The picked document is served from memory; the test later checks that the front byte
        // count equals these bytes' length.
        shadowOf(context.contentResolver).registerInputStream(uri, ByteArrayInputStream(pdf))

        activity.findViewById<TextView>(R.id.secondaryButton).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // Delivers the picker's answer as if the user had chosen the registered content URI.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        activity.findViewById<TextView>(R.id.primaryButton).performClick()

        val data = result(activity)
        assertEquals("123456789", data["documentNumber"])
        assertEquals(pdf.size, data["frontImageByteCount"])
    }

    @Test
    fun documentWithoutTypeOpensTheHelpAndUploadPages() {
        // Even a Document without a type shows the scan button and, when upload is enabled, the
        // secondary button.
        assertTrue(launch(Document()).findViewById<TextView>(R.id.btnScan).isShown)
        assertTrue(launch(Document(isUploadEnabled = true)).findViewById<TextView>(R.id.secondaryButton).isShown)
    }

    @Test
    fun uploadShowsOneProgressDialogHoweverOftenItIsLoading() {
        // a server that takes the connection and never answers keeps the upload running
        server.stop()
        // The stopped server's port is taken by a socket that never accepts; connections wait in
        // its backlog of 50, so the upload neither succeeds nor fails while the test runs, and use
        // closes the socket at the end.
        ServerSocket(ServerStandIn.PORT, 50, InetAddress.getLoopbackAddress()).use {
            val document = Document(DocumentType.UAE_ID)
            val activity = launch(document)
            val front = File(context.cacheDir, "front.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, -39)) }
            // Navigates past the camera straight to the output fragment with a Scan of that file,
            // which starts the upload.
            Navigation.findNavController(activity, R.id.container).navigate(R.id.output_fragment, bundleOf("scan" to Scan(document, front.path)))
            shadowOf(Looper.getMainLooper()).idle()
            // The output fragment is the only child of the fragment held in the container.
            val output = activity.supportFragmentManager.findFragmentById(R.id.container)!!.childFragmentManager.fragments.single() as OutputFragment

            // Sets LOADING again while the upload is already loading; exactly one
            // CustomProgressDialog must exist afterwards.
            output.viewModel.status.value = Resource(Status.LOADING, null)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(1, output.childFragmentManager.fragments.filterIsInstance<CustomProgressDialog>().size)
        }
    }

    @Test
    fun expiredDocumentBringsTheCameraBackWithItsDialog() {
        // Granted because the test expects the activity to return to the camera fragment.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val document = Document(DocumentType.UAE_DL)
        val activity = launch(document)
        val front = File(context.cacheDir, "front.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, -39)) }
        val navController = Navigation.findNavController(activity, R.id.container)
        navController.navigate(R.id.output_fragment, bundleOf("scan" to Scan(document, front.path)))

        // The output of this UAE_DL scan is expected to lead back to camera_fragment, with the
        // expired dialog showing and the activity still open.
        TestHost.waitUntil { navController.currentDestination?.id == R.id.camera_fragment }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(context.getString(R.string.uq_scan_error_expired), dialog.findViewById<TextView>(R.id.description).text)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun deniedCameraPermissionCancels() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        val activity = launch(Document(DocumentType.UAE_ID))
        activity.findViewById<TextView>(R.id.btnScan).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The shadow keeps the last request; its code and permissions are passed back with DENIED,
        // standing in for the user's answer.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        // Denial finishes the activity with RESULT_CANCELED.
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
