/*
 * Runs the feature once in Robolectric for manual viewing. Logcat goes to standard output, and at
 * each simulated second the ad's position, size and alpha are printed while it is on screen.
 */
package com.qq.e.comm.plugin.autoad;

import android.app.Activity;
import android.view.View;

import com.qq.e.comm.plugin.autoad.config.AutoAdConfig;
import com.qq.e.comm.plugin.autoad.config.AutoAdRule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command: plays the app that loads the plug-in. Run it with
 * {@code mvn -B -q test -Dtest=TopFloatAdExample -Dautoad.config=<file>}.
 */
@RunWith(RobolectricTestRunner.class)
public class TopFloatAdExample {

  @Test
  public void run() throws Exception {
    ShadowLog.stream = System.out;
    String config = AutoAdManagerTest.readConfig(
        System.getProperty("autoad.config", AutoAdManagerTest.SAMPLE_CONFIG));
    AutoAdManager.init(RuntimeEnvironment.getApplication(), config);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    AutoAdRule rule = AutoAdConfig.getInstance().getRule(1);
    // Runs for the show delay plus the display time plus 1 s, so 2 and 8 give 11 steps; without a
    // scene 1 rule it runs 30 steps.
    int seconds = rule == null ? 30 : rule.showDelaySeconds + rule.displaySeconds + 1;
    for (int i = 1; i <= seconds; i++) {
      AutoAdManagerTest.idle(1000);
      View layout = AutoAdManagerTest.adLayout(activity);
      if (layout != null) {
        System.out.println(i + " s: ad on screen at left=" + layout.getLeft() + " top="
            + layout.getTop() + " size=" + layout.getWidth() + "x" + layout.getHeight()
            + " alpha=" + layout.getAlpha());
      }
    }
  }
}
