// Stand-in for CameraX (androidx.camera:camera-core, not served here): the still capture use
// case. A capture writes the JPEG that the test set on the bound camera (StandInCamera.setStill)
// to the output file; with no image, no camera or a failed write it reports the error instead.
package androidx.camera.core;

import android.util.Size;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MAXIMIZE_QUALITY = 0;
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;
    public static final int FLASH_MODE_AUTO = 0;
    public static final int FLASH_MODE_ON = 1;
    public static final int FLASH_MODE_OFF = 2;
    public static final int ERROR_FILE_IO = 1;
    public static final int ERROR_CAPTURE_FAILED = 2;
    public static final int ERROR_INVALID_CAMERA = 4;

    private volatile int flashMode;

    private ImageCapture(int flashMode) {
        this.flashMode = flashMode;
    }

    public void setFlashMode(int flashMode) {
        this.flashMode = flashMode;
    }

    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        StandInCamera bound = camera;
        if (bound == null) {
            fail(executor, callback, ERROR_INVALID_CAMERA, "Not bound to a valid Camera", null);
            return;
        }
        byte[] jpeg = bound.capture(flashMode);
        if (jpeg == null) {
            fail(executor, callback, ERROR_CAPTURE_FAILED, "The camera gave no image", null);
            return;
        }
        try (FileOutputStream output = new FileOutputStream(options.file)) {
            output.write(jpeg);
        } catch (IOException e) {
            fail(executor, callback, ERROR_FILE_IO, "Failed to write the image", e);
            return;
        }
        OutputFileResults results = new OutputFileResults();
        executor.execute(() -> callback.onImageSaved(results));
    }

    private static void fail(Executor executor, OnImageSavedCallback callback, int error,
            String message, Throwable cause) {
        ImageCaptureException exception = new ImageCaptureException(error, message, cause);
        executor.execute(() -> callback.onError(exception));
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    public static final class OutputFileOptions {
        final File file;

        OutputFileOptions(File file) {
            this.file = file;
        }

        public static final class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    public static final class OutputFileResults {
        OutputFileResults() {
        }
    }

    /**
     * The stand-in writes the test's JPEG as given: the capture mode and the target size are only
     * taken, but a target resolution and a target aspect ratio together are refused, as CameraX does.
     */
    public static final class Builder {
        private int flashMode = FLASH_MODE_OFF;
        private boolean hasResolution;
        private boolean hasAspectRatio;

        public Builder setCaptureMode(int captureMode) {
            return this;
        }

        public Builder setFlashMode(int flashMode) {
            this.flashMode = flashMode;
            return this;
        }

        public Builder setTargetResolution(Size resolution) {
            hasResolution = true;
            return this;
        }

        public Builder setTargetAspectRatio(int aspectRatio) {
            hasAspectRatio = true;
            return this;
        }

        public ImageCapture build() {
            if (hasResolution && hasAspectRatio) {
                throw new IllegalArgumentException(
                    "Cannot use both setTargetResolution and setTargetAspectRatio on the same config.");
            }
            return new ImageCapture(flashMode);
        }
    }
}
