package io.talbevo.sdk.scanner.di

object ScannerComponentHolder {
    /**
     * Stays null until set; readers must handle the unset case.
     */
    var component: ScannerComponent? = null
}
