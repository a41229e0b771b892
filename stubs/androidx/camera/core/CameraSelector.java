// Stand-in for CameraX (androidx.camera:camera-core, not served here): picks a camera by lens
// facing and filters; the first camera left is the one bound.
package androidx.camera.core;

import java.util.ArrayList;
import java.util.List;

public final class CameraSelector {
    public static final int LENS_FACING_FRONT = 0;
    public static final int LENS_FACING_BACK = 1;
    public static final CameraSelector DEFAULT_FRONT_CAMERA =
        new Builder().requireLensFacing(LENS_FACING_FRONT).build();
    public static final CameraSelector DEFAULT_BACK_CAMERA =
        new Builder().requireLensFacing(LENS_FACING_BACK).build();

    private final List<CameraFilter> filters;

    private CameraSelector(List<CameraFilter> filters) {
        this.filters = filters;
    }

    public List<CameraInfo> filter(List<CameraInfo> cameraInfos) {
        List<CameraInfo> left = new ArrayList<>(cameraInfos);
        for (CameraFilter filter : filters) {
            left = filter.filter(left);
        }
        return left;
    }

    public static final class Builder {
        private final List<CameraFilter> filters = new ArrayList<>();

        public Builder requireLensFacing(int lensFacing) {
            filters.add(infos -> {
                List<CameraInfo> facing = new ArrayList<>();
                for (CameraInfo info : infos) {
                    if (info.getLensFacing() == lensFacing) {
                        facing.add(info);
                    }
                }
                return facing;
            });
            return this;
        }

        public Builder addCameraFilter(CameraFilter filter) {
            // A filter added twice runs twice here, as this list keeps duplicates; CameraX keeps
            // its selector's filters in a set, where the same filter counts once.
            filters.add(filter);
            return this;
        }

        public CameraSelector build() {
            return new CameraSelector(new ArrayList<>(filters));
        }
    }
}
