// libcrop: the native side of com.jalbetix.shoebox.scanning.CropUtils, built on OpenCV 4.
//
// Conventions shared by all functions:
// - A crop quadrangle is a float[8] of x,y pairs in the order TL, TR, BL, BR (as Quadrangle
//   reads it), normalised to 0..1 of the image's width and height; null means the whole image.
// - Camera pictures (preRotate) are turned 90 degrees clockwise before anything else. OpenCV's
//   decoders apply a JPEG's EXIF orientation first, in every function alike.
// - postRotate follows the crop screen, which shows the image turned by -rotateAngle (a
//   counter-clockwise turn on screen), so the saved image is turned counter-clockwise by it too.
// - Errors are the CropUtils.Error codes.

#include "com_jalbetix_shoebox_scanning_CropUtils.h"

#include <opencv2/core.hpp>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/imgproc.hpp>

#include <algorithm>
#include <cmath>
#include <fstream>
#include <mutex>
#include <new>
#include <string>
#include <vector>

namespace {

enum ErrorCode { NO_ERROR = 0, OUT_OF_MEMORY_ERROR = 1, IO_ERROR = 2, OPENCV_ERROR = 3 };

// The magnified image behind the crop screen's magnifier, shared between JNI calls.
cv::Mat magnifiedImage;
std::mutex magnifiedMutex;

std::string toString(JNIEnv* env, jstring s) {
    if (s == nullptr) return std::string();
    const char* chars = env->GetStringUTFChars(s, nullptr);
    std::string result(chars);
    env->ReleaseStringUTFChars(s, chars);
    return result;
}

// Writes through imencode so the path's extension does not matter.
bool writeJpeg(const std::string& path, const cv::Mat& image) {
    std::vector<uchar> jpeg;
    if (path.empty() || !cv::imencode(".jpg", image, jpeg)) return false;
    std::ofstream out(path, std::ios::binary);
    out.write(reinterpret_cast<const char*>(jpeg.data()), jpeg.size());
    return static_cast<bool>(out);
}

jbyteArray toJpegArray(JNIEnv* env, const cv::Mat& image) {
    std::vector<uchar> jpeg;
    if (!cv::imencode(".jpg", image, jpeg)) return nullptr;
    jbyteArray result = env->NewByteArray(static_cast<jsize>(jpeg.size()));
    if (result != nullptr)
        env->SetByteArrayRegion(result, 0, static_cast<jsize>(jpeg.size()),
                                reinterpret_cast<const jbyte*>(jpeg.data()));
    return result;
}

// Factor (at most 1) that makes width x height fit within maxWidth x maxHeight; a
// non-positive limit is ignored.
double fitScale(double width, double height, double maxWidth, double maxHeight) {
    double scale = 1.0;
    if (maxWidth > 0) scale = std::min(scale, maxWidth / width);
    if (maxHeight > 0) scale = std::min(scale, maxHeight / height);
    return scale;
}

cv::Mat resizeBy(const cv::Mat& image, double scale) {
    if (scale == 1.0) return image;
    cv::Size size(std::max(1, static_cast<int>(std::lround(image.cols * scale))),
                  std::max(1, static_cast<int>(std::lround(image.rows * scale))));
    cv::Mat result;
    cv::resize(image, result, size, 0, 0, scale < 1.0 ? cv::INTER_AREA : cv::INTER_LINEAR);
    return result;
}

// The quadrangle in pixels of a size.width x size.height image, TL, TR, BL, BR.
std::vector<cv::Point2f> quadrangleInPixels(JNIEnv* env, jfloatArray points, cv::Size size) {
    float p[8] = {0, 0, 1, 0, 0, 1, 1, 1};
    if (points != nullptr && env->GetArrayLength(points) >= 8)
        env->GetFloatArrayRegion(points, 0, 8, p);
    std::vector<cv::Point2f> quad;
    for (int i = 0; i < 8; i += 2) quad.emplace_back(p[i] * size.width, p[i + 1] * size.height);
    return quad;
}

// Warps the quadrangle (TL, TR, BL, BR in pixels) to an upright rectangle sized by its longer
// opposite edges, scaled down to fit within maxWidth x maxHeight (non-positive: no limit).
cv::Mat warpQuadrangle(const cv::Mat& image, const std::vector<cv::Point2f>& quad,
                       double maxWidth, double maxHeight) {
    double width = std::max(cv::norm(quad[1] - quad[0]), cv::norm(quad[3] - quad[2]));
    double height = std::max(cv::norm(quad[2] - quad[0]), cv::norm(quad[3] - quad[1]));
    if (width < 1 || height < 1) CV_Error(cv::Error::StsBadArg, "degenerate crop quadrangle");
    double scale = fitScale(width, height, maxWidth, maxHeight);
    cv::Size size(std::max(1, static_cast<int>(std::lround(width * scale))),
                  std::max(1, static_cast<int>(std::lround(height * scale))));
    std::vector<cv::Point2f> target = {{0, 0},
                                       {static_cast<float>(size.width), 0},
                                       {0, static_cast<float>(size.height)},
                                       {static_cast<float>(size.width), static_cast<float>(size.height)}};
    cv::Mat warped;
    cv::warpPerspective(image, warped, cv::getPerspectiveTransform(quad, target), size,
                        cv::INTER_LINEAR, cv::BORDER_REPLICATE);
    return warped;
}

// Largest convex four-cornered outline in a binary image with an area above minArea.
std::vector<cv::Point> largestQuadrangle(const cv::Mat& binary, double minArea) {
    std::vector<std::vector<cv::Point>> contours;
    cv::findContours(binary, contours, cv::RETR_LIST, cv::CHAIN_APPROX_SIMPLE);
    std::vector<cv::Point> best;
    double bestArea = minArea;
    for (const auto& contour : contours) {
        std::vector<cv::Point> hull, polygon;
        cv::convexHull(contour, hull);
        cv::approxPolyDP(hull, polygon, 0.02 * cv::arcLength(hull, true), true);
        double area = cv::contourArea(polygon);
        if (polygon.size() == 4 && cv::isContourConvex(polygon) && area > bestArea) {
            best = polygon;
            bestArea = area;
        }
    }
    return best;
}

// Finds the photo's outline in the image file: Canny edges first, an Otsu threshold as the
// fallback. Returns TL, TR, BL, BR normalised, or the whole image when nothing is found.
std::vector<float> detectCorners(const std::string& path) {
    std::vector<float> whole = {0, 0, 1, 0, 0, 1, 1, 1};
    cv::Mat gray = cv::imread(path, cv::IMREAD_GRAYSCALE);
    if (gray.empty()) return whole;
    // Work at a fixed scale so the blur and kernel sizes mean the same on every image.
    gray = resizeBy(gray, fitScale(gray.cols, gray.rows, 600, 600));
    cv::GaussianBlur(gray, gray, cv::Size(5, 5), 0);
    double minArea = 0.1 * gray.cols * gray.rows;

    cv::Mat edges;
    cv::Canny(gray, edges, 50, 150);
    cv::morphologyEx(edges, edges, cv::MORPH_CLOSE, cv::Mat());
    std::vector<cv::Point> quad = largestQuadrangle(edges, minArea);
    if (quad.empty()) {
        cv::Mat mask;
        cv::threshold(gray, mask, 0, 255, cv::THRESH_BINARY | cv::THRESH_OTSU);
        quad = largestQuadrangle(mask, minArea);
    }
    if (quad.empty()) return whole;

    // Walk the corners clockwise on screen (by angle around the centre), starting at the one
    // nearest the top-left, giving TL, TR, BR, BL.
    cv::Point2f centre(0, 0);
    for (const auto& p : quad) centre += cv::Point2f(p) * 0.25f;
    std::sort(quad.begin(), quad.end(), [&](const cv::Point& a, const cv::Point& b) {
        return std::atan2(a.y - centre.y, a.x - centre.x) < std::atan2(b.y - centre.y, b.x - centre.x);
    });
    auto topLeft = std::min_element(quad.begin(), quad.end(), [](const cv::Point& a, const cv::Point& b) {
        return a.x + a.y < b.x + b.y;
    });
    std::rotate(quad.begin(), topLeft, quad.end());

    std::vector<float> result;
    for (int i : {0, 1, 3, 2}) {
        result.push_back(std::clamp(quad[i].x / static_cast<float>(gray.cols - 1), 0.f, 1.f));
        result.push_back(std::clamp(quad[i].y / static_cast<float>(gray.rows - 1), 0.f, 1.f));
    }
    return result;
}

// Reads an android.graphics.Bitmap through its Java methods into a BGR image. Returns an empty
// image when it has no pixels or a Java call fails (its exception is left pending).
cv::Mat bitmapToMat(JNIEnv* env, jobject bitmap) {
    jclass cls = env->GetObjectClass(bitmap);
    jmethodID getWidth = env->GetMethodID(cls, "getWidth", "()I");
    if (getWidth == nullptr) return cv::Mat();
    jmethodID getHeight = env->GetMethodID(cls, "getHeight", "()I");
    if (getHeight == nullptr) return cv::Mat();
    jmethodID getPixels = env->GetMethodID(cls, "getPixels", "([IIIIIII)V");
    if (getPixels == nullptr) return cv::Mat();
    jint width = env->CallIntMethod(bitmap, getWidth);
    jint height = env->CallIntMethod(bitmap, getHeight);
    if (env->ExceptionCheck() || width <= 0 || height <= 0) return cv::Mat();
    jintArray pixels = env->NewIntArray(width * height);
    if (pixels == nullptr) return cv::Mat();
    env->CallVoidMethod(bitmap, getPixels, pixels, 0, width, 0, 0, width, height);
    if (env->ExceptionCheck()) return cv::Mat();
    // An ARGB int is stored little-endian as the bytes B, G, R, A.
    cv::Mat bgra(height, width, CV_8UC4);
    env->GetIntArrayRegion(pixels, 0, width * height, reinterpret_cast<jint*>(bgra.data));
    env->DeleteLocalRef(pixels);
    cv::Mat bgr;
    cv::cvtColor(bgra, bgr, cv::COLOR_BGRA2BGR);
    return bgr;
}

}  // namespace

