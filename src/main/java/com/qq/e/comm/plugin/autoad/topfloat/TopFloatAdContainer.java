/*
 * Holds a hidden FrameLayout placed straight into an activity's decor view, and later reveals it
 * with a slide-in from above the screen. attach must succeed first; it stores the view, a weak
 * activity reference and the top offset. show then makes the view opaque and accessible and
 * animates it using that offset. remove stops any animation, detaches the view and clears the
 * state, so show does nothing afterwards.
 */
package com.qq.e.comm.plugin.autoad.topfloat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;

import com.qq.e.comm.plugin.autoad.AutoAdConstants;

import java.lang.ref.WeakReference;

/**
 * 顶部浮层广告容器。
 */
public final class TopFloatAdContainer {

  private static final String TAG = AutoAdConstants.LOG_TAG;

  /**
   * Weak, so a container that outlives the activity does not keep it reachable; getActivity
   * returns null after collection or after remove.
   */
  private WeakReference<Activity> activityRef;
  private FrameLayout layout;
  /**
   * Top margin in pixels from the last successful attach, used as part of the slide-in start
   * distance.
   */
  private int topOffset;

  public Activity getActivity() {
    return activityRef == null ? null : activityRef.get();
  }

  public FrameLayout getLayout() {
    return layout;
  }

  /**
   * 直接移除容器，不做动画。
   */
  public void remove() {
    if (layout != null) {
      try {
        layout.animate().cancel();
      } catch (Throwable ignored) {
      }
      try {
        ViewGroup parent = (ViewGroup) layout.getParent();
        if (parent != null) {
          parent.removeView(layout);
        }
      } catch (Throwable ignored) {
      }
    }
    // Cleared even when removal threw, so the container always ends empty.
    layout = null;
    activityRef = null;
  }

  /**
   * 让已创建的容器可见，并从屏幕上方滑入；容器不存在时什么都不做。
   */
  public void show() {
    final FrameLayout target = layout;
    if (target == null) {
      return;
    }
    target.setAlpha(1f);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      target.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    }
    animateIn(target);
  }

  /**
   * 创建隐藏的容器并塞进 activity 的 decor view。activity 为空或正在结束、decor view 不是 ViewGroup
   * 或者添加失败时返回错误码。
   *
   * @return 错误码；0 代表创建成功
   */
  public int attach(final Activity activity, final TopFloatAdInsetsHelper.LayoutResult result) {
    if (activity == null || activity.isFinishing()) {
      return 503;
    }
    Window window = activity.getWindow();
    View decorView = window == null ? null : window.getDecorView();
    if (!(decorView instanceof ViewGroup)) {
      return 504;
    }
    FrameLayout newLayout = new FrameLayout(activity);
    // The view is invisible and hidden from accessibility until show undoes both.
    newLayout.setAlpha(0f);
    newLayout.setClickable(false);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      newLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(result.width, result.height);
    params.gravity = Gravity.START | Gravity.TOP;
    params.leftMargin = result.left;
    params.topMargin = result.top;
    // Fields change only after addView succeeds, so a failed attach keeps the previous state.
    try {
      ((ViewGroup) decorView).addView(newLayout, params);
    } catch (Throwable ignored) {
      return 504;
    }
    this.activityRef = new WeakReference<>(activity);
    this.layout = newLayout;
    this.topOffset = result.top;
    return 0;
  }

  private void animateIn(final FrameLayout target) {
    float density = 1f;
    try {
      DisplayMetrics dm = target.getResources().getDisplayMetrics();
      if (dm != null && dm.density > 0f) {
        density = dm.density;
      }
    } catch (Throwable ignored) {
    }
    // The view starts above the top edge by the top margin plus 90dp; e.g. topOffset 72px at
    // density 3 gives -72 - 270 = -342px, which is animated to 0 over 500 ms.
    float startTranslationY = -topOffset - 90f * density;
    target.setTranslationY(startTranslationY);
    target.animate()
        .translationY(0f)
        .setDuration(500L)
        .setInterpolator(createInterpolator())
        .setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
          }
        })
        .start();
  }

  private static Interpolator createInterpolator() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Control points (0.22,1) and (0.36,1) give a steep start and a long ease-out; older APIs
      // use a decelerating curve instead.
      return new PathInterpolator(0.22f, 1f, 0.36f, 1f);
    }
    return new DecelerateInterpolator();
  }
}
