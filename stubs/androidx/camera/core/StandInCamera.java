// Stand-in for the camera device behind CameraX (androidx.camera is not served here, and the
// device is hardware): one for each camera id that Android's CameraManager lists (in tests,
// Robolectric's, which the test fills with each camera's characteristics). It is the Camera,
// its CameraInfo and its CameraControl: facing, flash unit, zoom range (CONTROL_ZOOM_RATIO_RANGE,
// else 1x) and the stream limit (three use cases on a LEGACY device, four otherwise) come from
// the characteristics. What the lens sees is what the test hands it: deliverFrame gives the bound
// use cases an I420 frame, setStill the JPEG that a still capture writes.
package androidx.camera.core;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.util.Range;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.ArrayList;
import java.util.List;

public final class StandInCamera implements Camera, CameraInfo, CameraControl {
    private static volatile StandInCamera bound;

    private final String id;
    private final CameraCharacteristics characteristics;
    private final float minZoom;
    private final float maxZoom;
    private final MutableLiveData<ZoomState> zoomState;
    private final List<UseCase> useCases = new ArrayList<>();
    private volatile boolean torch;
    private volatile byte[] still;
    private volatile boolean flashFired;

    public StandInCamera(String id, CameraCharacteristics characteristics) {
        this.id = id;
        this.characteristics = characteristics;
        Range<Float> range = characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
        minZoom = range == null ? 1f : range.getLower();
        maxZoom = range == null ? 1f : range.getUpper();
        zoomState = new MutableLiveData<>(zoom(Math.max(1f, minZoom)));
    }

    /** The camera that use cases are bound to now, or null. */
    public static StandInCamera bound() {
        return bound;
    }

    public String id() {
        return id;
    }

    public CameraCharacteristics characteristics() {
        return characteristics;
    }

    // What the lens sees, given by the test.

    /** The JPEG that the next still captures write. */
    public void setStill(byte[] jpeg) {
        still = jpeg;
    }

    /**
     * Hands a frame (I420: the Y plane, then U and V at half size) to the bound use cases, on
     * the main thread as the preview's surface is there; true when an analyzer took and closed it.
     */
    public boolean deliverFrame(int width, int height, byte[] i420) {
        List<UseCase> targets;
        synchronized (this) {
            targets = new ArrayList<>(useCases);
        }
        boolean analysed = false;
        for (UseCase useCase : targets) {
            analysed |= useCase.onFrame(width, height, i420);
        }
        return analysed;
    }

    // What the device was told, read by the test.

    public boolean torchOn() {
        return torch;
    }

    public boolean flashFired() {
        return flashFired;
    }

    byte[] capture(int flashMode) {
        flashFired = flashMode == ImageCapture.FLASH_MODE_ON && hasFlashUnit();
        return still;
    }

    // Binding, for ProcessCameraProvider.

    public synchronized void bind(List<UseCase> added) {
        int limit = Integer.valueOf(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)
            .equals(characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)) ? 3 : 4;
        if (useCases.size() + added.size() > limit) {
            throw new IllegalArgumentException(
                "No supported surface combination is found for camera device - Id : " + id);
        }
        for (UseCase useCase : added) {
            useCase.bindTo(this);
            useCases.add(useCase);
        }
        bound = this;
    }

    /** Closes the camera: its use cases are unbound, the torch goes off and the zoom resets. */
    public void unbindAll() {
        List<UseCase> released;
        synchronized (this) {
            released = new ArrayList<>(useCases);
            useCases.clear();
            if (bound == this) {
                bound = null;
            }
        }
        for (UseCase useCase : released) {
            useCase.unbind();
        }
        if (!released.isEmpty()) {
            torch = false;
            zoomState.setValue(zoom(Math.max(1f, minZoom)));
        }
    }

    private synchronized boolean active() {
        return !useCases.isEmpty();
    }

    // Camera

    @Override
    public CameraControl getCameraControl() {
        return this;
    }

    @Override
    public CameraInfo getCameraInfo() {
        return this;
    }

    // CameraInfo

    @Override
    public LiveData<ZoomState> getZoomState() {
        return zoomState;
    }

    @Override
    public boolean hasFlashUnit() {
        return Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
    }

    @Override
    public int getLensFacing() {
        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        return facing == null ? -1 : facing;
    }

    // CameraControl

    @Override
    public ListenableFuture<Void> enableTorch(boolean on) {
        if (!active()) {
            return failed(new IllegalStateException("Camera is not active."));
        }
        if (!hasFlashUnit()) {
            return failed(new IllegalStateException("No flash unit"));
        }
        torch = on;
        return done();
    }

    @Override
    public ListenableFuture<Void> setZoomRatio(float ratio) {
        if (!active()) {
            return failed(new IllegalStateException("Camera is not active."));
        }
        if (ratio < minZoom || ratio > maxZoom) {
            return failed(new IllegalArgumentException(
                "Requested zoomRatio " + ratio + " is not within valid range [" + minZoom + " , " + maxZoom + "]"));
        }
        zoomState.setValue(zoom(ratio));
        return done();
    }

    private ZoomState zoom(final float ratio) {
        return new ZoomState() {
            @Override
            public float getZoomRatio() {
                return ratio;
            }

            @Override
            public float getMinZoomRatio() {
                return minZoom;
            }

            @Override
            public float getMaxZoomRatio() {
                return maxZoom;
            }
        };
    }

    private static ListenableFuture<Void> done() {
        ResolvableFuture<Void> future = ResolvableFuture.create();
        future.set(null);
        return future;
    }

    private static ListenableFuture<Void> failed(Throwable error) {
        ResolvableFuture<Void> future = ResolvableFuture.create();
        future.setException(error);
        return future;
    }
}