// Decodes the picture (bytes, or the file when there are none), writes the display JPEG (longest
// side at most displayImageResolution) and the magnified JPEG (zoomFactor times the display
// size), and keeps the magnified image for the magnifier. maxMagnifiedResolution is the
// magnifier's own size (Upload passes the same 150 dp as CropPreviewMagnifierView); the
// magnifier pads its cut-outs itself, so it does not limit the magnified image (capping it at the
// magnifier's size would shrink instead of magnify); zoomFactor x displayImageResolution bounds it.
JNIEXPORT jint JNICALL Java_com_jalbetix_shoebox_scanning_CropUtils_loadImageInMemory(
        JNIEnv* env, jclass, jbyteArray imageData, jint imageDataLength, jstring imageFilePath,
        jfloat zoomFactor, jboolean preRotate, jint, jint displayImageResolution,
        jstring displayImagePath, jstring magnifiedImagePath) {
    {
        std::lock_guard<std::mutex> lock(magnifiedMutex);
        magnifiedImage.release();
    }
    try {
        cv::Mat image;
        if (imageData != nullptr && imageDataLength > 0) {
            jsize length = std::min(imageDataLength, env->GetArrayLength(imageData));
            std::vector<uchar> bytes(length);
            env->GetByteArrayRegion(imageData, 0, length, reinterpret_cast<jbyte*>(bytes.data()));
            image = cv::imdecode(bytes, cv::IMREAD_COLOR);
        } else {
            std::string path = toString(env, imageFilePath);
            if (!path.empty()) image = cv::imread(path, cv::IMREAD_COLOR);
        }
        if (image.empty()) return IO_ERROR;
        if (preRotate) cv::rotate(image, image, cv::ROTATE_90_CLOCKWISE);

        double displayScale = fitScale(image.cols, image.rows, displayImageResolution, displayImageResolution);
        cv::Mat display = resizeBy(image, displayScale);
        cv::Mat magnified = resizeBy(image, displayScale * zoomFactor);
        image.release();
        if (!writeJpeg(toString(env, displayImagePath), display) ||
            !writeJpeg(toString(env, magnifiedImagePath), magnified))
            return IO_ERROR;

        std::lock_guard<std::mutex> lock(magnifiedMutex);
        magnifiedImage = magnified;
        return NO_ERROR;
    } catch (const cv::Exception&) {
        return OPENCV_ERROR;
    } catch (const std::bad_alloc&) {
        return OUT_OF_MEMORY_ERROR;
    }
}

