package io.talbevo.sdk

import com.scottyab.rootbeer.RootBeer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * RootBeer finds su on these machines; tests say whether the device is rooted.
 */
@Implements(RootBeer::class)
class ShadowRootBeer {
    @Implementation
    fun isRooted(): Boolean = rooted

    companion object {
        /**
         * Static, so it outlives a single test: set it in setUp before anything reads it.
         */
        @JvmStatic
        var rooted = false
    }
}
