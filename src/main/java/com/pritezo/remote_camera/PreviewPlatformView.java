/*
 * Hosts a CameraX PreviewView inside a black FrameLayout that Flutter embeds as a platform view,
 * and hands that PreviewView to the shared CameraXSession only once it has a non-zero size.
 * Attach, container layout and a posted callback all lead into ensurePreviewView, which waits
 * until the container is attached and sized, then either posts creation of the PreviewView or
 * forces it to the container's size again. The createPosted, sessionNotified and disposed flags
 * allow one queued creation at a time and one session attach per window attachment, and stop all
 * work after dispose.
 */
package com.pritezo.remote_camera;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.camera.view.PreviewView;

import io.flutter.plugin.platform.PlatformView;

final class PreviewPlatformView implements PlatformView {
  private final Context context;
  private final CameraXSession session;
  private final FrameLayout container;
  /**
   * Created in addPreviewView; null before the container first has a size and again after dispose.
   */
  private PreviewView previewView;
  /**
   * True while a creation runnable is queued, so repeated layout passes queue at most one.
   */
  private boolean createPosted;
  /**
   * Cleared on window detach and on dispose, so a later attach can hand the view to the session
   * again.
   */
  private boolean sessionNotified;
  private boolean disposed;
  /**
   * Limits the zero-size wait message to one log line per instance.
   */
  private boolean loggedWaitLayout;

  PreviewPlatformView(Context context, CameraXSession session) {
    this.context = context;
    this.session = session;
    this.container = new FrameLayout(context);
    this.container.setLayoutParams(new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    this.container.setBackgroundColor(Color.BLACK);
    this.container.setClipChildren(false);
    this.container.setClipToPadding(false);
    RemoteCameraLog.i("preview container created");
    this.container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override
      public void onViewAttachedToWindow(View v) {
        RemoteCameraLog.i("preview container attachedToWindow size="
            + container.getWidth() + "x" + container.getHeight());
        ensurePreviewView("containerAttached");
      }

      @Override
      public void onViewDetachedFromWindow(View v) {
        RemoteCameraLog.i("preview container detachedFromWindow");
        detachFromSession();
      }
    });
    // Each container layout reapplies the container size to the preview, so the preview follows
    // later size changes.
    this.container.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) ->
        ensurePreviewView("containerLaidOut"));
    // Also checks after the current message is done, in case the container was attached and laid
    // out before these listeners could fire.
    this.container.post(() -> ensurePreviewView("containerPosted"));
  }

  private void ensurePreviewView(String reason) {
    if (disposed || !container.isAttachedToWindow()) return;
    final int w = container.getWidth();
    final int h = container.getHeight();
    if (w <= 0 || h <= 0) {
      if (!loggedWaitLayout) {
        loggedWaitLayout = true;
        RemoteCameraLog.i("preview container wait layout reason=" + reason
            + " size=" + w + "x" + h);
      }
      return;
    }
    if (previewView == null) {
      // Creation is deferred to a posted runnable, so the child is added outside the attach or
      // layout callback that is running now.
      scheduleAddPreviewView(w, h);
      return;
    }
    forceSize(previewView, w, h);
    notifySessionIfReady(reason);
  }

  private void scheduleAddPreviewView(int w, int h) {
    if (createPosted) return;
    createPosted = true;
    RemoteCameraLog.i("previewView add scheduled container=" + w + "x" + h);
    container.post(() -> {
      // Cleared before addPreviewView runs, so if that returns early on a zero size, a later
      // layout can queue creation again.
      createPosted = false;
      addPreviewView("postedAfterContainer");
    });
  }

  private void addPreviewView(String reason) {
    if (disposed) return;
    // A view already exists, for example from an earlier post; only the session notification is
    // retried.
    if (previewView != null) {
      notifySessionIfReady(reason);
      return;
    }
    if (!container.isAttachedToWindow()) return;
    final int w = container.getWidth();
    final int h = container.getHeight();
    if (w <= 0 || h <= 0) {
      RemoteCameraLog.i("previewView add skip container still 0 reason=" + reason);
      return;
    }
    final PreviewView view = new PreviewView(context);
    // COMPATIBLE makes the PreviewView render through a TextureView rather than a SurfaceView.
    view.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
    view.setScaleType(session.previewScaleTypeOrDefault());
    final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
    view.setLayoutParams(params);
    previewView = view;
    container.addView(view, params);
    // Measured and laid out at once, so getWidth and getHeight are already non-zero for the log
    // line and notifySessionIfReady below.
    forceSize(view, w, h);
    // If that first notification finds a zero size, the PreviewView's own layout retries it.
    view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) ->
        notifySessionIfReady("previewLaidOut"));
    RemoteCameraLog.i("previewView added impl=COMPATIBLE requested=" + w + "x" + h
        + " actual=" + view.getWidth() + "x" + view.getHeight()
        + " attached=" + view.isAttachedToWindow()
        + " scale=" + view.getScaleType());
    notifySessionIfReady(reason);
  }

  private void notifySessionIfReady(String reason) {
    final PreviewView view = previewView;
    if (disposed || sessionNotified || view == null || !container.isAttachedToWindow()) return;
    int w = view.getWidth();
    int h = view.getHeight();
    // A zero-sized PreviewView inside a sized container, for example 0x0 inside 1080x1440, is
    // forced to 1080x1440 and measured again before giving up.
    if (w <= 0 || h <= 0) {
      final int containerW = container.getWidth();
      final int containerH = container.getHeight();
      if (containerW > 0 && containerH > 0) {
        forceSize(view, containerW, containerH);
        w = view.getWidth();
        h = view.getHeight();
      }
    }
    if (w <= 0 || h <= 0) {
      RemoteCameraLog.i("previewView wait layout reason=" + reason
          + " size=" + w + "x" + h);
      return;
    }
    // Set before the call, so a layout triggered while attachPreviewView runs cannot notify a
    // second time.
    sessionNotified = true;
    RemoteCameraLog.i("previewView ready reason=" + reason + " size=" + w + "x" + h);
    session.attachPreviewView(view);
  }

  /**
   * Updates layout params only when they differ, then measures with EXACTLY specs and lays out at
   * 0,0, so the view is w by h at once instead of after the next layout pass.
   */
  private static void forceSize(View view, int w, int h) {
    ViewGroup.LayoutParams lp = view.getLayoutParams();
    if (lp == null) {
      view.setLayoutParams(new FrameLayout.LayoutParams(w, h));
    } else if (lp.width != w || lp.height != h) {
      lp.width = w;
      lp.height = h;
      view.setLayoutParams(lp);
    }
    view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, w, h);
  }

  /**
   * previewView is kept, so reattaching reuses it and notifies the session again.
   */
  private void detachFromSession() {
    sessionNotified = false;
    if (previewView != null) {
      session.detachPreviewView(previewView);
    }
  }

  @Override
  public View getView() {
    return container;
  }

  @Override
  public void dispose() {
    RemoteCameraLog.i("previewView dispose");
    // The PreviewView stays a child of the container; already queued runnables still run but
    // return at this flag.
    disposed = true;
    createPosted = false;
    final PreviewView view = previewView;
    previewView = null;
    sessionNotified = false;
    if (view != null) {
      session.detachPreviewView(view);
    }
  }
}
