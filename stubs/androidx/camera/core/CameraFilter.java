// Stand-in for CameraX (androidx.camera:camera-core, not served here): narrows the cameras a
// selector may pick.
package androidx.camera.core;

import java.util.List;

public interface CameraFilter {
    List<CameraInfo> filter(List<CameraInfo> cameraInfos);
}
