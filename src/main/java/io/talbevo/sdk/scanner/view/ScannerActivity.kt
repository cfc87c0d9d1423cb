/*
 * Runs the scanning flow in a navigation graph seeded with a Document read from the launching
 * intent, and drives that graph from model-loading status reported by the static
 * ScannerModelLoader. onCreate builds or reuses the shared scanner component and takes preferences
 * and the error listener from it. It then opens the upload screen, leaves the help page showing,
 * or registers this activity as the loader's listener at once. Status callbacks move the graph to
 * the progress dialog or the permission screen, or cancel and finish on error. Back presses
 * outside the camera-with-help case ask for confirmation before quitting.
 */
package io.talbevo.sdk.scanner.view

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavController
import androidx.navigation.Navigation
import io.talbevo.sdk.R
import io.talbevo.sdk.core.BaseActivity
import io.talbevo.sdk.core.KEY_DOCUMENT
import io.talbevo.sdk.core.KEY_SESSION_ID
import io.talbevo.sdk.core.KEY_SKIP_HELP
import io.talbevo.sdk.core.TalbevoSDK
import io.talbevo.sdk.core.analytics.Trace
import io.talbevo.sdk.core.analytics.TraceCategory
import io.talbevo.sdk.core.analytics.TraceDispatcher
import io.talbevo.sdk.core.analytics.TraceEvent
import io.talbevo.sdk.core.analytics.TracePage
import io.talbevo.sdk.core.analytics.TraceStatus
import io.talbevo.sdk.core.data.PreferencesStore
import io.talbevo.sdk.core.di.PreferencesModule
import io.talbevo.sdk.core.domain.ResultListener
import io.talbevo.sdk.core.domain.model.Document
import io.talbevo.sdk.core.utils.Logger
import io.talbevo.sdk.core.utils.ToastUtils
import io.talbevo.sdk.core.view.custom.DialogToHelpDirections
import io.talbevo.sdk.scanner.di.ScanComponentImpl
import io.talbevo.sdk.scanner.di.ScannerComponentHolder
import io.talbevo.sdk.scanner.utils.ScannerModelLoader
import javax.inject.Inject

class ScannerActivity : BaseActivity(), ErrorListener {

    private lateinit var navController: NavController

    @Inject
    internal lateinit var sharedPreferences: PreferencesStore

    @Inject
    lateinit var errorLogger: ResultListener

    private var alertDialog: Dialog? = null

    // region Document
    private lateinit var document: Document
    // endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        // The component is held statically, so it is built once and reused by later instances; it
        // has to exist here because the fields below are read from it.
        if(ScannerComponentHolder.component == null){
            ScannerComponentHolder.component = ScanComponentImpl(PreferencesModule(), applicationContext)
        }
        // Both lateinit fields are set by hand from the component rather than by an injector call,
        // and before super.onCreate, so they are ready during BaseActivity's own onCreate.
        ScannerComponentHolder.component?.let {
            errorLogger = it.errorLogger()
            sharedPreferences = it.sharedPreferences()
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.uq_scan_activity_scanner)
        navController = Navigation.findNavController(this, R.id.container)

        // The activity cannot run without a document, so a missing KEY_DOCUMENT extra throws
        // here.
        document = intent?.extras?.getParcelable(KEY_DOCUMENT)!!

        // Arguments for the graph's start destination; "error" is put explicitly as null so
        // destinations get no error on first entry.
        val startArgs = Bundle().apply {
            putParcelable("document", document)
            putParcelable("error", null)
        }
        navController.setGraph(R.navigation.nav_graph, startArgs)

        // Upload mode returns early, so the activity never becomes the loader listener on this
        // path.
        if (document.isUploadEnabled) {
            navController.navigate(R.id.upload_fragment, startArgs)
            return
        }

        // if the progress dialog is the current destination, go back to the help page
        if(navController.currentDestination?.id == R.id.progress_dialog_fragment) {
            if (document.isHelpPageVisible) {
                navController.navigate(DialogToHelpDirections(document))
            }
        }

