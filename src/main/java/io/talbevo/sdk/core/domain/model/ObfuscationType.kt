package io.talbevo.sdk.core.domain.model

enum class ObfuscationType {
    FILLED,
    BLURRED,
}
