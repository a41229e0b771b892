// Stand-in for CameraX (androidx.camera:camera-core, not served here): what a camera is, read
// from its Camera2 characteristics by StandInCamera.
package androidx.camera.core;

import androidx.lifecycle.LiveData;

public interface CameraInfo {
    LiveData<ZoomState> getZoomState();

    boolean hasFlashUnit();

    int getLensFacing();
}
