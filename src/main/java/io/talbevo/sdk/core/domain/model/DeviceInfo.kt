/*
 * Mutable device and SDK description. Fields default to empty except devicePlatform and sdkType,
 * and NFC availability is stored as a String.
 */
package io.talbevo.sdk.core.domain.model

data class DeviceInfo (
    var deviceModel: String = "",
    var devicePlatform: String = "Android",
    var deviceVersion: String = "",
    var deviceManufacturer: String = "",
    var deviceNfcAvailable: String = "",
    var sdkVersion: String = "",
    var sdkType: String = "KYC_MOBILE"
)
