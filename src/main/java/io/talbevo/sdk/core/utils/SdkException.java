package io.talbevo.sdk.core.utils;

public final class SdkException extends Exception {

    /**
     * Constructs a new exception with the specified detail message.
     * @param message the detail message.
     */
    public SdkException(String message) {
        super(message);
    }

    /**
     * Constructs a new exception with specified detail message and the reason for throwing this
     * exception.
     * @param message the detail message.
     * @param errorCode error code.
     */
    public SdkException(String message, ErrorCode errorCode) {
        // Only the message is passed on; the error code is not kept on the instance, so catchers
        // can read only the message.
        super(message);
    }

    /** Codes for exceptions thrown by the SDK */
    public enum ErrorCode {
        /** Indicates an error while encoding a bitmap to jpeg image format. */
        ENCODE_FAILED,

        /** Indicates an error while decoding an byte array to bitmap. */
        DECODE_FAILED,

        /** Indicates an unknown error occurred. */
        UNKNOWN
    }
}
