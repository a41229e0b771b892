/*
 * Requests a preview rebind unless a session, a provider and an attached surface all exist.
 */
package com.pritezo.remote_camera;

final class PreviewAttachPolicy {
  private PreviewAttachPolicy() {}

  static boolean needsRebind(
      boolean sessionExists,
      boolean hasProvider,
      boolean surfaceAttached) {
    if (!sessionExists || !hasProvider) return true;
    return !surfaceAttached;
  }
}
