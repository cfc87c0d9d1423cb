package io.talbevo.sdk.core

import io.talbevo.sdk.core.analytics.TraceCategory

/**
 * A face session whose requests carry the enrollment identifier as the user id.
 */
class AccountRecoveryActivity : FaceSessionActivity() {

    override val traceCategory = TraceCategory.ACCOUNT_RECOVERY

    override fun startSession(launch: Boolean) {
        // Unlike the base class, the enrollment identifier goes in as the user identifier; a
        // missing "data" extra throws here.
        val data: AccountRecoveryData = intent.getParcelableExtra("data")!!
        startFace(data.nonce, data.sessionId, data.enrollmentIdentifier, data.facialRecognitionSpecification, launch)
    }
}
