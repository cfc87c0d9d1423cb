package io.talbevo.sdk.core

import java.io.Serializable

/**
 * Returned under "key_session_status" with RESULT_CANCELED: why the session ended, at which task,
 * and the incomplete session's data when it was asked for.
 */
class SessionStatus(
    val sessionStatusCode: SessionStatusCode,
    val sessionTask: SessionTask,
    var data: String? = null
) : Serializable
