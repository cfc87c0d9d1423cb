package io.talbevo.sdk

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * What Android and the user do around the SDK in tests: answer started activities, install
 * activities for an action, and run the main looper (and its clock) until something happened.
 */
object TestHost {
    /**
     * Polls for up to 60 seconds of wall time. Each round first moves the main looper's clock 100
     * ms, so the condition is checked only after at least one idle. If time runs out, it fails
     * with "timed out".
     */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (true) {
            // Time moves on too, so delayed steps (a screen shown for a while) run.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            if (condition()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            // This short real sleep lets other threads, such as the single-thread WorkManager
            // executor, make progress between rounds.
            Thread.sleep(20)
        }
    }

    /**
     * The host app's part: a validated network (WorkManager's CONNECTED constraint asks for one) and
     * a fresh WorkManager, which Robolectric does not start from the manifest.
     */
    fun initWorkManager() {
        val application = RuntimeEnvironment.getApplication()
        val connectivity = application.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // The capabilities are attached to the active network. Without VALIDATED the CONNECTED
        // constraint never holds, and queued work never runs.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        val configuration = Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build()
        val workManager = WorkManagerImpl(application, configuration, WorkManagerTaskExecutor(configuration.taskExecutor))
        // This makes WorkManager.getInstance hand out this instance for the rest of the test.
        WorkManagerImpl.setDelegate(workManager)
        // Work that an earlier test left queued in the same database is dropped.
        workManager.cancelAllWork().result.get()
    }

    /** Answers the next activity that [activity] started for a result; returns its intent. */
    fun answer(activity: Activity, resultCode: Int, data: Intent? = null): Intent {
        // This fails if nothing was started for a result, so call it only after the activity has
        // launched its next step.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
        // Delivering the result only queues the activity's reaction. Idling runs it, so the next
        // step is already started when this returns.
        shadowOf(Looper.getMainLooper()).idle()
        return started.intent
    }

    /** Installs an activity of another module that answers [action]. */
    fun installActivityFor(action: String) {
        val application = RuntimeEnvironment.getApplication()
        // Only the last dot-separated part of the action is used. For example,
        // "...background.check" gives "io.talbevo.sdk.test.check", so two actions ending alike
        // share one component.
        val component = ComponentName(application, "io.talbevo.sdk.test.${action.substringAfterLast('.')}")
        shadowOf(application.packageManager).apply {
            addActivityIfNotPresent(component)
            // CATEGORY_DEFAULT is needed because implicit startActivity intents only match filters
            // that declare it.
            addIntentFilterForActivity(component, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
    }
}
