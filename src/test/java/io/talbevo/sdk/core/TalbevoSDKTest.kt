/*
 * Covers TalbevoSDK.init and setLocale. Init with no tracer installs TraceDispatcher's no-op
 * tracer. A repeat init only replaces the tracer. A locale stored by setLocale is applied when a
 * BaseActivity is created. setUp clears isSDKInitialized, so the first init in each test does the
 * full setup.
 */
package io.talbevo.sdk.core

import android.content.Context
import io.talbevo.sdk.core.analytics.Trace
import io.talbevo.sdk.core.analytics.TraceCategory
import io.talbevo.sdk.core.analytics.TraceDispatcher
import io.talbevo.sdk.core.analytics.TraceEvent
import io.talbevo.sdk.core.analytics.TraceStatus
import io.talbevo.sdk.core.analytics.Tracer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TalbevoSDKTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Collects traces in a blocking queue, so the test can wait for a trace that is delivered on
     * another thread.
     */
    private class QueueTracer : Tracer {
        val traces = LinkedBlockingQueue<Trace>()
        override fun trace(trace: Trace) {
            traces.add(trace)
        }
    }

    @Before
    fun setUp() {
        TalbevoSDK.isSDKInitialized = false
    }

    @Test
    fun initWithoutTracerDropsTraces() {
        TalbevoSDK.init(context)
        assertTrue(TalbevoSDK.isSDKInitialized)
        assertSame(TraceDispatcher.NoOpTracer, TraceDispatcher.sharedInstance.tracer)
    }

    @Test
    fun repeatInitOnlySwapsTheTracer() {
        val first = QueueTracer()
        val second = QueueTracer()
        TalbevoSDK.init(context, first)
        TalbevoSDK.setLocale(context, "ar")
        TalbevoSDK.init(context, second)
        // Passing null on a repeat init leaves the second tracer in place, as the poll below
        // shows.
        TalbevoSDK.init(context, null)

        // The repeat calls did not run the setup again, which would have cleared the locale.
        assertEquals("ar", context.getSharedPreferences("talbevo_preferences", Context.MODE_PRIVATE).getString(KEY_LOCALE, null))
        val trace = Trace("s-1", TraceCategory.SDK, TraceEvent.INIT, TraceStatus.SUCCESS)
        TraceDispatcher.sharedInstance.trace(trace)
        // poll waits up to five seconds in case delivery is asynchronous; the first tracer,
        // replaced before this trace was sent, must stay empty.
        assertSame(trace, second.traces.poll(5, TimeUnit.SECONDS))
        assertTrue(first.traces.isEmpty())
    }

    @Test
    fun setLocaleIsAppliedByBaseActivity() {
        TalbevoSDK.init(context)
        TalbevoSDK.setLocale(context, "ar")
        // Built after setLocale, so the activity's resources pick up the stored language "ar".
        val activity = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        assertEquals("ar", activity.resources.configuration.locales[0].language)
    }
}
