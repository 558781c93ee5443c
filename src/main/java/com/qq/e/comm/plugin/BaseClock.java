/*
 * Holds one process-wide realtime base that AutoAdManager.init sets; it reads 0 until then.
 */
package com.qq.e.comm.plugin;

/**
 * 基准时钟：记录功能启动时的 SystemClock.elapsedRealtime()，启动前为 0。
 */
public final class BaseClock {

  private static long baseRealtime;

  public static long getBaseRealtime() {
    return baseRealtime;
  }

  public static void setBaseRealtime(long realtime) {
    baseRealtime = realtime;
  }
}
