// Stand-in for CameraX video (androidx.camera:camera-video, not served here): a recording
// quality.
package androidx.camera.video;

public final class Quality {
    public static final Quality SD = new Quality();
    public static final Quality HD = new Quality();
    public static final Quality FHD = new Quality();
    public static final Quality UHD = new Quality();
    public static final Quality LOWEST = new Quality();
    public static final Quality HIGHEST = new Quality();

    private Quality() {
    }
}
