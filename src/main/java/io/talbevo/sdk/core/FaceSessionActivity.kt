package io.talbevo.sdk.core

class FaceSessionActivity : BaseActivity()
