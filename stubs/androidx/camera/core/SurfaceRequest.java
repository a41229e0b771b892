// Stand-in for CameraX (androidx.camera:camera-core, not served here): a preview's request for
// a surface, made when the bound camera streams its first frame to the preview; cancelled when
// the preview is unbound or its surface provider changes.
package androidx.camera.core;

import android.util.Size;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public final class SurfaceRequest {
    private final Size resolution;
    private final List<Runnable> cancellationListeners = new ArrayList<>();
    private boolean cancelled;

    SurfaceRequest(Size resolution) {
        this.resolution = resolution;
    }

    public Size getResolution() {
        return resolution;
    }

    public void addRequestCancellationListener(Executor executor, Runnable listener) {
        if (cancelled) {
            executor.execute(listener);
        } else {
            cancellationListeners.add(() -> executor.execute(listener));
        }
    }

    void cancel() {
        if (cancelled) {
            return;
        }
        cancelled = true;
        for (Runnable listener : cancellationListeners) {
            listener.run();
        }
        cancellationListeners.clear();
    }
}
