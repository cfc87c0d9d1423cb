/*
 * Names the keys used for intent extras and preferences by the builders and the SDK object.
 * JvmName fixes the class name that Java callers see. Only KEY_SECURE_WINDOW_ENABLED is visible
 * outside the module.
 */
@file:JvmName("TalbevoBuilderKt")

package io.talbevo.sdk.core

internal const val KEY_TOKEN = "key_token"
internal const val KEY_SESSION_ID = "key_session_id"
internal const val KEY_USER_IDENTIFIER = "KEY_USER_ID"
internal const val KEY_NONCE = "key_nonce"
internal const val KEY_ERROR = "key_error"
internal const val KEY_BACKGROUND_CHECK = "key_background_check"
internal const val KEY_SESSION_STATUS = "key_session_status"
internal const val KEY_FACIAL_RECOGNITION = "key_facial_recognition"
const val KEY_SECURE_WINDOW_ENABLED = "key_secure_window_enabled"
internal const val KEY_SKIP_HELP = "key_skip_help"
internal const val KEY_DOCUMENT = "key_document"
internal const val KEY_DEVICE_NFC_AVAILABLE = "key_device_nfc_available"
internal const val KEY_LOCALE = "key_locale"
