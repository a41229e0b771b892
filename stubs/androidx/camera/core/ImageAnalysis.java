// Stand-in for CameraX (androidx.camera:camera-core, not served here): the analysis use case.
// Each frame of its camera reaches the analyzer, on the analyzer's executor, as a YUV_420_888
// ImageProxy over the test's I420 bytes (three planes, pixel stride 1, full crop). The camera
// has one buffer for it: delivery waits until the analyzer closes the image.
package androidx.camera.core;

import android.graphics.Rect;
import android.util.Size;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private Executor executor;
    private Analyzer analyzer;

    private ImageAnalysis() {
    }

    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public synchronized void clearAnalyzer() {
        executor = null;
        analyzer = null;
    }

    @Override
    protected boolean onFrame(int width, int height, byte[] i420) {
        final Executor target;
        final Analyzer consumer;
        synchronized (this) {
            target = executor;
            consumer = analyzer;
        }
        if (consumer == null) {
            return false;
        }
        final FrameImage image = new FrameImage(width, height, i420);
        try {
            target.execute(() -> consumer.analyze(image));
            return image.released.await(5, TimeUnit.SECONDS);
        } catch (RejectedExecutionException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** The analysis frame size follows what the test delivers: the target is only taken. */
    public static final class Builder {
        /**
         * The strategy is dropped: delivery always waits for the analyzer to close each image.
         * This is unlike CameraX, where STRATEGY_KEEP_ONLY_LATEST keeps only the newest pending
         * frame instead of holding the camera back.
         */
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public Builder setTargetResolution(Size resolution) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }

    private static final class FrameImage implements ImageProxy {
        final CountDownLatch released = new CountDownLatch(1);
        private final int width;
        private final int height;
        private final PlaneProxy[] planes;

        FrameImage(int width, int height, byte[] i420) {
            this.width = width;
            this.height = height;
            int luma = width * height;
            int chroma = (width / 2) * (height / 2);
            planes = new PlaneProxy[] {
                plane(ByteBuffer.wrap(i420, 0, luma).slice(), width),
                plane(ByteBuffer.wrap(i420, luma, chroma).slice(), width / 2),
                plane(ByteBuffer.wrap(i420, luma + chroma, chroma).slice(), width / 2),
            };
        }

        private static PlaneProxy plane(final ByteBuffer buffer, final int rowStride) {
            return new PlaneProxy() {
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

        @Override
        public void close() {
            released.countDown();
        }

        @Override
        public Rect getCropRect() {
            return new Rect(0, 0, width, height);
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public PlaneProxy[] getPlanes() {
            return planes;
        }
    }
}
