/*
 * Puts a loaded native ad into an attached top float container and reveals the container only
 * after an exposure check passes. bind needs the layout from container.attach. It nests a
 * MediaView in a NativeAdContainer inside that layout, forwards ad events to the close listener,
 * binds the ad to both views, then starts a one-shot gate. The gate waits for the first pre-draw
 * and runs the check on a later message. It then either shows the container and calls onExposed,
 * or reports an error code.
 */
package com.qq.e.comm.plugin.autoad.topfloat;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.plugin.AdEventDispatcher;
import com.qq.e.comm.plugin.NativeAdBinder;
import com.qq.e.comm.plugin.autoad.AutoAdCircuitBreaker;
import com.qq.e.comm.plugin.autoad.AutoAdConstants;
import com.qq.e.comm.plugin.autoad.topfloat.request.TopFloatAdRequester;

import java.util.Set;

/**
 * 顶部浮层广告绑定：把加载好的广告绑定到容器上，注册关闭监听，并挂上一层曝光守卫。
 * 首帧绘制后检查所有曝光视图都可见且有尺寸，通过后展示容器并回调 {@link Callback#onExposed()}。
 */
public final class TopFloatAdViewBinder {

  private static final String TAG = AutoAdConstants.LOG_TAG;

  public interface Callback {

    /** 曝光检查通过，容器已展示。 */
    void onExposed();

    /** 失败时回调错误码。 */
    void onError(int errorCode);
  }

  public static void bind(
      final Activity activity,
      final TopFloatAdContainer container,
      final TopFloatAdRequester.LoadedAd loaded,
      final Callback callback,
      final TopFloatAdCloseListener closeListener) {
    final FrameLayout layout = container.getLayout();
    if (layout == null) {
      callback.onError(401);
      return;
    }
    // A missing layout and a missing loaded ad both report 401.
    if (loaded == null || loaded.binder == null) {
      callback.onError(401);
      return;
    }
    final NativeAdContainer adContainer = new NativeAdContainer(activity);
    final MediaView adMediaView = new MediaView(activity);
    adContainer.addView(adMediaView, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    layout.addView(adContainer, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    final NativeAdBinder binder = loaded.binder;
    // 注册广告事件监听，把关闭原因转给 closeListener。
    if (!binder.registerEventListener(new AdEventDispatcher.EventListener() {
      @Override
      public void onEvent(int reason) {
        closeListener.onClosed(reason);
      }
    })) {
      callback.onError(401);
      return;
    }
    try {
      // 把广告绑定到容器和媒体视图上：
      binder.bindContainer(activity, adContainer);
      binder.bindMediaView(adMediaView);
      // Binding that completes without throwing but leaves the ad unbound reports 402; a throw
      // from either bind call reports 401.
      if (!binder.isBound()) {
        callback.onError(402);
        return;
      }
    } catch (Throwable ignored) {
      callback.onError(401);
      return;
    }
    // 等首帧绘制后再做曝光检查：
    new ExposeGate(layout, container, binder, callback).start();
  }

  /**
   * The exposed flag lets only the first of a pre-draw or a detachment act, and either one removes
   * both listeners.
   */
  private static final class ExposeGate implements ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {

    private final FrameLayout layout;
    private final TopFloatAdContainer container;
    private final NativeAdBinder ad;
    private final Callback callback;
    private ViewTreeObserver observer;
    private boolean exposed;

    ExposeGate(FrameLayout layout, TopFloatAdContainer container, NativeAdBinder ad, Callback callback) {
      this.layout = layout;
      this.container = container;
      this.ad = ad;
      this.callback = callback;
    }

    void start() {
      observer = layout.getViewTreeObserver();
      observer.addOnPreDrawListener(this);
      layout.addOnAttachStateChangeListener(this);
    }

    @Override
    public boolean onPreDraw() {
      if (exposed) {
        return true;
      }
      // Set before posting so later pre-draws pass straight through; returning true lets the
      // current frame draw.
      exposed = true;
      detach();
      // The check and the show call run on a later message, wrapped by runGuarded(6, ...).
      layout.post(new Runnable() {
        @Override
        public void run() {
          AutoAdCircuitBreaker.runGuarded(6, new Runnable() {
            @Override
            public void run() {
              int check = checkExposure(ad);
              if (check != 0) {
                callback.onError(check);
                return;
              }
              // 检查通过后展示容器。
              container.show();
              callback.onExposed();
            }
          });
        }
      });
      return true;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
      // 容器从视图树上被拔掉就无所谓曝光了，直接放弃这一路就好。
      if (exposed) {
        return;
      }
      exposed = true;
      detach();
    }

    private void detach() {
      final ViewTreeObserver currentObserver = observer;
      // An observer can be replaced as the view attaches or detaches, and a dead one must not be
      // used, so the layout's current observer is tried instead.
      if (currentObserver != null && currentObserver.isAlive()) {
        try {
          currentObserver.removeOnPreDrawListener(this);
        } catch (Throwable ignored) {
        }
      } else {
        try {
          layout.getViewTreeObserver().removeOnPreDrawListener(this);
        } catch (Throwable ignored) {
        }
      }
      observer = null;
      try {
        layout.removeOnAttachStateChangeListener(this);
      } catch (Throwable ignored) {
      }
    }
  }

  /**
   * 曝光检查：每个曝光视图都要可见且宽高大于 0；空视图跳过。返回 0 表示通过，否则返回错误码。
   */
  private static int checkExposure(NativeAdBinder ad) {
    // An empty set passes and null entries are skipped. The first view not shown, because it or an
    // ancestor is hidden or it is unattached, gives 404, and the first zero-sized one gives 405.
    Set<View> views = ad.getExposureViews();
    if (views.isEmpty()) {
      return 0;
    }
    for (View v : views) {
      if (v == null) {
        continue;
      }
      if (!v.isShown()) {
        return 404;
      }
      if (v.getWidth() <= 0 || v.getHeight() <= 0) {
        return 405;
      }
    }
    return 0;
  }
}
