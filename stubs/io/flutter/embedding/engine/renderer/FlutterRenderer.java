// Stand-in for Flutter's embedding (the host, not rebuilt): the renderer hands out textures by id.
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;
import io.flutter.view.TextureRegistry;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class FlutterRenderer implements TextureRegistry {
    private final AtomicLong nextId = new AtomicLong();
    private final Map<Long, SurfaceTexture> textures = new ConcurrentHashMap<>();

    @Override
    public SurfaceTextureEntry createSurfaceTexture() {
        final long id = nextId.getAndIncrement();
        final SurfaceTexture texture = new SurfaceTexture(0);
        textures.put(id, texture);
        return new SurfaceTextureEntry() {
            @Override
            public SurfaceTexture surfaceTexture() {
                return texture;
            }

            @Override
            public long id() {
                return id;
            }

            @Override
            public void release() {
                if (textures.remove(id) != null) {
                    texture.release();
                }
            }
        };
    }

    /** The texture that Flutter shows under id, or null once it is released. */
    public SurfaceTexture getTexture(long id) {
        return textures.get(id);
    }
}
