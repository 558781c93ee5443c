/*
 * Counts crashes of guarded tasks on one shared instance and reports each one; isOpen reads that
 * count, and tasks keep running either way.
 */
package com.qq.e.comm.plugin.autoad;

import com.qq.e.comm.plugin.autoad.stat.AutoAdStatHelper;

/**
 * 熔断器：守护每段任务，捕获它抛出的任何异常并上报；累计 3 次后熔断打开。打开后任务照常执行，
 * 关闭和清理不受影响，由调用方根据 {@link #isOpen()} 拒绝新的请求。
 */
public final class AutoAdCircuitBreaker {

  private static final int MAX_CRASHES = 3;

  /**
   * Tests reassign this field to reset the crash count.
   */
  static AutoAdCircuitBreaker instance = new AutoAdCircuitBreaker();

  private int crashes;

  public static AutoAdCircuitBreaker getInstance() {
    return instance;
  }

  public static void runGuarded(int point, Runnable task) {
    try {
      task.run();
    } catch (Throwable t) {
      AutoAdStatHelper.reportCircuit(1, point, null);
      // Event 2 fires only when the count reaches exactly 3; later crashes report event 1 alone.
      if (++instance.crashes == MAX_CRASHES) {
        AutoAdStatHelper.reportCircuit(2, point, null);
      }
    }
  }

  public boolean isOpen() {
    return crashes >= MAX_CRASHES;
  }
}
