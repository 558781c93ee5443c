package com.qq.e.comm.plugin;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Stand-in for the ad SDK's loader and its ad server. It answers asynchronously on the main
 * looper with a binder for the posId and result code 0, unless a test's own call to
 * {@link #failNextLoad(int)} has queued a failure code for the next load.
 */
public final class NativeAdLoader {

  public interface Listener {

    void onLoaded(NativeAdBinder binder, int resultCode);

    void onFailed(int errorCode);
  }

  private static final Queue<Integer> FAILURES = new ArrayDeque<>();

  public static void failNextLoad(int errorCode) {
    FAILURES.add(errorCode);
  }

  public static void load(final String posId, final Listener listener) {
    final Integer failure = FAILURES.poll();
    TaskScheduler.post(new Runnable() {
      @Override
      public void run() {
        if (failure != null) {
          listener.onFailed(failure);
        } else {
          listener.onLoaded(new NativeAdBinder(posId), 0);
        }
      }
    });
  }
}
