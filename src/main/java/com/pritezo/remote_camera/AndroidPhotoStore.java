/*
 * Handles photo-store method calls from Flutter on one background thread and answers them on the
 * main thread. canSavePhotoUnchanged checks that a file decodes as a JPEG with positive dimensions
 * and, when orientation is to be baked, carries no EXIF rotation. savePhotoFile and saveVideoFile
 * copy a file into the shared Pictures or Movies collection, and savePhotoFile can go through a
 * mirrored temporary copy. Any other method deletes a matching capture file from the app cache.
 * saveMedia inserts a MediaStore row, streams the bytes into it and publishes it, and removes the
 * row and any legacy file if a step fails.
 */
package com.pritezo.remote_camera;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class AndroidPhotoStore {
  private final Context context;
  /**
   * A single worker runs calls in arrival order, so file work stays off the main thread and saves
   * never overlap.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());

  AndroidPhotoStore(Context context) {
    this.context = context.getApplicationContext();
  }

  void handle(MethodCall call, MethodChannel.Result result) {
    worker.execute(() -> {
      try {
        long startedAt = SystemClock.elapsedRealtime();
        Object response;
        // Every method needs a path argument; a missing one throws inside the try and is reported
        // as photoStoreFailed.
        File file = new File((String) call.argument("path"));
        if ("canSavePhotoUnchanged".equals(call.method)) {
          BitmapFactory.Options options = new BitmapFactory.Options();
          // Only the header is read, so outMimeType, outWidth and outHeight are filled in without
          // decoding pixels.
          options.inJustDecodeBounds = true;
          BitmapFactory.decodeFile(file.getPath(), options);
          ExifInterface exif = new ExifInterface(file.getPath());
          int orientation = exif.getAttributeInt(
              ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
          // When the caller bakes orientation, only files with normal EXIF orientation may be
          // saved as they are; otherwise any JPEG with valid bounds qualifies.
          boolean bakedOrientation = Boolean.TRUE.equals(
              call.argument("bakeOrientation"));
          response = "image/jpeg".equals(options.outMimeType)
              && options.outWidth > 0
              && options.outHeight > 0
              && (!bakedOrientation
                  || orientation == ExifInterface.ORIENTATION_NORMAL);
        } else if ("savePhotoFile".equals(call.method)) {
          if (Boolean.TRUE.equals(call.argument("flipHorizontal"))) {
            // The mirror is applied only through EXIF. The JPEG is copied byte for byte into the
            // cache and the copy's orientation tag is remapped, so the source file is never
            // changed.
            File mirrored = File.createTempFile("remote_photo_mirror_", ".jpg",
                context.getCacheDir());
            try {
              try (FileInputStream input = new FileInputStream(file);
                   FileOutputStream output = new FileOutputStream(mirrored)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) != -1) {
                  output.write(buffer, 0, read);
                }
              }
              ExifInterface exif = new ExifInterface(mirrored.getPath());
              exif.setAttribute(
                  ExifInterface.TAG_ORIENTATION,
                  Integer.toString(horizontalMirrorOrientation(
                      exif.getAttributeInt(
                          ExifInterface.TAG_ORIENTATION,
                          ExifInterface.ORIENTATION_NORMAL))));
              exif.saveAttributes();
              save(mirrored);
            } finally {
              // The temporary copy is removed whether or not the save succeeded; a failed delete
              // is only logged.
              if (!mirrored.delete()) {
                RemoteCameraLog.i("mirror temporary cleanup failed");
              }
            }
          } else {
            save(file);
          }
          response = true;
        } else if ("saveVideoFile".equals(call.method)) {
          saveVideo(file);
          response = true;
        } else {
          // Canonical paths resolve .. segments and symlinks, so only a file directly in the cache
          // directory with a name like remote_camera_123.jpg is deleted. Any other path is ignored
          // and still answers success with null.
          File canonical = file.getCanonicalFile();
          File cacheDirectory = context.getCacheDir().getCanonicalFile();
          if (canonical.getParentFile().equals(cacheDirectory)
              && canonical.getName().matches("remote_camera_[0-9]+\\.jpg")
              && canonical.exists() && !canonical.delete()) {
            // An existing matching file that cannot be deleted is the only failure in this branch.
            throw new IOException("delete failed");
          }
          response = null;
        }
        RemoteCameraLog.i(call.method + " elapsedMs="
            + (SystemClock.elapsedRealtime() - startedAt));
        final Object completed = response;
        // Replies are posted to the main looper because Flutter method channel results must be
        // sent on the platform thread.
        main.post(() -> result.success(completed));
      } catch (Exception error) {
        RemoteCameraLog.e(call.method + " failed", error);
        // Any failure, including a wrong argument type, becomes a single photoStoreFailed error
        // carrying the exception text.
        main.post(() -> result.error(
            "photoStoreFailed", error.toString(), null));
      }
    });
  }

  private void save(File file) throws IOException {
    saveMedia(file, "image/jpeg", ".jpg", Environment.DIRECTORY_PICTURES,
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
  }

  private void saveVideo(File file) throws IOException {
    saveMedia(file, "video/mp4", ".mp4", Environment.DIRECTORY_MOVIES,
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
  }

  private void saveMedia(File file, String mimeType, String extension,
      String directory, Uri collection) throws IOException {
    // Missing sources, directories and zero-length files are rejected before any MediaStore row is
    // created.
    if (!file.isFile() || file.length() == 0L) {
      throw new IOException("empty media");
    }
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DISPLAY_NAME,
        "remote_camera_" + System.nanoTime() + extension);
    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
    File legacyOutput = null;
    Uri uri = null;
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        // On Android 10 and later the row is created pending under the relative path. It stays
        // hidden until the bytes are written and IS_PENDING is cleared below.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
      } else {
        File parent = Environment.getExternalStoragePublicDirectory(directory);
        if (!parent.isDirectory() && !parent.mkdirs()) {
          throw new IOException(directory + " unavailable");
        }
        // Before Android 10 a real file is reserved in the public directory and its path is stored
        // as DATA, so writes through the content resolver land in that file.
        legacyOutput = File.createTempFile("remote_camera_", extension, parent);
        values.put(MediaStore.MediaColumns.DATA, legacyOutput.getPath());
      }

      uri = context.getContentResolver().insert(collection, values);
      if (uri == null) {
        throw new IOException("media insert failed");
      }
      try (OutputStream output =
              context.getContentResolver().openOutputStream(uri);
           FileInputStream input = new FileInputStream(file)) {
        // openOutputStream can return null, and that case is turned into an IOException so that
        // cleanup runs.
        if (output == null) {
          throw new IOException("media stream unavailable");
        }
        byte[] buffer = new byte[65536];
        int read;
        while ((read = input.read(buffer)) != -1) {
          output.write(buffer, 0, read);
        }
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ContentValues publish = new ContentValues();
        publish.put(MediaStore.MediaColumns.IS_PENDING, 0);
        int updated = context.getContentResolver().update(uri, publish, null, null);
        // A publish that updates no row counts as a failure, which also triggers the cleanup
        // below.
        if (updated <= 0) {
          throw new IOException("media publish failed");
        }
      } else {
        // Asks the media scanner to index the legacy file without waiting for the scan to finish.
        MediaScannerConnection.scanFile(
            context, new String[] { legacyOutput.getPath() }, new String[] { mimeType }, null);
      }
    } catch (Throwable error) {
      if (uri != null) {
        context.getContentResolver().delete(uri, null, null);
      }
      if (legacyOutput != null) {
        legacyOutput.delete();
      }
      throw error;
    }
  }

  void close() {
    worker.shutdown();
  }

  /**
   * Maps an EXIF orientation to that of the same image mirrored left to right, for example
   * ROTATE_90 to TRANSPOSE and back, or FLIP_HORIZONTAL to NORMAL. NORMAL and unrecognised values
   * map to FLIP_HORIZONTAL.
   */
  static int horizontalMirrorOrientation(int orientation) {
    switch (orientation) {
      case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
        return ExifInterface.ORIENTATION_NORMAL;
      case ExifInterface.ORIENTATION_ROTATE_180:
        return ExifInterface.ORIENTATION_FLIP_VERTICAL;
      case ExifInterface.ORIENTATION_FLIP_VERTICAL:
        return ExifInterface.ORIENTATION_ROTATE_180;
      case ExifInterface.ORIENTATION_TRANSPOSE:
        return ExifInterface.ORIENTATION_ROTATE_90;
      case ExifInterface.ORIENTATION_ROTATE_90:
        return ExifInterface.ORIENTATION_TRANSPOSE;
      case ExifInterface.ORIENTATION_TRANSVERSE:
        return ExifInterface.ORIENTATION_ROTATE_270;
      case ExifInterface.ORIENTATION_ROTATE_270:
        return ExifInterface.ORIENTATION_TRANSVERSE;
      default:
        return ExifInterface.ORIENTATION_FLIP_HORIZONTAL;
    }
  }
}
