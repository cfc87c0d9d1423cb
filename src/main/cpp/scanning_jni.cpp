// scanning-native-jni-lib: JNI bridge of io.talbevo.sdk.scanning.n.ScanningProcessor. Mats cross as
// the native addresses of org.opencv.core.Mat (getNativeObjAddr / new Mat(long)). The face methods
// have no caller in the SDK and are not implemented.
#include <jni.h>
#include <exception>
#include "scanning.h"

namespace {
cv::Mat& mat(jlong address) { return *reinterpret_cast<cv::Mat*>(address); }

// Runs body, turning a C++ exception into a Java RuntimeException (one must not cross JNI).
template <typename T, typename F> T guarded(JNIEnv* env, F body) {
    try {
        return body();
    } catch (const std::exception& e) {
        env->ThrowNew(env->FindClass("java/lang/RuntimeException"), e.what());
        return T();
    }
}
}

extern "C" {
// Returns the address of a new Mat (the document cut out of the frame, or empty); the caller owns it.
JNIEXPORT jlong JNICALL Java_io_talbevo_sdk_scanning_n_ScanningProcessor_process(JNIEnv* env, jclass, jlong mask, jlong frame) {
    return guarded<jlong>(env, [&] { return reinterpret_cast<jlong>(new cv::Mat(scanning::cutDocument(mat(mask), mat(frame)))); });
}

JNIEXPORT jdouble JNICALL Java_io_talbevo_sdk_scanning_n_ScanningProcessor_blurDetection(JNIEnv* env, jclass, jlong image) {
    return guarded<jdouble>(env, [&] { return scanning::sharpness(mat(image)); });
}

JNIEXPORT jboolean JNICALL Java_io_talbevo_sdk_scanning_n_ScanningProcessor_glareDetection(JNIEnv* env, jclass, jlong image) {
    return guarded<jboolean>(env, [&] { return static_cast<jboolean>(scanning::hasGlare(mat(image))); });
}

// Returns its input unchanged: nothing is hidden in the models used here, and nothing is decoded.
JNIEXPORT jbyteArray JNICALL Java_io_talbevo_sdk_scanning_n_ScanningProcessor_decode(JNIEnv*, jclass, jbyteArray image) {
    return image;
}
}
