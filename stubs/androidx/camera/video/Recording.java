// Stand-in for CameraX video (androidx.camera:camera-video, not served here): a running
// recording. It writes the frames it is given to its file; stop (or the use case being unbound)
// finalizes it: ERROR_NO_VALID_DATA and Uri.EMPTY when no frame was written.
package androidx.camera.video;

import android.net.Uri;
import androidx.core.util.Consumer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

public final class Recording {
    private final Recorder recorder;
    private final File file;
    private final Executor executor;
    private final Consumer<VideoRecordEvent> listener;
    private OutputStream output;
    private long written;
    private boolean finalized;

    Recording(Recorder recorder, File file, Executor executor, Consumer<VideoRecordEvent> listener) {
        this.recorder = recorder;
        this.file = file;
        this.executor = executor;
        this.listener = listener;
    }

    void open() {
        try {
            synchronized (this) {
                output = new FileOutputStream(file);
            }
        } catch (IOException e) {
            finish(VideoRecordEvent.Finalize.ERROR_INVALID_OUTPUT_OPTIONS);
            return;
        }
        executor.execute(() -> listener.accept(new VideoRecordEvent.Start()));
    }

    synchronized void write(byte[] frame) {
        if (output == null) {
            return;
        }
        try {
            output.write(frame);
            written += frame.length;
        } catch (IOException e) {
            // A frame that could not be written is lost; the recording goes on.
        }
    }

    public void stop() {
        finish(VideoRecordEvent.Finalize.ERROR_NONE);
    }

    void finish(int error) {
        final int code;
        final Uri uri;
        synchronized (this) {
            if (finalized) {
                return;
            }
            finalized = true;
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException ignored) {
                // The frames written so far stay in the file.
            }
            output = null;
            code = error == VideoRecordEvent.Finalize.ERROR_NONE && written == 0
                ? VideoRecordEvent.Finalize.ERROR_NO_VALID_DATA : error;
            uri = written > 0 ? Uri.fromFile(file) : Uri.EMPTY;
        }
        recorder.finished(this);
        executor.execute(() -> listener.accept(new VideoRecordEvent.Finalize(new OutputResults(uri), code)));
    }
}
