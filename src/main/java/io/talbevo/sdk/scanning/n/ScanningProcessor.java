/*
 * Declares static native entry points backed by JNI libraries. Images cross the boundary as byte
 * arrays or as long handles, and several face calls also take a cascade path.
 */
package io.talbevo.sdk.scanning.n;

public class ScanningProcessor {

    static {
        // Runs once at class initialisation; if any library fails to load, none of the methods
        // here can be reached.
        System.loadLibrary("opencv_java4");
        System.loadLibrary("scanning-native-lib");
        System.loadLibrary("scanning-native-jni-lib");
    }

    public static native long process(long inputMat, long outputMat);
    public static native byte[] decode(byte[] image);

    public static native int detectNumberOfFaces(String cascadePath, long matAddr);
    public static native long obfuscateFaceBackground(String cascadePath, long matAddr, boolean canny);
    public static native long cropFace(String cascadePath, long matAddr);

    public static native double blurDetection(long matAddr);
    public static native boolean glareDetection(long matAddr);

    public static native int validateFaceForFacialRecognition(String cascadePath, long matAddr);
}
