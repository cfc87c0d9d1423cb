/*
 * Trace is one analytics event tied to a session, with its category, event and status. The page,
 * status code, message and document type are optional, and the timestamp defaults to creation
 * time.
 */
package io.talbevo.sdk.core.analytics

import io.talbevo.sdk.core.domain.model.DocumentType
import java.util.Date

data class Trace (
    val sessionId: String,
    val category: TraceCategory,
    val event: TraceEvent,
    val status: TraceStatus,
    val page: TracePage? = null,
    val statusCode: TraceStatusCode? = null,
    val statusMessage: String? = null,
    val documentType: DocumentType? = null,
    val timestamp: Date = Date())
