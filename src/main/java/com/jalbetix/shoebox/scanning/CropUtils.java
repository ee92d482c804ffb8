/*
 * The Java side of the native library crop, which is loaded in the static initializer when the
 * class is first used, so a missing library fails at that point. Native results come back as
 * floats, integer codes or JPEG bytes. The wrappers turn codes into Error values and JPEG bytes
 * into Bitmaps.
 */
package com.jalbetix.shoebox.scanning;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.Map;

/*
 * Holds native methods to call libcrop.so
 *
 */

public class CropUtils {

    private static final String TAG = CropUtils.class.getSimpleName();

    public enum Error {

        UNKNOWN_ERROR(-1, "Unknown Error"),

        NO_ERROR(0, "No error"),

        OUT_OF_MEMORY_ERROR(1, "Error while processing the image"),

        IO_ERROR(2, "Error while reading a file"),

        OPENCV_ERROR(3, "Image processing error");

        /**
         * Filled in the static block after all the constants exist, because an enum constructor
         * may not touch the enum's static fields.
         */
        private static final Map<Integer, Error> intToError = new HashMap<>();

        private int errorCode;
        private String errorMessage;

        public int getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        Error(int errorCode, String errorMessage) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        /**
         * Unknown codes fall back to UNKNOWN_ERROR: fromInt(2) gives IO_ERROR, and fromInt(7)
         * gives UNKNOWN_ERROR.
         */
        public static Error fromInt(int i) {
            Error type = intToError.get(i);
            if(type == null)
                type = UNKNOWN_ERROR;
            return type;
        }

        static {
            for (Error error : Error.values()) {
                intToError.put(error.getErrorCode(), error);
            }
        }

    }

    static {
        System.loadLibrary("crop");
    }

    public static native float[] detectEdges(String fileName);

    private static native byte[] warpAndReturnImage(Bitmap inputBitmap,
                                             int resolutionMaxX, int resolutionMaxY,
                                             float[] srcPoints);

    /**
     * A null array throws at .length, and bytes BitmapFactory cannot decode yield null.
     */
    private static Bitmap createBitmapFromJpegOutput(byte[] jpegOutput) {
        return BitmapFactory.decodeByteArray(jpegOutput, 0, jpegOutput.length);
    }

    public static native float warpAndSaveImageOnDisk(
            String filename, float[] srcPoints, String savedFilename,
            String previewFilename, boolean preRotate, int postRotate,
            int maxResolution, int previewResolution);

    public static native int loadImageInMemory(byte[] imageData, int imageDataLength, String imageFilePath, float zoomFactor, boolean preRotate, int maxMagnifiedResolution, int displayImageResolution, String displayImagePath, String magnifiedImagePath);

    /**
     * Takes the same arguments as loadImageInMemory; only the returned int is mapped to an Error.
     */
    public static Error loadScanInMemory(byte[] imageData, int imageDataLength, String imageFilePath, float zoomFactor, boolean preRotate, int maxMagnifiedResolution, int displayImageResolution, String displayImagePath, String magnifiedImagePath) {
        return Error.fromInt(loadImageInMemory(imageData, imageDataLength, imageFilePath, zoomFactor, preRotate, maxMagnifiedResolution, displayImageResolution, displayImagePath, magnifiedImagePath));
    }

    public static native byte[] cropViewGetMagnifiedPreview(float uRatio, float tRatio, int desiredResolution);

    /**
     * Only normalized ratios and a size are passed, with no image, so the sampled image comes from
     * state held on the native side.
     */
    public static Bitmap getMagnifiedPreview(float uRatio, float tRatio, int desiredResolution) {
        byte[] jpegOutput = cropViewGetMagnifiedPreview(uRatio, tRatio, desiredResolution);
        return createBitmapFromJpegOutput(jpegOutput);
    }

    public static native void cropViewCleanupImageFromMemory();

    /**
     * Passes the bitmap's own width and height as the resolution limits.
     */
    public static Bitmap warpAndReturnBitmap(Bitmap inputBitmap, float[] srcPoints) {
        byte[] jpegOutput = warpAndReturnImage(inputBitmap, inputBitmap.getWidth(), inputBitmap.getHeight(), srcPoints);
        return createBitmapFromJpegOutput(jpegOutput);
    }
}