// JPEG of a size x size square of the magnified image centred on the normalised point (u, t),
// black where it runs off the image; null when no image is loaded.
JNIEXPORT jbyteArray JNICALL Java_com_jalbetix_shoebox_scanning_CropUtils_cropViewGetMagnifiedPreview(
        JNIEnv* env, jclass, jfloat u, jfloat t, jint size) {
    try {
        std::lock_guard<std::mutex> lock(magnifiedMutex);
        if (magnifiedImage.empty() || size <= 0) return nullptr;
        cv::Rect square(static_cast<int>(std::lround(u * magnifiedImage.cols)) - size / 2,
                        static_cast<int>(std::lround(t * magnifiedImage.rows)) - size / 2, size, size);
        cv::Rect inside = square & cv::Rect(0, 0, magnifiedImage.cols, magnifiedImage.rows);
        cv::Mat preview(size, size, magnifiedImage.type(), cv::Scalar::all(0));
        if (!inside.empty())
            magnifiedImage(inside).copyTo(preview(inside - square.tl()));
        return toJpegArray(env, preview);
    } catch (const cv::Exception&) {
        return nullptr;
    } catch (const std::bad_alloc&) {
        return nullptr;
    }
}

JNIEXPORT void JNICALL Java_com_jalbetix_shoebox_scanning_CropUtils_cropViewCleanupImageFromMemory(JNIEnv*, jclass) {
    std::lock_guard<std::mutex> lock(magnifiedMutex);
    magnifiedImage.release();
}

