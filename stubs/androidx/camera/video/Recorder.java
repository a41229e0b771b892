// Stand-in for CameraX video (androidx.camera:camera-video, not served here): the recorder of
// the video use case. It has no encoder: a recording appends the raw I420 frames that the
// camera delivers to its file, and one with no frame ends with ERROR_NO_VALID_DATA.
package androidx.camera.video;

import android.content.Context;
import androidx.core.util.Consumer;
import java.util.concurrent.Executor;

public final class Recorder {
    private Recording active;

    private Recorder() {
    }

    public PendingRecording prepareRecording(Context context, FileOutputOptions options) {
        return new PendingRecording(this, context, options);
    }

    synchronized Recording start(FileOutputOptions options, Executor executor, Consumer<VideoRecordEvent> listener) {
        if (active != null) {
            throw new IllegalStateException("A recording is already in progress");
        }
        Recording recording = new Recording(this, options.getFile(), executor, listener);
        active = recording;
        recording.open();
        return recording;
    }

    synchronized void finished(Recording recording) {
        if (active == recording) {
            active = null;
        }
    }

    void write(byte[] frame) {
        Recording recording;
        synchronized (this) {
            recording = active;
        }
        if (recording != null) {
            recording.write(frame);
        }
    }

    void sourceInactive() {
        Recording recording;
        synchronized (this) {
            recording = active;
        }
        if (recording != null) {
            recording.finish(VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE);
        }
    }

    public static final class Builder {
        public Builder setQualitySelector(QualitySelector selector) {
            return this;
        }

        public Recorder build() {
            return new Recorder();
        }
    }
}
