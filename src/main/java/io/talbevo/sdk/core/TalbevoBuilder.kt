/*
 * Turns fluent configuration into launch intents for three flows: enrollment, face session and
 * account recovery. Each nested builder collects settings through setters that return the builder
 * itself. Its build(context) then runs checks in a fixed order, wraps the settings in a Parcelable
 * under the extra "data" and targets that flow's activity. Every build requires TalbevoSDK.init to
 * have run and refuses rooted devices unless rooted usage was enabled. Face session and account
 * recovery put the "Bearer "-prefixed token and the secure-window flag in separate extras.
 * Enrollment carries the prefixed token inside its session data.
 */
package io.talbevo.sdk.core

import android.content.Context
import android.content.Intent
import android.os.Parcelable
import com.scottyab.rootbeer.RootBeer
import io.talbevo.sdk.R
import io.talbevo.sdk.core.builder.BackgroundCheckConfigurationBuilder
import io.talbevo.sdk.core.builder.FacialRecognitionConfigurationBuilder
import io.talbevo.sdk.core.domain.model.Document
import io.talbevo.sdk.core.domain.model.ObfuscationType
import io.talbevo.sdk.core.exceptions.UnsupportedDeviceException
import io.talbevo.sdk.core.specifications.BackgroundCheckSpecification
import io.talbevo.sdk.core.specifications.FacialRecognitionSpecification
import java.util.UUID

class TalbevoBuilder {
    /**
     * Keeps enrollment settings between setter calls. Build writes a generated session id and the
     * facial recognition match string back into this state, so a second build on the same instance
     * reuses both.
     */
    class Enrollment {
        /**
         * Every added document goes into the session data in insertion order, and duplicates are
         * kept.
         */
        internal var documents = ArrayList<Document>()
        private var token: String = ""
        private var nonce: String = ""
        private var rootedDeviceEnabled = false
        private var secureWindowDisabled = false
        private var facialRecognition: FacialRecognitionSpecification? = null
        private var backgroundCheck: BackgroundCheckSpecification? = null
        private var returnIncompleteSession: Boolean = false
        private var sessionId = ""
        private var userIdentifier: String = ""
        /**
         * One intent instance is kept and returned by every build, so repeated builds update and
         * return the same object rather than a fresh one.
         */
        private var intent: Intent = Intent()

        fun add(document: Document): Enrollment {
            documents.add(document)
            return this
        }

        @Throws(UnsupportedDeviceException::class)
        fun build(context: Context): Intent {
            if (!TalbevoSDK.isSDKInitialized) {
                throw IllegalStateException(context.getString(R.string.uq_error_sdk_init))
            }

            if (documents.size == 0) {
                throw IllegalStateException(context.getString(R.string.uq_error_document_missing))
            }

            if (token.isEmpty())
                throw IllegalStateException(context.getString(R.string.uq_error_auth_token_missing))

            if (!rootedDeviceEnabled && RootBeer(context).isRooted)
                throw UnsupportedDeviceException(context.getString(R.string.uq_error_rooted_device_found))

            // A document whose documentType is null is not counted here, because null == false is
            // false, so it is treated as supporting facial recognition.
            val documentsNoFR = documents.filter {
                it.documentType?.facialRecognitionSupported == false
            }

            // Throws only when every document lacks support and facial recognition is enabled, so
            // one supporting document is enough. An empty list never gets this far.
            if (documentsNoFR.size == documents.size && facialRecognition != null)
                throw IllegalStateException(context.getString(R.string.uq_error_enrollment_facial_recognition_not_supported))

            if (facialRecognition != null) {
                // A negative scan or read minimum match level is rejected; zero is allowed and simply
                // omits the matching parameter below.
                if (facialRecognition!!.scanMinimumMatchLevel < 0 || facialRecognition!!.readMinimumMatchLevel < 0) {
                    throw IllegalStateException("Face Match level Value must be greater than 0")
                }

                // Collects an &-joined list of match levels: per-document scan levels, then
                // per-document read levels, then the two defaults. Any level of zero or less is
                // left out.
                val matchLevels = StringBuffer()

                documents.forEach {
                    if (it.faceScanMinimumMatchLevel > 0) {
                        matchLevels.append("&")
                            .append("scanMinimumMatchLevel=")
                            .append(it.documentType)
                            .append(";")
                            .append(it.faceScanMinimumMatchLevel)
                    }
                }

                documents.forEach {
                    if (it.faceReadMinimumMatchLevel > 0) {
                        matchLevels.append("&")
                            .append("readMinimumMatchLevel=")
                            .append(it.documentType)
                            .append(";")
                            .append(it.faceReadMinimumMatchLevel)
                    }
                }

                if (facialRecognition!!.scanMinimumMatchLevel > 0) {
                    matchLevels.append("&")
                        .append("scanDefaultMinimumMatchLevel=${facialRecognition!!.scanMinimumMatchLevel}")
                }

                if (facialRecognition!!.readMinimumMatchLevel > 0) {
                    matchLevels.append("&")
                        .append("readDefaultMinimumMatchLevel=${facialRecognition!!.readMinimumMatchLevel}")
                }

                // Example: one document with scan level 70 and a default scan level of 50 gives
                // "&scanMinimumMatchLevel=<type>;70&scanDefaultMinimumMatchLevel=50", and
                // substring(1) drops the leading "&". If no level is above zero, the result is
                // empty. The string is written into the specification object itself, so any other
                // holder of that object sees it too.
                facialRecognition!!.matchLevels =
                    if (matchLevels.isEmpty()) "" else matchLevels.toString().substring(1)
            }

            // The generated id is stored in the field, so later builds on this builder keep it
            // unless setSessionId replaces it.
            if (sessionId.isBlank()) {
                sessionId = UUID.randomUUID().toString()
            }

            // The stored token stays as set, so re-running build on the same builder sends the
            // same "Bearer " token.
            val bearerToken = "Bearer $token"

            val sessionData =
                SessionData(
                    documents, bearerToken, nonce, rootedDeviceEnabled, secureWindowDisabled,
                    facialRecognition, backgroundCheck, sessionId, userIdentifier, returnIncompleteSession
                )
            // The cast makes putExtra use its Parcelable overload, and the activity reads the data
            // under the key "data".
            intent.putExtra("data", sessionData as Parcelable)

            intent.setClass(context, EnrollmentActivity::class.java)

            return intent
        }