// float[8] of the photo's corners in the display image, TL, TR, BL, BR normalised.
JNIEXPORT jfloatArray JNICALL Java_com_jalbetix_shoebox_scanning_CropUtils_detectEdges(
        JNIEnv* env, jclass, jstring fileName) {
    std::vector<float> corners = {0, 0, 1, 0, 0, 1, 1, 1};
    try {
        corners = detectCorners(toString(env, fileName));
    } catch (const cv::Exception&) {
    } catch (const std::bad_alloc&) {
    }
    jfloatArray result = env->NewFloatArray(8);
    if (result != nullptr) env->SetFloatArrayRegion(result, 0, 8, corners.data());
    return result;
}

// JPEG of the bitmap's quadrangle warped upright and fitted within maxX x maxY. Null on an
// OpenCV error; OutOfMemoryError when memory runs out, which CropActivity catches.
JNIEXPORT jbyteArray JNICALL Java_com_jalbetix_shoebox_scanning_CropUtils_warpAndReturnImage(
        JNIEnv* env, jclass, jobject inputBitmap, jint maxX, jint maxY, jfloatArray srcPoints) {
    try {
        cv::Mat image = bitmapToMat(env, inputBitmap);
        if (image.empty()) return nullptr;
        cv::Mat warped = warpQuadrangle(image, quadrangleInPixels(env, srcPoints, image.size()), maxX, maxY);
        return toJpegArray(env, warped);
    } catch (const cv::Exception&) {
        return nullptr;
    } catch (const std::bad_alloc&) {
        env->ThrowNew(env->FindClass("java/lang/OutOfMemoryError"), "libcrop: out of memory while warping");
        return nullptr;
    }
}

// Warps the original at full resolution, turns it by postRotate degrees counter-clockwise, saves
// it and a thumbnail fitted within maxResolution x previewResolution. Returns the saved image's
// width / height, or minus the CropUtils.Error code on failure.
JNIEXPORT jfloat JNICALL Java_com_jalbetix_shoebox_scanning_CropUtils_warpAndSaveImageOnDisk(
        JNIEnv* env, jclass, jstring filename, jfloatArray srcPoints, jstring savedFilename,
        jstring previewFilename, jboolean preRotate, jint postRotate, jint maxResolution,
        jint previewResolution) {
    try {
        cv::Mat image = cv::imread(toString(env, filename), cv::IMREAD_COLOR);
        if (image.empty()) return -IO_ERROR;
        if (preRotate) cv::rotate(image, image, cv::ROTATE_90_CLOCKWISE);

        cv::Mat result = warpQuadrangle(image, quadrangleInPixels(env, srcPoints, image.size()), 0, 0);
        image.release();
        switch ((postRotate % 360 + 360) % 360) {
            case 90: cv::rotate(result, result, cv::ROTATE_90_COUNTERCLOCKWISE); break;
            case 180: cv::rotate(result, result, cv::ROTATE_180); break;
            case 270: cv::rotate(result, result, cv::ROTATE_90_CLOCKWISE); break;
        }

        cv::Mat thumbnail = resizeBy(result, fitScale(result.cols, result.rows, maxResolution, previewResolution));
        if (!writeJpeg(toString(env, savedFilename), result) ||
            !writeJpeg(toString(env, previewFilename), thumbnail))
            return -IO_ERROR;
        return static_cast<float>(result.cols) / result.rows;
    } catch (const cv::Exception&) {
        return -OPENCV_ERROR;
    } catch (const std::bad_alloc&) {
        return -OUT_OF_MEMORY_ERROR;
    }
}
