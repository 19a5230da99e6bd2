/*
 * Lets an image loader draw into an ImageView once a target size is known. getSize answers at once
 * when layout params or bounds give a usable size. Otherwise it queues the callback in a
 * SizeDeterminer and installs one pre-draw listener; each frame the listener re-measures, notifies
 * every queued callback once the size is valid, then removes itself. When the view leaves its
 * window, the attach listener cancels the current request and clears the queue. The determiner's
 * callback list, listener and waitForLayout flag are shared between these paths, and
 * maxDisplaySize is shared by all instances.
 */
package com.sy.adsdk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * An {@link ImageTarget} that wraps an {@link ImageView}.
 */
public class ImageViewTarget implements ImageTarget {
  /**
   * Holds the view strongly and owns the pending size callbacks; the pre-draw and attach listeners
   * both work through it.
   */
  public final SizeDeterminer sizeDeterminer;
  /**
   * A soft reference may return null after memory pressure, so each use checks for null before
   * touching the view.
   */
  public final SoftReference<ImageView> viewRef;
  /**
   * Set from outside; onResourceReady reads its key, so it has to be set before a resource
   * arrives, and the detach listener cancels it.
   */
  public ImageRequest request;

  public ImageViewTarget(ImageView view) {
    this.viewRef = new SoftReference<>(view);
    this.sizeDeterminer = new SizeDeterminer(view);
    AttachStateListener attachListener = new AttachStateListener(view);
    // Ties cancellation of the current request to the view leaving its window.
    view.addOnAttachStateChangeListener(attachListener);
  }

  /**
   * Determines how to size the view for the request.
   */
  @Override
  public void getSize(SizeReadyCallback cb) {
    SizeDeterminer determiner = sizeDeterminer;
    try {
      ImageLog.debug("ImageViewTarget getSize");
      // While true, getDimension returns 0 when a layout is pending instead of trusting stale
      // bounds; resetting it afterwards lets the pre-draw pass fall back to bounds.
      determiner.waitForLayout = true;
      int currentWidth = determiner.getViewWidth();
      int currentHeight = determiner.getViewHeight();
      if (determiner.isValidSize(currentWidth, currentHeight)) {
        cb.onSizeReady(currentWidth, currentHeight);
        return;
      }
      determiner.waitForLayout = false;
      // A callback is queued only once even if getSize is called repeatedly with it.
      if (!determiner.callbacks.contains(cb)) {
        determiner.callbacks.add(cb);
      }
      // One listener per determiner, added only while the observer is alive; clearCallbacks nulls
      // it so a later getSize can install a fresh one.
      if (determiner.preDrawListener == null) {
        ViewTreeObserver observer = determiner.view.getViewTreeObserver();
        if (observer.isAlive()) {
          determiner.preDrawListener = new SizeDeterminer.LayoutListener(determiner);
          observer.addOnPreDrawListener(determiner.preDrawListener);
        }
      }
    } catch (Throwable e) {
      SdkLogger.instance.error(e);
    }
  }

  @Override
  public void removeCallback(SizeReadyCallback cb) {
    sizeDeterminer.callbacks.remove(cb);
  }

  @Override
  public void setDrawable(Drawable drawable) {
    // View methods must run on the main thread; the view is fetched inside the task so a reclaimed
    // view is skipped.
    ThreadHelper.runOnMainThread(new Runnable() {
      @Override
      public void run() {
        try {
          ImageView view = viewRef.get();
          if (view != null) view.setImageDrawable(drawable);
        } catch (Throwable e) {
          ImageLog.error(e);
        }
      }
    });
  }

  @Override
  public void onResourceReady(Object resource, LoadSource requester) {
    // The resource has to be a Bitmap or the cast throws; view.post applies it on the UI thread.
    final Bitmap bitmap = (Bitmap) resource;
    ImageLog.debug("ImageViewTarget onResourceReady key=" + request.key);
    ImageView view = viewRef.get();
    if (view != null) {
      view.post(new Runnable() {
        @Override
        public void run() {
          view.setImageBitmap(bitmap);
        }
      });
    }

  }

