// Stand-in for android-gif-drawable's GifDrawable (pl.droidsonroids.gif), whose native GIFLIB library
// does not load on the JVM: only the members GifFrameDecoder calls. The frames are decoded with
// javax.imageio and drawn onto the logical screen in order, as the GIF's disposal methods say.
package pl.droidsonroids.gif;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

/**
 * Unlike the library's GifDrawable, which extends android.graphics.drawable.Drawable, this stub
 * extends nothing, so it cannot be drawn, animated or handed to a view as a drawable.
 */
public class GifDrawable {
    private final ImageReader reader;
    private final int width;
    private final int height;
    private final int frames;
    private int[] screen;
    private int[] previous;
    private int current = -1;

    public GifDrawable(ContentResolver resolver, Uri uri) throws IOException {
        byte[] bytes;
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null) throw new IOException("cannot open " + uri);
            bytes = in.readAllBytes();
        }
        ImageInputStream stream = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes));
        Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
        reader = readers.hasNext() ? readers.next() : null;
        if (reader == null || !reader.getFormatName().equalsIgnoreCase("gif")) throw new IOException("not a GIF: " + uri);
        reader.setInput(stream, false);
        IIOMetadataNode screenNode = node(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
        width = Integer.parseInt(screenNode.getAttribute("logicalScreenWidth"));
        height = Integer.parseInt(screenNode.getAttribute("logicalScreenHeight"));
        frames = reader.getNumImages(true);
    }

    public int getNumberOfFrames() {
        return frames;
    }

    public int getIntrinsicWidth() {
        return width;
    }

    public int getIntrinsicHeight() {
        return height;
    }

    /** The frame's delay in milliseconds (the GIF holds hundredths of a second). */
    public int getFrameDuration(int index) {
        try {
            IIOMetadataNode control = node(frameMetadata(index), "GraphicControlExtension");
            return control == null ? 0 : Integer.parseInt(control.getAttribute("delayTime")) * 10;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The whole screen as it shows after frame [index] is drawn. */
    public Bitmap seekToFrameAndGet(int index) {
        if (index < 0 || index >= frames) throw new IndexOutOfBoundsException("frame " + index);
        try {
            if (index < current || screen == null) {
                screen = new int[width * height];
                current = -1;
            }
            while (current < index) {
                if (current >= 0) dispose(current);
                draw(++current);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(screen, 0, width, 0, 0, width, height);
        return bitmap;
    }

    public void recycle() {
        reader.dispose();
        screen = null;
        previous = null;
    }

    private void draw(int index) throws IOException {
        int[] r = rect(index);
        previous = "restoreToPrevious".equals(disposal(index)) ? screen.clone() : null;
        BufferedImage frame = reader.read(index);
        for (int y = 0; y < frame.getHeight() && r[1] + y < height; y++) {
            for (int x = 0; x < frame.getWidth() && r[0] + x < width; x++) {
                int argb = frame.getRGB(x, y);
                // Transparent pixels leave what is under them.
                if ((argb >>> 24) != 0) screen[(r[1] + y) * width + r[0] + x] = argb;
            }
        }
    }

    private void dispose(int index) throws IOException {
        String disposal = disposal(index);
        if ("restoreToPrevious".equals(disposal) && previous != null) {
            screen = previous;
        } else if ("restoreToBackgroundColor".equals(disposal)) {
            int[] r = rect(index);
            for (int y = r[1]; y < Math.min(r[1] + r[3], height); y++) {
                for (int x = r[0]; x < Math.min(r[0] + r[2], width); x++) screen[y * width + x] = 0;
            }
        }
    }

    /** The frame's place on the screen: left, top, width, height. */
    private int[] rect(int index) throws IOException {
        IIOMetadataNode image = node(frameMetadata(index), "ImageDescriptor");
        int[] r = new int[4];
        String[] names = {"imageLeftPosition", "imageTopPosition", "imageWidth", "imageHeight"};
        for (int i = 0; i < 4; i++) r[i] = Integer.parseInt(image.getAttribute(names[i]));
        return r;
    }

    private String disposal(int index) throws IOException {
        IIOMetadataNode control = node(frameMetadata(index), "GraphicControlExtension");
        return control == null ? "none" : control.getAttribute("disposalMethod");
    }

    private IIOMetadataNode frameMetadata(int index) throws IOException {
        return (IIOMetadataNode) reader.getImageMetadata(index).getAsTree("javax_imageio_gif_image_1.0");
    }

    private static IIOMetadataNode node(org.w3c.dom.Node root, String name) {
        for (org.w3c.dom.Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals(name)) return (IIOMetadataNode) n;
        }
        return null;
    }
}
