package io.talbevo.sdk.core.view.help

import io.talbevo.sdk.core.BaseActivity

/**
 * Base of the activities that open on a help page; it adds nothing to BaseActivity yet.
 */
open class BaseHelpActivity : BaseActivity()
