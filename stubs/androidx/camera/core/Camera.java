// Stand-in for CameraX (androidx.camera:camera-core, not served here): a camera that use cases
// are bound to. StandInCamera is the only one.
package androidx.camera.core;

public interface Camera {
    CameraControl getCameraControl();

    CameraInfo getCameraInfo();
}