        // notify the scanner right away unless the help page has to be shown first
        if(document.isHelpPageVisible && intent?.extras?.getBoolean(KEY_SKIP_HELP) != true){
            // show help page
        }else{
            // skip help page and notify scanner library
            notifyScannerListener()
        }
    }

    /**
     * Keeps the view trace to one per activity instance instead of one per resume.
     */
    private var traceOnResume = true
    override fun onResume() {
        super.onResume()
        // Initialization is run again on every resume while the loader is not DONE, which includes
        // LOADING and ERROR.
        if(ScannerModelLoader.state != ScannerModelLoader.LoadState.DONE)
            TalbevoSDK.init(applicationContext)
        if(traceOnResume){
            TraceDispatcher.sharedInstance.trace(
                Trace(
                    sessionId = getSessionId(),
                    category = TraceCategory.ENROLLMENT,
                    event = TraceEvent.VIEW,
                    status = TraceStatus.SUCCESS,
                    page = TracePage.SCAN,
                    documentType = document.documentType
                )
            )
            traceOnResume = false
        }
    }

    override fun onDestroy() {
        // The static loader must not keep this activity, nor its quit dialog stay open.
        if (ScannerModelLoader.listener == this) ScannerModelLoader.listener = null
        alertDialog?.dismiss()
        super.onDestroy()
    }

    /**
     * The loader keeps a single listener, so registering replaces any previous one; the current
     * state is replayed synchronously so a load that finished before registration is still
     * handled, with the stored initError passed on ERROR.
     */
    fun notifyScannerListener(){
        Logger.debug(message = "scanner ml listener set and status is ${ScannerModelLoader.state}")
        ScannerModelLoader.listener = this
        if(ScannerModelLoader.state == ScannerModelLoader.LoadState.ERROR)
            ScannerModelLoader.listener?.onStatusChanged(ScannerModelLoader.LoadState.ERROR, ScannerModelLoader.initError)
        else
            ScannerModelLoader.listener?.onStatusChanged(ScannerModelLoader.state, null)
    }

    /**
     * to read sessionId value from shared preferences
     *
     * @return session identifier, empty if cannot be derived from preferences
     */
    internal fun getSessionId(): String {
        return sharedPreferences.getString(KEY_SESSION_ID)?:""
    }

    /**
     * On API 30+ content draws behind the hidden bars and they come back briefly on swipe; older
     * versions get the same result from the sticky immersive flags.
     */
    fun hideSystemUi(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.let {
                it.hide(WindowInsets.Type.statusBars()
                        or WindowInsets.Type.navigationBars())
                it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }else{
            // on older android versions [WindowInsetsController.setSystemBarsBehavior] does not exists,
            // we must choose to hide bars by swipe or to keep them hidden all by itself
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }

    /**
     * Undoes hideSystemUi; on older versions all flags are cleared at once by setting only
     * VISIBLE.
     */
    fun showSystemUi(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(true)
            window.insetsController?.let {
                it.show(WindowInsets.Type.statusBars()
                        or WindowInsets.Type.navigationBars())
            }
        }else{
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_VISIBLE)
        }
    }

    /**
     * Callbacks can arrive after destruction, when navigating or finishing would act on a dead
     * activity.
     */
    override fun onStatusChanged(status: ScannerModelLoader.LoadState, throwable: Throwable?) {
        if(isDestroyed) return
        Logger.debug(message = "listener invoked with status $status")
        when(status){
            // Only the camera screen is checked; any other current destination takes the help-page
            // action.
            ScannerModelLoader.LoadState.LOADING->{
                if(navController.currentDestination?.id == R.id.camera_fragment)
                    navController.navigate(ActionOnlyNavDirections(R.id.action_camera_to_progress_dialog))
                else
                    navController.navigate(ActionOnlyNavDirections(R.id.action_help_to_progress_dialog))
            }
            // A null current destination falls through to the help-page action, as does any
            // destination other than the progress dialog or camera.
            ScannerModelLoader.LoadState.DONE->{
                val destinationId = navController.currentDestination?.id
                if(destinationId != null && destinationId == R.id.progress_dialog_fragment)
                    navController.navigate(ActionOnlyNavDirections(R.id.action_dialog_to_permission))
                else if(destinationId != null && destinationId == R.id.camera_fragment)
                    navController.navigate(ActionOnlyNavDirections(R.id.action_camera_to_permissions))
                else
                    navController.navigate(ActionOnlyNavDirections(R.id.action_help_to_permission))
            }
            // Callers must pass a non-null throwable with ERROR, as notifyScannerListener does
            // with initError; the stack trace goes to errorLogger along with the token.
            ScannerModelLoader.LoadState.ERROR->{
                ToastUtils.showToast(applicationContext, R.string.uq_error_something_wrong)
                Logger.error(javaClass.name, throwable!!)
                errorLogger.onResult(getToken(), Log.getStackTraceString(throwable), "Model loading failed")
                setResult(Activity.RESULT_CANCELED)
                finish()
                Logger.debug(message = "scanner ml listener set and status is ${ScannerModelLoader.state}")
                // Clearing the listener stops the loader from calling back into this finishing
                // activity.
                ScannerModelLoader.listener = null
                if(ScannerModelLoader.state == ScannerModelLoader.LoadState.ERROR)
                    ScannerModelLoader.listener?.onStatusChanged(ScannerModelLoader.LoadState.ERROR, ScannerModelLoader.initError)
                else
                    ScannerModelLoader.listener?.onStatusChanged(ScannerModelLoader.state, null)
            }
        }
    }

    /**
     * Camera with help enabled uses normal back navigation; every other case asks before quitting,
     * and the isShowing check keeps a second dialog from stacking on the first.
     */
    override fun onBackPressed() {
        if(navController.currentDestination?.id == R.id.camera_fragment && document.isHelpPageVisible)
            super.onBackPressed()
        else if(alertDialog == null || !alertDialog!!.isShowing)
            // Non-cancelable, so only the buttons close it; both reset alertDialog to null so the
            // next back press builds a fresh dialog.
            alertDialog = AlertDialog.Builder(this)
                .setMessage(R.string.uq_error_quit_message)
                .setCancelable(false)
                .setPositiveButton(
                    R.string.uq_yes
                ) { _, _ ->
                    alertDialog = null
                    setResult(Activity.RESULT_CANCELED)
                    finish()
                }
                .setNegativeButton(R.string.uq_no) { dialogInterface, _ ->
                    alertDialog = null
                    dialogInterface.dismiss()
                }
                .show()
    }
}