        fun disableSecureWindow(): Enrollment {
            this.secureWindowDisabled = true
            return this
        }

        @Deprecated("Use enableBackgroundCheck(backgroundCheckSpecification: BackgroundCheckSpecification). Default Background Check Type is RDC")
        fun enableBackgroundCheck(): Enrollment {
            // Replaces any earlier background check with a default built by
            // BackgroundCheckConfigurationBuilder. Every enableBackgroundCheck overload overwrites
            // the same field.
            this.backgroundCheck = BackgroundCheckConfigurationBuilder().build()
            return this
        }

        fun enableFacialRecognition(): Enrollment {
            // Replaces any earlier facial recognition specification with a default one from
            // FacialRecognitionConfigurationBuilder.
            this.facialRecognition = FacialRecognitionConfigurationBuilder().build()
            return this
        }

        fun enableRootedDeviceUsage(): Enrollment {
            this.rootedDeviceEnabled = true
            return this
        }

        fun returnDataForIncompleteSession(): Enrollment {
            this.returnIncompleteSession = true
            return this
        }

        // Lets tests supply their own intent
        internal fun setIntent(intentMock: Intent) {
            this.intent = intentMock
        }

        fun setNonce(nonce: String): Enrollment {
            this.nonce = nonce
            return this
        }

        fun setSessionId(sessionId: String): Enrollment {
            this.sessionId = sessionId
            return this
        }

        fun setToken(token: String): Enrollment {
            this.token = token
            return this
        }

        fun setUserIdentifier(userIdentifier: UUID): Enrollment {
            // Stored in the UUID's string form, and stays empty if this is never called.
            this.userIdentifier = userIdentifier.toString()
            return this
        }

        fun enableBackgroundCheck(backgroundCheckSpecification: BackgroundCheckSpecification) : Enrollment {
            this.backgroundCheck = backgroundCheckSpecification
            return this
        }

        fun enableFacialRecognition(specification: FacialRecognitionSpecification) : Enrollment {
            facialRecognition = specification
            return this
        }

        @Deprecated("Use enableBackgroundCheck(backgroundCheckSpecification: BackgroundCheckSpecification)")
        fun enableBackgroundCheck(backgroundCheckConfiguration: BackgroundCheckConfiguration) : Enrollment {
            // Only disableConsent is carried over from the older configuration type.
            this.backgroundCheck = BackgroundCheckSpecification(backgroundCheckConfiguration.disableConsent)
            return this
        }

        @Deprecated("Use enableFacialRecognition(specification: FacialRecognitionSpecification)")
        fun enableFacialRecognition(configuration: FacialRecognitionConfiguration) : Enrollment {
            // Only enrollFace is carried over into the new specification.
            this.facialRecognition = FacialRecognitionSpecification(configuration.enrollFace)
            return this
        }
    }

    class FaceSession {
        private var token: String = ""
        private var sessionId: String = ""
        private var nonce: String = ""
        private var rootedDeviceEnabled = false
        private var secureWindowDisabled = false
        private var facialRecognition: FacialRecognitionSpecification =
            FacialRecognitionSpecification()

