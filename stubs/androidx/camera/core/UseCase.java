// Stand-in for CameraX (androidx.camera:camera-core, not served here): what is bound to a
// camera. StandInCamera hands each bound use case the frames that the test delivers.
package androidx.camera.core;

public abstract class UseCase {
    /** The camera this use case is bound to, or null. */
    volatile StandInCamera camera;

    void bindTo(StandInCamera target) {
        if (camera != null && camera != target) {
            throw new IllegalStateException("Use case " + this + " already bound to a different camera");
        }
        camera = target;
    }

    void unbind() {
        camera = null;
        onUnbound();
    }

    /** A frame of the bound camera; true when an analyzer took and released it. */
    protected boolean onFrame(int width, int height, byte[] i420) {
        return false;
    }

    protected void onUnbound() {
    }
}
