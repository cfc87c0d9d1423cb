package io.talbevo.sdk.core.analytics

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class TraceDispatcher {

    var tracer: Tracer? = null

    /**
     * Two threads, so traces may reach the tracer out of order.
     */
    val executor: ExecutorService = Executors.newFixedThreadPool(2)

    object NoOpTracer : Tracer {
        override fun trace(trace: Trace) {}
    }

    companion object {
        /**
         * TalbevoSDK.init gives it its tracer; until then it has no tracer, so traces are dropped.
         */
        @JvmField var sharedInstance: TraceDispatcher = TraceDispatcher()
    }

    fun using(tracer: Tracer): TraceDispatcher {
        this.tracer = tracer
        return this
    }

    fun trace(trace: Trace) {
        // Tracer is read when the task runs; traces are dropped silently while it is null.
        executor.execute { tracer?.trace(trace) }
    }
}