  /**
   * Determines the size of the view from its layout params, its bounds or the screen size.
   */
  public static final class SizeDeterminer {
    public final List<SizeReadyCallback> callbacks = new ArrayList<>();
    public final View view;
    public LayoutListener preDrawListener;
    public boolean waitForLayout;


    public SizeDeterminer(View view) {
      this.view = view;
    }

    // Use the maximum to avoid depending on the device's current orientation.
    public static Integer maxDisplaySize;

    public void clearCallbacks() {
      try {
        ViewTreeObserver observer = view.getViewTreeObserver();
        ImageLog.debug("clearCallbacksAndListener layoutListener=" + preDrawListener + ", isAlive=" + observer.isAlive() + ", isAttached=" + view.isAttachedToWindow());
        if (preDrawListener != null) {
          // Removing from a dead observer throws IllegalStateException, so removal is tried only
          // when it is alive or the view is detached.
          if (observer.isAlive() || !view.isAttachedToWindow()) {
            observer.removeOnPreDrawListener(preDrawListener);
          }
        }
        // Reset even when removal was skipped, so the next getSize starts from an empty queue.
        preDrawListener = null;
        callbacks.clear();
      } catch (Throwable e) {
        ImageLog.error(e);
      }
    }

    public final void notifyCallbacks(int w, int h) {
      try {
        // Iterates a copy because a callback may call removeCallback while being notified, which
        // would break iteration over the live list.
        ArrayList<SizeReadyCallback> arrayList = new ArrayList<>(callbacks);
        for (SizeReadyCallback callback : arrayList) {
          callback.onSizeReady(w, h);
        }
      } catch (Throwable e) {
        ImageLog.error(e);
      }
    }

    /**
     * Width excluding padding; e.g. a layout width of 200 with padding 16 and 16 gives 168.
     */
    public final int getViewWidth() {
      int horizontalPadding = view.getPaddingLeft() + view.getPaddingRight();
      final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
      int layoutParamSize = layoutParams != null ? layoutParams.width : 0;
      return getDimension(view.getWidth(), layoutParamSize, horizontalPadding, true);
    }

    public final int getViewHeight() {
      int verticalPadding = view.getPaddingTop() + view.getPaddingBottom();
      final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
      int layoutParamSize = layoutParams != null ? layoutParams.height : 0;
      return getDimension(view.getHeight(), layoutParamSize, verticalPadding, false);
    }

    public final int getDimension(int viewSize, int paramSize, int paddingSize, boolean isWidth) {


      // Explicit layout sizes win; MATCH_PARENT and WRAP_CONTENT are negative constants, so they
      // fail this test and fall through.
      int adjustedSize = paramSize - paddingSize;
      if (adjustedSize > 0) {
        return adjustedSize;
      }

      // Look at the size of the view bounds if it was laid out (this may return a negative value).
      if (waitForLayout && view.isLayoutRequested()) {
        return 0;
      }

      // Falls back to laid-out bounds, e.g. a MATCH_PARENT view drawn 300 wide with 20 padding
      // gives 280.
      adjustedSize = viewSize - paddingSize;
      if (adjustedSize > 0) {
        return adjustedSize;
      }

      // WRAP_CONTENT with no pending layout asks for the larger screen side, computed once from
      // the first view's display and reused by every determiner.
      if (!view.isLayoutRequested() && paramSize == ViewGroup.LayoutParams.WRAP_CONTENT) {
        ImageLog.debug(
                "FlowImags treats LayoutParams.WRAP_CONTENT as a"
                        + " request for an image the size of this device's screen dimensions. If you"
                        + " want to load the original image and are ok with the corresponding"
                        + " memory cost and OOMs (depending on the input size), use override(Target.SIZE_ORIGINAL)."
                        + " Otherwise, use LayoutParams.MATCH_PARENT, set layout_width and layout_height"
                        + " to fixed dimension, or use .override() with fixed dimensions.");

        Context context = view.getContext();
        if (maxDisplaySize == null) {
          WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
          Display d = windowManager.getDefaultDisplay();
          Point displayDimensions = new Point();
          d.getSize(displayDimensions);
          maxDisplaySize = Math.max(displayDimensions.x, displayDimensions.y);
        }
        return maxDisplaySize;
      } else if (paramSize == ViewGroup.LayoutParams.WRAP_CONTENT) {
        if (isWidth) {
          // A measure spec of 0 is UNSPECIFIED with size 0, so the view reports its natural
          // content size.
          view.measure(0, 0);
          return view.getMeasuredWidth();
        } else {
          view.measure(0, 0);
          return view.getMeasuredHeight();
        }
      } else if (paramSize == ViewGroup.LayoutParams.MATCH_PARENT) {
        // MATCH_PARENT without usable bounds yields MIN_VALUE, which isValidSize accepts; any
        // other case returns 0, which it rejects, so callers keep waiting.
        return Integer.MIN_VALUE;
      }
      return 0;
    }

