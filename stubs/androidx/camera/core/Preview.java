// Stand-in for CameraX (androidx.camera:camera-core, not served here): the preview use case.
// When its camera streams a frame and a surface provider is set, the provider gets a
// SurfaceRequest (once per binding and provider); unbinding or a new provider cancels it.
package androidx.camera.core;

import android.util.Size;

public final class Preview extends UseCase {
    public interface SurfaceProvider {
        void onSurfaceRequested(SurfaceRequest request);
    }

    private SurfaceProvider surfaceProvider;
    private SurfaceRequest request;

    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider provider) {
        cancelRequest();
        surfaceProvider = provider;
    }

    @Override
    protected boolean onFrame(int width, int height, byte[] i420) {
        if (surfaceProvider != null && request == null) {
            request = new SurfaceRequest(new Size(width, height));
            surfaceProvider.onSurfaceRequested(request);
        }
        return false;
    }

    @Override
    protected void onUnbound() {
        cancelRequest();
    }

    private void cancelRequest() {
        if (request != null) {
            SurfaceRequest cancelled = request;
            request = null;
            cancelled.cancel();
        }
    }

    /** The frames keep the size the test gives them: the target aspect ratio is only taken. */
    public static final class Builder {
        public Builder setTargetAspectRatio(int aspectRatio) {
            return this;
        }

        public Preview build() {
            return new Preview();
        }
    }
}
