// Stand-in for CameraX's lifecycle provider (androidx.camera:camera-lifecycle, not served here):
// the process's cameras are the ids that Android's CameraManager lists, each a StandInCamera;
// binding picks the first camera the selector leaves and binds the use cases to it.
package androidx.camera.lifecycle;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.StandInCamera;
import androidx.camera.core.UseCase;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ProcessCameraProvider {
    private static ProcessCameraProvider instance;

    private final Context context;
    private final Map<String, StandInCamera> cameras = new LinkedHashMap<>();

    private ProcessCameraProvider(Context context) {
        this.context = context;
    }

    /** One provider for the application; a new application (a new test) gets a new one. */
    public static synchronized ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new ProcessCameraProvider(application);
        }
        ResolvableFuture<ProcessCameraProvider> future = ResolvableFuture.create();
        future.set(instance);
        return future;
    }

    public synchronized List<CameraInfo> getAvailableCameraInfos() {
        CameraManager manager = context.getSystemService(CameraManager.class);
        List<CameraInfo> infos = new ArrayList<>();
        try {
            for (String id : manager.getCameraIdList()) {
                StandInCamera camera = cameras.get(id);
                if (camera == null) {
                    camera = new StandInCamera(id, manager.getCameraCharacteristics(id));
                    cameras.put(id, camera);
                }
                infos.add(camera);
            }
        } catch (CameraAccessException e) {
            throw new IllegalStateException("Unable to list the cameras", e);
        }
        return infos;
    }

    /**
     * Unlike CameraX, this stub checks neither the thread nor the lifecycle beyond DESTROYED: the
     * use cases are bound at once, whatever the owner's state, and stay bound after the owner is
     * destroyed until unbindAll runs, while CameraX opens the camera only once the lifecycle
     * starts and unbinds when it is destroyed.
     */
    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            throw new IllegalArgumentException("Trying to create use case mediator with destroyed lifecycle.");
        }
        List<CameraInfo> found = selector.filter(getAvailableCameraInfos());
        if (found.isEmpty()) {
            throw new IllegalArgumentException("Provided camera selector unable to resolve a camera for the given use case");
        }
        StandInCamera camera = (StandInCamera) found.get(0);
        camera.bind(Arrays.asList(useCases));
        return camera;
    }

    public void unbindAll() {
        List<StandInCamera> all;
        synchronized (this) {
            all = new ArrayList<>(cameras.values());
        }
        for (StandInCamera camera : all) {
            camera.unbindAll();
        }
    }
}
