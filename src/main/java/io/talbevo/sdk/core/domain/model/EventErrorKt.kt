/*
 * Key strings with one constant per EventError property, in the same order. Because of the JvmName
 * annotation, Java callers reach them as static fields of EventErrorKt.
 */
@file:JvmName("EventErrorKt")

package io.talbevo.sdk.core.domain.model

const val KEY_SESSION_ID = "key_session_id"
const val KEY_DEVICE_MODEL = "key_device_model"
const val KEY_DEVICE_PLATFORM = "key_device_platform"
const val KEY_DEVICE_VERSION = "key_device_version"
const val KEY_DEVICE_MANUFACTURER = "key_device_manufacturer"
const val KEY_SDK_VERSION = "key_sdk_version"
const val KEY_ERROR_MESSAGE = "key_error_message"
const val KEY_STACKTRACE = "key_stacktrace"
