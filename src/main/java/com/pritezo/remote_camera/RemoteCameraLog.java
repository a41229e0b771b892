/*
 * Sends plugin messages to Android Log under one tag; e also takes a null throwable and then logs
 * the message alone.
 */
package com.pritezo.remote_camera;

import android.util.Log;

final class RemoteCameraLog {
  static final String TAG = "RemoteCamera";

  private RemoteCameraLog() {}

  static void i(String message) {
    Log.i(TAG, message);
  }

  static void w(String message) {
    Log.w(TAG, message);
  }

  static void e(String message, Throwable throwable) {
    if (throwable == null) {
      Log.e(TAG, message);
    } else {
      Log.e(TAG, message, throwable);
    }
  }
}
