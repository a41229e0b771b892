package com.pritezo.remote_camera;

public final class R {
  private R() {}
}
