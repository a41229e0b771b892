// Stand-in for Flutter's embedding (the host, not rebuilt): an Android view shown in Flutter.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
