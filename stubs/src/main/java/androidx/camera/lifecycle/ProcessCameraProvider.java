/*
 * Stand-in for CameraX's ProcessCameraProvider: these machines have no camera. While use cases are
 * bound it feeds the JPEG files of the folder named by the system property talbevo.camera.frames
 * (in name order, round and round) to the analyzer set on the bound ImageAnalysis, one frame at a
 * time on that analyzer's executor, as JPEG ImageProxy frames (rotation 0, crop = whole frame). The
 * camera it returns has a torch whose state follows enableTorch.
 */
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.TorchState;
import androidx.camera.core.UseCase;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.utils.ExifData;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import javax.imageio.ImageIO;

public final class ProcessCameraProvider {
    /** Kotlin callers reach getInstance through the companion of the real class. */
    public static final Companion Companion = new Companion();
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();
    private Thread feeder;

    public static final class Companion {
        public ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
            return Futures.immediateFuture(INSTANCE);
        }
    }

    /**
     * In this class the lifecycle owner and the selector are ignored: frames flow at once and stop
     * only at unbindAll or the next ImageAnalysis bind, whereas CameraX ties use cases to the
     * owner's lifecycle and throws when no camera matches the selector.
     */
    public synchronized Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        for (UseCase useCase : useCases) {
            if (useCase instanceof ImageAnalysis) {
                ImageAnalysis.Analyzer analyzer = field(useCase, "mSubscribedAnalyzer");
                Executor executor = field(useCase, "mSubscribedAnalyzerExecutor");
                unbindAll();
                feeder = new Thread(() -> feed(analyzer, executor), "camera-stand-in");
                feeder.setDaemon(true);
                feeder.start();
            }
        }
        MutableLiveData<Integer> torch = new MutableLiveData<>(TorchState.OFF);
        return (Camera) Proxy.newProxyInstance(Camera.class.getClassLoader(),
                new Class<?>[] {Camera.class, CameraControl.class, CameraInfo.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getCameraControl": case "getCameraInfo": return proxy;
                        case "getTorchState": return torch;
                        // Every camera in this class reports a flash unit, while CameraX reports
                        // what the device actually has.
                        case "hasFlashUnit": return true;
                        case "enableTorch":
                            torch.postValue((Boolean) args[0] ? TorchState.ON : TorchState.OFF);
                            return Futures.immediateFuture(null);
                        // Any other camera, control or info call gives null here, where CameraX
                        // returns real values, such as futures for zoom or focus.
                        default: return null;
                    }
                });
    }

    public synchronized void unbindAll() {
        if (feeder != null) {
            feeder.interrupt();
            feeder = null;
        }
    }

    private static void feed(ImageAnalysis.Analyzer analyzer, Executor executor) {
        File[] files = new File(System.getProperty("talbevo.camera.frames", "")).listFiles((dir, name) -> name.endsWith(".jpg"));
        if (files == null || files.length == 0 || analyzer == null) return;
        Arrays.sort(files);
        try {
            while (!Thread.currentThread().isInterrupted()) {
                for (File file : files) {
                    JpegFrame frame = new JpegFrame(Files.readAllBytes(file.toPath()));
                    executor.execute(() -> analyzer.analyze(frame));
                    frame.closed.await();
                    Thread.sleep(20);
                }
            }
        } catch (Exception e) {
            // unbound (interrupted) or the analyzer's executor was shut down: the camera stops
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) {
        try {
            Field field = ImageAnalysis.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One JPEG frame as CameraX hands it to an analyzer. */
    private static final class JpegFrame implements ImageProxy, ImageProxy.PlaneProxy, ImageInfo {
        final CountDownLatch closed = new CountDownLatch(1);
        private final byte[] data;
        private final int width;
        private final int height;
        private Rect cropRect;

        JpegFrame(byte[] data) throws java.io.IOException {
            this.data = data;
            java.awt.image.BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            width = image.getWidth();
            height = image.getHeight();
            cropRect = new Rect(0, 0, width, height);
        }

        @Override public void close() { closed.countDown(); }
        @Override public Rect getCropRect() { return cropRect; }
        @Override public void setCropRect(Rect rect) { cropRect = rect; }
        @Override public int getFormat() { return ImageFormat.JPEG; }
        @Override public int getHeight() { return height; }
        @Override public int getWidth() { return width; }
        @Override public PlaneProxy[] getPlanes() { return new PlaneProxy[] {this}; }
        @Override public ImageInfo getImageInfo() { return this; }
        /**
         * This frame gives null for getImage, while CameraX gives the android.media.Image behind
         * the proxy.
         */
        @Override public Image getImage() { return null; }
        @Override public int getRowStride() { return 0; }
        @Override public int getPixelStride() { return 0; }
        @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(data); }
        @Override public TagBundle getTagBundle() { return TagBundle.emptyBundle(); }
        @Override public long getTimestamp() { return System.nanoTime(); }
        @Override public int getRotationDegrees() { return 0; }
        @Override public void populateExifData(ExifData.Builder builder) { }
    }
}
