/*
 * Checks the parts beneath the feature: config parsing and its reset on failure, per-scene failure
 * capping, and the breaker's threshold, ending with a full start while the breaker is open. It
 * uses the shared AutoAdConfig singleton, so each update here replaces whatever an earlier test
 * left behind.
 */
package com.qq.e.comm.plugin.autoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qq.e.comm.plugin.autoad.config.AutoAdConfig;
import com.qq.e.comm.plugin.autoad.config.AutoAdRule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoAdRulesTest {

  private final AutoAdConfig config = AutoAdConfig.getInstance();

  @Test
  public void configParsesRulesAndRejectsBrokenOnes() throws Exception {
    String sample = AutoAdManagerTest.readConfig(AutoAdManagerTest.SAMPLE_CONFIG);
    config.update(sample);
    AutoAdRule rule = config.getRule(1);
    assertTrue(config.isConfigValid());
    assertTrue(config.isEnabled());
    assertEquals(8, rule.displaySeconds);
    assertEquals(72, rule.layoutStyle.height);
    // The sample defines scene 1 but not scene 2.
    assertNull(config.getRule(2));

    config.update(sample.replace("\"displaySeconds\":8", "\"displaySeconds\":9"));
    // The old rule object keeps its own key, so a change to any one field shows up as a different
    // key.
    assertNotEquals(rule.getConfigKey(), config.getRule(1).getConfigKey());

    config.update(sample.replace("true", "false"));
    assertTrue(config.isConfigValid());
    assertFalse(config.isEnabled());

    // A rule missing one field, a layoutStyle missing one field and an unclosed object each fail
    // the whole parse.
    for (String broken : new String[] {sample.replace("\"displaySeconds\":8,", ""),
        sample.replace("\"marginBottom\":0", ""), "{\"enabled\":true"}) {
      config.update(broken);
      assertFalse(config.isConfigValid());
      assertFalse(config.isEnabled());
      // Rules are emptied on failure, so even the previously good scene 1 is gone.
      assertNull(config.getRule(1));
    }
  }

  @Test
  public void frequencyCapsASceneAfterThreeFailures() throws Exception {
    config.update(AutoAdManagerTest.readConfig(AutoAdManagerTest.SAMPLE_CONFIG));
    // A fresh controller, not the singleton, so counts start at zero.
    AutoAdFrequencyController frequency = new AutoAdFrequencyController();
    frequency.recordFailure(1);
    frequency.recordFailure(1);
    frequency.recordFailure(2);
    // Scene 1 has 2 failures here, and the failure for scene 2 is counted separately.
    assertEquals(0, frequency.check(config.getRule(1)));
    frequency.recordFailure(1);
    assertEquals(101, frequency.check(config.getRule(1)));
  }

  @Test
  public void breakerOpensAfterThreeCrashesAndRefusesRequests() throws Exception {
    AutoAdCircuitBreaker.instance = new AutoAdCircuitBreaker();
    Runnable crash = new Runnable() {
      @Override
      public void run() {
        throw new IllegalStateException();
      }
    };
    AutoAdCircuitBreaker.runGuarded(7, crash);
    AutoAdCircuitBreaker.runGuarded(7, crash);
    assertFalse(AutoAdCircuitBreaker.getInstance().isOpen());
    AutoAdCircuitBreaker.runGuarded(7, crash);
    // The third crash opens it, and a fourth task still runs below.
    assertTrue(AutoAdCircuitBreaker.getInstance().isOpen());
    final boolean[] ran = {false};
    AutoAdCircuitBreaker.runGuarded(8, new Runnable() {
      @Override
      public void run() {
        ran[0] = true;
      }
    });
    assertTrue(ran[0]);

    AutoAdManager.init(RuntimeEnvironment.getApplication(),
        AutoAdManagerTest.readConfig(AutoAdManagerTest.SAMPLE_CONFIG));
    // ShadowLog still holds the four circuit lines. With the breaker open, the started ad then
    // logs event 1, circuit event 3 and event 6 with code 505, and no event 2.
    AutoAdManagerTest.idle(4000);
    assertEquals(AutoAdManagerTest.events("circuit event=1 code=7", "circuit event=1 code=7",
        "circuit event=1 code=7", "circuit event=2 code=7", "report event=1 code=0",
        "circuit event=3 code=0", "report event=6 code=505"), AutoAdManagerTest.reports());
  }
}