    /**
     * Returns {@code true} if both the width and the height are positive or {@link Integer#MIN_VALUE}.
     */
    public final boolean isValidSize(int width, int height) {
      // Zero or any other negative means the size is not known yet.
      return (width > 0 || width == Integer.MIN_VALUE) && (height > 0 || height == Integer.MIN_VALUE);
    }

    public static final class LayoutListener
            implements ViewTreeObserver.OnPreDrawListener {
      /**
       * A soft reference keeps this listener on the view tree from holding the determiner by
       * itself; once cleared, the listener does nothing.
       */
      public final SoftReference<SizeDeterminer> viewSizeRef;

      public LayoutListener(SizeDeterminer sizeDeterminer) {
        viewSizeRef = new SoftReference<>(sizeDeterminer);
      }

      @Override
      public boolean onPreDraw() {
        try {
          SizeDeterminer sizeDeterminer = viewSizeRef.get();
          ImageLog.debug("OnGlobalLayoutListener called sizeDeterminer=" + sizeDeterminer);
          // A size that is still invalid leaves the listener in place, so measurement repeats on
          // the next frame.
          if (sizeDeterminer != null && !sizeDeterminer.callbacks.isEmpty()) {
            try {
              if (sizeDeterminer.view.isAttachedToWindow()) {
                int currentWidth = sizeDeterminer.getViewWidth();
                int currentHeight = sizeDeterminer.getViewHeight();
                if (sizeDeterminer.isValidSize(currentWidth, currentHeight)) {
                  sizeDeterminer.notifyCallbacks(currentWidth, currentHeight);
                  sizeDeterminer.clearCallbacks();
                }
              } else {
                // A detached view will not be laid out, so waiting callbacks are released with
                // MIN_VALUE for both sides.
                sizeDeterminer.notifyCallbacks(Integer.MIN_VALUE, Integer.MIN_VALUE);
                sizeDeterminer.clearCallbacks();
              }
            } catch (Throwable e) {
              ImageLog.error(e);
            }
          }
        } catch (Throwable e) {
          ImageLog.error(e);
        }
        // Returning true lets the current draw go ahead.
        return true;
      }
    }
  }


  /**
   * Inner class, so it reads the enclosing target's current request and determiner at the moment
   * the event fires.
   */
  public class AttachStateListener implements View.OnAttachStateChangeListener {

    public AttachStateListener(View view) {
      WeakReference<View> reference = new WeakReference<>(view);
    }

    @Override
    public void onViewAttachedToWindow(View v) {
      try {
        ImageRequest target = request;
      } catch (Throwable e) {
        SdkLogger.instance.error(e);
      }
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
      try {
        ImageRequest target = request;
        if (target != null) {
          try {
            // Marks the request cancelled, stops the loader's work for its key and removes it from
            // the size queue so it no longer waits for a size.
            target.cancelled = true;
            target.loader.cancel(target.key);
            target.imageTarget.removeCallback(target);
          } catch (Throwable e) {
            SdkLogger.instance.error(e);
          }
        }
        // Runs even without a request, dropping all queued callbacks and the pre-draw listener.
        sizeDeterminer.clearCallbacks();
      } catch (Throwable e) {
        SdkLogger.instance.error(e);
      }
    }
  }
}
