// scanning-native-lib: the document scanner's image checks on OpenCV Mats.
#include "scanning.h"
#include <algorithm>
#include <cmath>
#include <vector>
#include <opencv2/imgproc.hpp>

namespace scanning {
namespace {
cv::Mat grey(const cv::Mat& image) {
    cv::Mat out = image;
    if (image.channels() == 4) cv::cvtColor(image, out, cv::COLOR_BGRA2GRAY);
    if (image.channels() == 3) cv::cvtColor(image, out, cv::COLOR_BGR2GRAY);
    return out;
}
}

cv::Mat cutDocument(const cv::Mat& mask, const cv::Mat& frame) {
    if (mask.empty() || frame.empty()) return cv::Mat();
    cv::Mat scaled, binary;
    cv::resize(grey(mask), scaled, frame.size());
    cv::threshold(scaled, binary, 127, 255, cv::THRESH_BINARY);
    std::vector<std::vector<cv::Point>> contours;
    cv::findContours(binary, contours, cv::RETR_EXTERNAL, cv::CHAIN_APPROX_SIMPLE);
    auto largest = std::max_element(contours.begin(), contours.end(),
            [](const auto& a, const auto& b) { return cv::contourArea(a) < cv::contourArea(b); });
    // A region under 5% of the frame is noise, not a document.
    if (largest == contours.end() || cv::contourArea(*largest) < 0.05 * frame.total()) return cv::Mat();
    std::vector<cv::Point> c;
    cv::approxPolyDP(*largest, c, 0.02 * cv::arcLength(*largest, true), true);
    if (c.size() != 4 || !cv::isContourConvex(c)) return frame(cv::boundingRect(*largest)).clone();
    // Corners ordered top-left, top-right, bottom-right, bottom-left by x + y and y - x.
    auto by = [&](auto key) {
        return std::minmax_element(c.begin(), c.end(), [&](cv::Point a, cv::Point b) { return key(a) < key(b); });
    };
    auto sum = by([](cv::Point p) { return p.x + p.y; });
    auto diff = by([](cv::Point p) { return p.y - p.x; });
    std::vector<cv::Point2f> src = {*sum.first, *diff.first, *sum.second, *diff.second};
    float w = std::max(cv::norm(src[1] - src[0]), cv::norm(src[2] - src[3]));
    float h = std::max(cv::norm(src[3] - src[0]), cv::norm(src[2] - src[1]));
    std::vector<cv::Point2f> dst = {{0, 0}, {w - 1, 0}, {w - 1, h - 1}, {0, h - 1}};
    cv::Mat out;
    cv::warpPerspective(frame, out, cv::getPerspectiveTransform(src, dst), cv::Size(cvRound(w), cvRound(h)));
    return out;
}

double sharpness(const cv::Mat& image) {
    if (image.empty()) return 0;
    // At a fixed width of 500 the score does not depend on the image's resolution.
    cv::Mat g, f, spectrum, recon;
    cv::resize(grey(image), g, cv::Size(500, std::max(1, cvRound(500.0 * image.rows / image.cols))));
    g.convertTo(f, CV_32F);
    cv::dft(f, spectrum, cv::DFT_COMPLEX_OUTPUT);
    // The low frequencies (within 60 of the centre of the shifted spectrum, the corners of this
    // unshifted one) are removed.
    const int r = 60;
    for (int y = 0; y < spectrum.rows; y++)
        for (int x = 0; x < spectrum.cols; x++)
            if (std::min(y, spectrum.rows - y) < r && std::min(x, spectrum.cols - x) < r)
                spectrum.at<cv::Vec2f>(y, x) = cv::Vec2f(0, 0);
    cv::dft(spectrum, recon, cv::DFT_INVERSE | cv::DFT_SCALE | cv::DFT_REAL_OUTPUT);
    // ln(1 + |x|) keeps flat areas at 0 rather than at the log of rounding noise.
    cv::Mat magnitude = cv::abs(recon) + 1;
    cv::log(magnitude, magnitude);
    return 20 * cv::mean(magnitude)[0];
}

bool hasGlare(const cv::Mat& image) {
    if (image.empty()) return false;
    // Near-white saturated: every colour channel at 240 or more; glare when over 20% of the pixels.
    cv::Mat colour = image, white;
    if (image.channels() == 4) cv::cvtColor(image, colour, cv::COLOR_BGRA2BGR);
    cv::inRange(colour, cv::Scalar::all(240), cv::Scalar::all(255), white);
    return cv::countNonZero(white) > 0.2 * image.total();
}
}
