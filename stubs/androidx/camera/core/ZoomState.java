// Stand-in for CameraX (androidx.camera:camera-core, not served here): a camera's zoom.
package androidx.camera.core;

public interface ZoomState {
    float getZoomRatio();

    float getMinZoomRatio();

    float getMaxZoomRatio();
}
