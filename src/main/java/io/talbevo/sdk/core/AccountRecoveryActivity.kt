package io.talbevo.sdk.core

class AccountRecoveryActivity : BaseActivity()
