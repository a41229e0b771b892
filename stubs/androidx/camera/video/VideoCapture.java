// Stand-in for CameraX video (androidx.camera:camera-video, not served here): the video use
// case; the frames of its camera go to its Recorder, and unbinding it ends the recording.
package androidx.camera.video;

import androidx.camera.core.UseCase;

public final class VideoCapture<T> extends UseCase {
    private final T output;

    private VideoCapture(T output) {
        this.output = output;
    }

    public static <T> VideoCapture<T> withOutput(T output) {
        return new VideoCapture<>(output);
    }

    public T getOutput() {
        return output;
    }

    @Override
    protected boolean onFrame(int width, int height, byte[] i420) {
        if (output instanceof Recorder) {
            ((Recorder) output).write(i420);
        }
        return false;
    }

    @Override
    protected void onUnbound() {
        if (output instanceof Recorder) {
            ((Recorder) output).sourceInactive();
        }
    }
}
