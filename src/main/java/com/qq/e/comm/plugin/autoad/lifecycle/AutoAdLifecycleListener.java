/*
 * Keeps a weak reference to the most recently resumed activity and forwards resume, pause and
 * destroy to the TopFloatAd given at register. The created, started, stopped and state-saving
 * callbacks do nothing. Pause or destroy clears the reference only when it is the same activity,
 * so an older activity pausing after a newer one resumed leaves the newer one on top.
 */
package com.qq.e.comm.plugin.autoad.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.qq.e.comm.plugin.autoad.topfloat.TopFloatAd;

import java.lang.ref.WeakReference;

/**
 * 跟踪栈顶 activity（最近一次 resume 且之后没有 pause 或 destroy 的那个，弱引用持有），并把
 * resume、pause、destroy 转给顶部浮层广告。
 */
public final class AutoAdLifecycleListener implements Application.ActivityLifecycleCallbacks {

  private static final AutoAdLifecycleListener INSTANCE = new AutoAdLifecycleListener();

  /**
   * Weak, so holding it does not keep a finished activity alive.
   */
  private WeakReference<Activity> topActivityRef;
  private TopFloatAd topFloatAd;

  public static AutoAdLifecycleListener getInstance() {
    return INSTANCE;
  }

  public void register(Application application, TopFloatAd topFloatAd) {
    this.topFloatAd = topFloatAd;
    application.registerActivityLifecycleCallbacks(this);
  }

  public Activity getTopActivity() {
    return topActivityRef == null ? null : topActivityRef.get();
  }

  @Override
  public void onActivityResumed(Activity activity) {
    topActivityRef = new WeakReference<>(activity);
    if (topFloatAd != null) {
      topFloatAd.onActivityChanged(activity);
    }
  }

  @Override
  public void onActivityPaused(Activity activity) {
    // Top is cleared before the ad is told, so the ad sees no top activity while it handles the
    // pause.
    clearTop(activity);
    if (topFloatAd != null) {
      topFloatAd.onActivityPaused(activity);
    }
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    clearTop(activity);
    if (topFloatAd != null) {
      topFloatAd.onActivityDestroyed(activity);
    }
  }

  private void clearTop(Activity activity) {
    if (getTopActivity() == activity) {
      topActivityRef = null;
    }
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
  }

  @Override
  public void onActivityStarted(Activity activity) {
  }

  @Override
  public void onActivityStopped(Activity activity) {
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }
}
