/*
 * Sends all plug-in tasks through one Handler bound to the main looper, so posts, delays and
 * removals run on that thread's queue.
 */
package com.qq.e.comm.plugin;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程任务调度：所有任务都在主 looper 上执行。
 */
public final class TaskScheduler {

  private static final Handler HANDLER = new Handler(Looper.getMainLooper());

  public static void post(Runnable task) {
    HANDLER.post(task);
  }

  public static void postDelayed(Runnable task, long delayMillis) {
    HANDLER.postDelayed(task, delayMillis);
  }

  public static void remove(Runnable task) {
    HANDLER.removeCallbacks(task);
  }
}
