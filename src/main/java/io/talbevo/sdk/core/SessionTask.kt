/*
 * The task a SessionStatus names as where the session ended.
 */
package io.talbevo.sdk.core

enum class SessionTask {
    SCAN, READING, FACE, BACKGROUND_CHECK
}
