// Stand-in for CameraX (androidx.camera:camera-core, not served here): the controls of a bound
// camera. StandInCamera carries them out.
package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

public interface CameraControl {
    ListenableFuture<Void> enableTorch(boolean torch);

    ListenableFuture<Void> setZoomRatio(float ratio);
}
