// Stand-in for CameraX video (androidx.camera:camera-video, not served here): where a finished
// recording is, or Uri.EMPTY when nothing was written.
package androidx.camera.video;

import android.net.Uri;

public final class OutputResults {
    private final Uri outputUri;

    OutputResults(Uri outputUri) {
        this.outputUri = outputUri;
    }

    public Uri getOutputUri() {
        return outputUri;
    }
}
