// Stand-in for Flutter's embedding (the host, not rebuilt): an Application that Flutter apps extend.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
