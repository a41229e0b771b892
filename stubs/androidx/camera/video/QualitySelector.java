// Stand-in for CameraX video (androidx.camera:camera-video, not served here): the quality a
// recorder asks for; the stand-in's recorder writes the frames as they come.
package androidx.camera.video;

public final class QualitySelector {
    private QualitySelector() {
    }

    public static QualitySelector from(Quality quality) {
        return new QualitySelector();
    }
}
