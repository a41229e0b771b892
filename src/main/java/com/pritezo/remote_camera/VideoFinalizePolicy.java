package com.pritezo.remote_camera;

import java.io.File;

/**
 * Decides which file a finalized recording ended up in and whether to keep it.
 */
final class VideoFinalizePolicy {
  private VideoFinalizePolicy() {}

  /** Prefer the given file; fall back to the pending path when it is not a file. */
  static File resolveOutputFile(File recordingFile, String pendingPath) {
    if (recordingFile != null && recordingFile.isFile()) {
      return recordingFile;
    }
    if (pendingPath != null && !pendingPath.isEmpty()) {
      File pending = new File(pendingPath);
      if (pending.isFile()) {
        return pending;
      }
    }
    // When neither candidate is a file, recordingFile is returned unchanged, which may be null or
    // missing.
    return recordingFile;
  }

  /** Keep non-empty files unless the finalize error code is 5, 6 or 8. */
  static boolean shouldKeepFile(int finalizeErrorCode, long sizeBytes) {
    // A size of zero or less is discarded whatever the code. Otherwise only codes 5, 6 and 8
    // discard the file.
    if (sizeBytes <= 0) {
      return false;
    }
    return finalizeErrorCode != 5 && finalizeErrorCode != 6 && finalizeErrorCode != 8;
  }
}
