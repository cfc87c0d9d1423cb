// Image checks of the document scanner (scanning-native-lib); scanning_jni.cpp bridges them to
// io.talbevo.sdk.scanning.n.ScanningProcessor.
#pragma once
#include <opencv2/core.hpp>

namespace scanning {
// The frame cut to the largest region of the segmentation mask (light = document), warped flat
// when the region has four corners; an empty Mat when there is no such region.
cv::Mat cutDocument(const cv::Mat& mask, const cv::Mat& frame);
// Sharpness: mean of 20 ln(1 + |x|) over the image with its low frequencies removed (higher
// is sharper); at 500 pixels wide, a sharp card with text scores about 30, a blurred one under 10.
double sharpness(const cv::Mat& image);
// Whether a large share of the image is near-white saturated.
bool hasGlare(const cv::Mat& image);
}
