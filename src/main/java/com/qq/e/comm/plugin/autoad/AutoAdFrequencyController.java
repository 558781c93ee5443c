/*
 * Counts request failures per scene in a map on one shared instance; check returns 101 once the
 * rule's scene has three or more.
 */
package com.qq.e.comm.plugin.autoad;

import com.qq.e.comm.plugin.autoad.config.AutoAdRule;

import java.util.HashMap;
import java.util.Map;

/**
 * 频控：一个场景请求失败满 3 次后，该场景不再请求（101）。
 */
public final class AutoAdFrequencyController {

  private static final int MAX_FAILURES = 3;

  static AutoAdFrequencyController instance = new AutoAdFrequencyController();

  private final Map<Integer, Integer> failures = new HashMap<>();

  public static AutoAdFrequencyController getInstance() {
    return instance;
  }

  public void recordFailure(int scene) {
    Integer count = failures.get(scene);
    // A scene's first failure stores 1, and each later one adds 1.
    failures.put(scene, count == null ? 1 : count + 1);
  }

  public int check(AutoAdRule rule) {
    Integer count = failures.get(rule.scene);
    return count != null && count >= MAX_FAILURES ? 101 : 0;
  }
}
