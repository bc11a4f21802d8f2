package standin;

import android.graphics.ImageFormat;
import android.media.Image;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.LifecycleOwner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for the device's camera, which Robolectric lacks, set for every run in
 * robolectric.properties: binding CameraX's use cases to a lifecycle needs no camera. While a code
 * is shown (show), the analyzer that the screen set on its ImageAnalysis gets frames of it, about
 * ten a second, on the executor that the screen gave; as with STRATEGY_KEEP_ONLY_LATEST, the next
 * frame comes once the last one is closed. A frame is a YUV_420_888 image of the code drawn as a
 * CODE_128 barcode, its luminance in plane 0.
 */
@Implements(ProcessCameraProvider.class)
public class CameraStandIn {

    private static final int WIDTH = 1280, HEIGHT = 720;
    private static final AtomicBoolean frameOpen = new AtomicBoolean();
    private static volatile String shown;
    private static volatile ImageAnalysis.Analyzer analyzer;
    private static volatile Executor analyzerExecutor;
    private static ScheduledExecutorService sensor;

    /** What the camera sees from now on: code as a barcode, or nothing when code is null. */
    public static void show(String code) {
        shown = code;
    }

    /** A device's camera at the app's start: bound to nothing and seeing nothing. */
    static void reset() {
        shown = null;
        analyzer = null;
        analyzerExecutor = null;
        frameOpen.set(false);
    }

    @Implementation
    protected Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) throws Exception {
        for (UseCase useCase : useCases) {
            if (useCase instanceof ImageAnalysis) {
                analyzer = (ImageAnalysis.Analyzer) subscribed(useCase, "mSubscribedAnalyzer");
                analyzerExecutor = (Executor) subscribed(useCase, "mSubscribedAnalyzerExecutor");
            }
        }
        if (sensor == null) {
            sensor = Executors.newSingleThreadScheduledExecutor(run -> {
                Thread thread = new Thread(run, "camera");
                thread.setDaemon(true);
                return thread;
            });
            sensor.scheduleWithFixedDelay(CameraStandIn::capture, 0, 100, TimeUnit.MILLISECONDS);
        }
        return null;
    }

    private static Object subscribed(UseCase analysis, String name) throws Exception {
        Field field = ImageAnalysis.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(analysis);
    }

    /** Hands the analyzer a frame of what is shown when it runs, unless the last one is still open. */
    private static void capture() {
        Executor executor = analyzerExecutor;
        if (shown == null || executor == null || !frameOpen.compareAndSet(false, true)) return;
        executor.execute(() -> {
            String code = shown;
            ImageAnalysis.Analyzer to = analyzer;
            if (code == null || to == null) {
                frameOpen.set(false);
                return;
            }
            try {
                to.analyze(frame(code));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The code drawn black on white across the frame; chroma is neutral. */
    private static ImageProxy frame(String code) throws ReflectiveOperationException {
        BitMatrix bars = new Code128Writer().encode(code, BarcodeFormat.CODE_128, WIDTH, HEIGHT);
        ByteBuffer luma = ByteBuffer.allocateDirect(WIDTH * HEIGHT);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) luma.put(y * WIDTH + x, bars.get(x, y) ? 0 : (byte) 255);
        }
        ByteBuffer chroma = ByteBuffer.allocateDirect(WIDTH * HEIGHT / 4);
        while (chroma.hasRemaining()) chroma.put((byte) 128);
        chroma.rewind();
        Image image = new Frame(new Image.Plane[]{plane(luma, WIDTH), plane(chroma, WIDTH / 2), plane(chroma.duplicate(), WIDTH / 2)});
        // CameraX's own wrapper of a camera's image, as an ImageReader's frames get.
        Constructor<?> proxy = Class.forName("androidx.camera.core.AndroidImageProxy").getDeclaredConstructor(Image.class);
        proxy.setAccessible(true);
        return (ImageProxy) proxy.newInstance(image);
    }

    private static Image.Plane plane(ByteBuffer buffer, int rowStride) {
        return new Image.Plane() {
            @Override
            public int getRowStride() {
                return rowStride;
            }

            @Override
            public int getPixelStride() {
                return 1;
            }

            @Override
            public ByteBuffer getBuffer() {
                return buffer;
            }
        };
    }

    private static final class Frame extends Image {
        private final Plane[] planes;
        private final long timestamp = System.nanoTime();

        Frame(Plane[] planes) {
            this.planes = planes;
            mIsImageValid = true;
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return WIDTH;
        }

        @Override
        public int getHeight() {
            return HEIGHT;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
            mIsImageValid = false;
            frameOpen.set(false);
        }
    }
}
