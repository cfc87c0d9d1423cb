/*
 * Static helpers for connectivity callbacks, dp-to-pixel conversion, reading a big-endian int from
 * bytes, picking the API base URL from a string resource, and turning CameraX frames into JPEG
 * bytes. The main path is toJpegBytes: it copies JPEG frames directly and repacks YUV_420_888
 * frames as NV21 first, and both branches call needsCrop to decide whether the frame's crop rect
 * must be applied. The class keeps no state and works only on its arguments and system services.
 */
package io.talbevo.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Size;

import androidx.camera.core.ImageProxy;

import io.talbevo.sdk.R;
import io.talbevo.sdk.core.utils.ConnectivityCallback;
import io.talbevo.sdk.core.utils.Logger;
import io.talbevo.sdk.core.utils.SdkException;
import io.talbevo.sdk.core.utils.SdkException.ErrorCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class SdkUtils {
    /**
     * Asks the ConnectivityManager for updates about networks that offer internet over Wi-Fi or
     * cellular. Any exception is logged and swallowed, so the caller gets no signal that
     * registration failed.
     */
    public static void registerNetworkCallback(Activity context, ConnectivityCallback networkCallback) {
        try {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);

            ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
            connectivityManager.registerNetworkCallback(
                    builder.build(),
                    networkCallback);
        } catch (Exception e) {
            Logger.log("IOUtils", e);
        }
    }

    /**
     * Expects the same callback object that was passed to registerNetworkCallback. A platform
     * exception, for example for a callback that was never registered, is logged and not rethrown.
     */
    public static void unregisterNetworkCallback(Activity context, ConnectivityCallback networkCallback) {
        try {
            ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
            connectivityManager.unregisterNetworkCallback(networkCallback);
        } catch (Exception e) {
            Logger.log("IOUtils", e);
        }
    }

    public static final int dpToPx(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        // The cast truncates toward zero: 10 dp at density 2.625 gives 26.25 and returns 26.
        return (int) (dp * density);
    }

    /**
     * Reads the first size bytes as big-endian, so {0x01, 0x02} with size 2 gives 0x0102 = 258. A
     * size above 4 returns 0, and so does a size of 0 or less. With size 4, a leading byte of 0x80
     * or more gives a negative int.
     */
    public static int bytesToInt(byte[] bytes, int size) {
        if (size > 4) return 0;
        int result = 0;
        for (int i = 0; i < size; i++) {
            result <<= 8;
            // Masking with 0xFF stops sign extension, so byte -1 adds 255 instead of setting every
            // bit of the result.
            result |= (int) bytes[i] & 0xFF;
        }

        return result;
    }

    /**
     * Gets api's base url
     * @param context: context
     * @return url: api's url
     */
    public static String getBaseUrl(Context context) {
        String url = context.getString(R.string.uq_api_base_url);
        // The slash is added before the comparison below, so a resource value with or without it
        // matches the same known URL.
        if (!url.endsWith("/")) {
            url += "/";
        }
        // Unknown hosts fall back to the development url
        if (!"https://id.dev.idverify.example/".equalsIgnoreCase(url)
                && !"https://id.idverify.example/".equalsIgnoreCase(url)) {
            url = "https://id.dev.idverify.example/";
        }
        return url;
    }

    /**
     * Converts a JPEG or YUV 420_888 image from CameraX API to JPEG, cropped to its crop rect when needed.
     * @param image: Image in JPEG or YUV 420_888 format
     * @return byte array of image, or null for any other format
     * @throws SdkException thrown in case couldn't convert image
     */
    public static byte[] toJpegBytes(
            ImageProxy image
    ) throws SdkException {
        byte[] data = null;
        // A JPEG frame arrives as one encoded plane. Its bytes are copied out and re-encoded only
        // when a crop is needed.
        if (image.getFormat() == ImageFormat.JPEG) {
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            data = new byte[buffer.capacity()];
            buffer.rewind();
            buffer.get(data);
            if (needsCrop(image)) {
                Rect cropRect = image.getCropRect();
                if (cropRect != null) {
                    Bitmap bitmap;
                    try {
                        BitmapRegionDecoder bitmapRegionDecoder = BitmapRegionDecoder.newInstance(
                                data, 0, data.length, false);
                        // Only the crop region is decoded, and it is re-encoded at quality 100, so
                        // the returned JPEG holds just the crop rect's pixels.
                        bitmap = bitmapRegionDecoder.decodeRegion(cropRect, new BitmapFactory.Options());
                        bitmapRegionDecoder.recycle();
                    } catch (IllegalArgumentException e) {
                        throw new SdkException("Decode byte array failed with illegal argument." + e,
                                ErrorCode.DECODE_FAILED);
                    } catch (IOException e) {
                        throw new SdkException("Decode byte array failed.", ErrorCode.DECODE_FAILED);
                    }

                    if (bitmap == null) {
                        throw new SdkException("Decode byte array failed.", ErrorCode.DECODE_FAILED);
                    }

                    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream)) {
                        throw new SdkException("Encode bitmap failed.", ErrorCode.ENCODE_FAILED);
                    }
                    bitmap.recycle();
                    data = outStream.toByteArray();
                }
            }
        } else if (image.getFormat() == ImageFormat.YUV_420_888) {
            ImageProxy.PlaneProxy yPlane = image.getPlanes()[0];
            ImageProxy.PlaneProxy uPlane = image.getPlanes()[1];
            ImageProxy.PlaneProxy vPlane = image.getPlanes()[2];

            ByteBuffer yBuffer = yPlane.getBuffer();
            ByteBuffer uBuffer = uPlane.getBuffer();
            ByteBuffer vBuffer = vPlane.getBuffer();
            yBuffer.rewind();
            uBuffer.rewind();
            vBuffer.rewind();

            int ySize = yBuffer.remaining();

            int position = 0;
            byte[] nv21 = new byte[ySize + image.getWidth() * image.getHeight() / 2];

            // Add the full y buffer to the array. If rowStride > 1, some padding may be skipped.
            for (int row = 0; row < image.getHeight(); row++) {
                yBuffer.get(nv21, position, image.getWidth());
                position += image.getWidth();
                // Skips row padding. With width 640 and row stride 704, the position is 640 after
                // the read and moves to 704, the start of the next row. The min with ySize keeps
                // the last row, which may lack padding, from moving past the buffer end.
                yBuffer.position(
                        Math.min(ySize, yBuffer.position() - image.getWidth() + yPlane.getRowStride()));
            }

            int chromaHeight = image.getHeight() / 2;
            int chromaWidth = image.getWidth() / 2;
            int vRowStride = vPlane.getRowStride();
            int uRowStride = uPlane.getRowStride();
            int vPixelStride = vPlane.getPixelStride();
            int uPixelStride = uPlane.getPixelStride();

            // Interleave the u and v frames, filling up the rest of the buffer. Use two line buffers to
            // perform faster bulk gets from the byte buffers.
            byte[] vLineBuffer = new byte[vRowStride];
            byte[] uLineBuffer = new byte[uRowStride];
            for (int row = 0; row < chromaHeight; row++) {
                // Reading at most the remaining bytes handles a final chroma row that is shorter
                // than the row stride.
                vBuffer.get(vLineBuffer, 0, Math.min(vRowStride, vBuffer.remaining()));
                uBuffer.get(uLineBuffer, 0, Math.min(uRowStride, uBuffer.remaining()));
                int vLineBufferPosition = 0;
                int uLineBufferPosition = 0;
                for (int col = 0; col < chromaWidth; col++) {
                    // NV21 stores V before U. With pixel stride 2, samples sit at line indices 0,
                    // 2, 4, so a chroma width of 320 reads up to index 638.
                    nv21[position++] = vLineBuffer[vLineBufferPosition];
                    nv21[position++] = uLineBuffer[uLineBufferPosition];
                    vLineBufferPosition += vPixelStride;
                    uLineBufferPosition += uPixelStride;
                }
            }

            int width = image.getWidth(), height = image.getHeight();

            try {
                Rect cropWindow = null;
                if (needsCrop(image)) {
                    cropWindow = image.getCropRect();
                }

                // The crop rect, or the full frame when no crop is needed, limits the area
                // compressToJpeg encodes. YUV frames are therefore cropped without a bitmap step.
                try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                    YuvImage yuv = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
                    if (!yuv.compressToJpeg(
                            cropWindow == null ? new Rect(0, 0, width, height) : cropWindow,
                            100,
                            outputStream)) {
                        throw new SdkException("YuvImage failed to encode jpeg.", ErrorCode.ENCODE_FAILED);
                    }
                    return outputStream.toByteArray();
                }
            } catch (Exception e) {
                // Any exception here, including the encode failure thrown above, is rethrown as an
                // SdkException carrying only the original message.
                throw new SdkException(e.getMessage());
            }
        }
        // Reached for JPEG frames with the copied or cropped bytes. For any format other than JPEG
        // or YUV_420_888 it returns null.
        return data;
    }

    public static boolean needsCrop(ImageProxy imageProxy) {
        // Only sizes are compared. A crop rect as large as the frame returns false whatever its
        // offset, and any differently sized rect returns true.
        Size imageSize = new Size(imageProxy.getWidth(), imageProxy.getHeight());
        Size cropSize = new Size(imageProxy.getCropRect().width(), imageProxy.getCropRect().height());
        return !cropSize.equals(imageSize);
    }
}