        @Throws(UnsupportedDeviceException::class)
        fun build(context: Context): Intent {
            if (!TalbevoSDK.isSDKInitialized) {
                throw IllegalStateException(context.getString(R.string.uq_error_sdk_init))
            }

            if (token.isBlank()) {
                throw IllegalStateException(context.getString(R.string.uq_error_auth_token_missing))
            }

            if (sessionId.isBlank()) {
                throw IllegalStateException(context.getString(R.string.uq_error_enrollment_session_id_missing))
            }

            if (!rootedDeviceEnabled && RootBeer(context).isRooted) {
                throw UnsupportedDeviceException(context.getString(R.string.uq_error_rooted_device_found))
            }

            val faceSessionData =
                FaceSessionData(
                    nonce,
                    sessionId,
                    secureWindowDisabled,
                    facialRecognition
                )

            val intent = Intent()
            intent.setClass(context, FaceSessionActivity::class.java)
            intent.putExtra("data", faceSessionData as Parcelable)
            // The prefix is added on each build, and the stored token field never changes.
            intent.putExtra(KEY_TOKEN, "Bearer $token")
            // The extra holds the inverse of the flag: by default the flag is false, so the extra
            // is true unless disableSecureWindow was called.
            intent.putExtra(KEY_SECURE_WINDOW_ENABLED, secureWindowDisabled.not())
            return intent
        }

        fun disableSecureWindow(): FaceSession {
            this.secureWindowDisabled = true
            return this
        }

        fun enableAuditTrailImageObfuscation(obfuscationType: ObfuscationType): FaceSession {
            this.facialRecognition.obfuscationType = obfuscationType
            return this
        }

        fun enableRootedDeviceUsage(): FaceSession {
            this.rootedDeviceEnabled = true
            return this
        }

        /**
         * Only positive values are accepted.
         */
        fun setMinimumMatchLevel(value: Int): FaceSession {
            // Zero or a negative value throws before the specification is touched, so the previous
            // level stays in place.
            if (value > 0) {
                this.facialRecognition.minimumMatchLevel = value
            } else {
                throw IllegalStateException("Match value must be greater than 0")
            }
            return this
        }

        fun setNonce(nonce: String): FaceSession {
            this.nonce = nonce
            return this
        }

        fun setSessionId(sessionId: String): FaceSession {
            this.sessionId = sessionId
            return this
        }

        fun setToken(authorizationToken: String): FaceSession {
            this.token = authorizationToken
            return this
        }
    }

    /**
     * Builds an account recovery intent for an existing enrollment, whose identifier must be set.
     */
    class AccountRecovery {
        private var token: String = ""
        private var enrollmentIdentifier: String = ""
        private var nonce: String = ""
        private var rootedDeviceEnabled = false
        private var secureWindowDisabled = false
        private var facialRecognition: FacialRecognitionSpecification =
            FacialRecognitionSpecification()

        @Throws(UnsupportedDeviceException::class)
        fun build(context: Context): Intent {
            if (!TalbevoSDK.isSDKInitialized) {
                throw IllegalStateException(context.getString(R.string.uq_error_sdk_init))
            }

            if (token.isEmpty()) {
                throw IllegalStateException(context.getString(R.string.uq_error_auth_token_missing))
            }

            if (!rootedDeviceEnabled && RootBeer(context).isRooted) {
                throw UnsupportedDeviceException(context.getString(R.string.uq_error_rooted_device_found))
            }

            if (enrollmentIdentifier.isEmpty()) {
                throw IllegalStateException(context.getString(R.string.uq_error_enrollment_identifier_missing))
            }

            // As in Enrollment, the stored token stays as set, so a second build sends the same
            // prefix.
            val bearerToken = "Bearer $token"

            // A fresh random session id is made on every build, and this builder has no setter for
            // it.
            val sessionId = UUID.randomUUID().toString()
            val accountRecoveryData =
                AccountRecoveryData(
                    nonce,
                    sessionId,
                    rootedDeviceEnabled,
                    secureWindowDisabled,
                    facialRecognition,
                    enrollmentIdentifier
                )
            val intent = Intent()
            intent.setClass(context, AccountRecoveryActivity::class.java)
            intent.putExtra("data", accountRecoveryData as Parcelable)
            intent.putExtra(KEY_TOKEN, bearerToken)
            intent.putExtra(KEY_SECURE_WINDOW_ENABLED, secureWindowDisabled.not())
            return intent
        }

        fun disableSecureWindow(): AccountRecovery {
            this.secureWindowDisabled = true
            return this
        }

        fun enableAuditTrailImageObfuscation(obfuscationType: ObfuscationType): AccountRecovery {
            this.facialRecognition.obfuscationType = obfuscationType
            return this
        }

        fun enableRootedDeviceUsage(): AccountRecovery {
            this.rootedDeviceEnabled = true
            return this
        }

        fun setEnrollmentIdentifier(identifier: String): AccountRecovery {
            this.enrollmentIdentifier = identifier
            return this
        }

        fun setMinimumMatchLevel(value: Int): AccountRecovery {
            if (value > 0) {
                this.facialRecognition.minimumMatchLevel = value
            } else {
                throw IllegalStateException("Match value must be greater than 0")
            }
            return this
        }

        fun setNonce(nonce: String): AccountRecovery {
            this.nonce = nonce
            return this
        }

        fun setToken(token: String): AccountRecovery {
            this.token = token
            return this
        }

        @Deprecated("Deprecated as of no use, will be removed in future release.")
        fun disableHelpPage(): AccountRecovery {
            return this
        }
    }
}
