package io.talbevo.sdk.core.domain.model

internal enum class ObfuscationType {
    FILLED,
    BLURRED,
}
