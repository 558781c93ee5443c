/*
 * Drives the whole feature through Robolectric. Each test starts it with a config, then steps the
 * paused main looper by simulated time. It compares the AutoAd Logcat lines and the decor view's
 * ad container with what it expects, and failures queued on NativeAdLoader before start steer the
 * load results.
 */
package com.qq.e.comm.plugin.autoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.comm.plugin.NativeAdLoader;
import com.qq.e.comm.plugin.autoad.config.AutoAdConfig;
import com.qq.e.comm.plugin.autoad.topfloat.TopFloatAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutoAdManagerTest {

  /**
   * This path is relative, so the tests must run with the module root as the working directory.
   */
  static final String SAMPLE_CONFIG = "src/test/resources/autoad-config.json";

  private ActivityController<Activity> controller;
  private TopFloatAd ad;

  static String readConfig(String path) throws Exception {
    return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
  }

  /** The ad's container in the activity's decor view, or null when none is there. */
  static View adLayout(Activity activity) {
    // The decor's child 0 is its own content, so the ad is looked for as child 1.
    ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
    return decor.getChildCount() > 1 ? decor.getChildAt(1) : null;
  }

  @Before
  public void setUp() throws Exception {
    // Fresh singletons stop crash and failure counts from other tests opening the breaker or
    // capping scene 1 here.
    AutoAdCircuitBreaker.instance = new AutoAdCircuitBreaker();
    AutoAdFrequencyController.instance = new AutoAdFrequencyController();
  }

  private void start(String config) {
    ad = AutoAdManager.init(RuntimeEnvironment.getApplication(), config);
    controller = Robolectric.buildActivity(Activity.class).setup();
  }

  static void idle(long millis) {
    // Runs every main-looper task that falls due within millis of simulated time; idle(0) runs
    // only tasks that are already due.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  static List<String> reports() {
    List<String> lines = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AutoAdConstants.LOG_TAG)) {
      lines.add(item.msg);
    }
    return lines;
  }

  static List<String> events(String... lines) {
    return Arrays.asList(lines);
  }

  /** Starts with the sample config and lets the ad be requested, shown and exposed. */
  private View show() throws Exception {
    start(readConfig(SAMPLE_CONFIG));
    idle(3100);
    ShadowLog.clear();
    return adLayout(controller.get());
  }

  @Test
  public void showOnce() throws Exception {
    start(readConfig(SAMPLE_CONFIG));
    // Nothing is logged by 2.9 s; by 3.1 s events 1 to 5 have all reported code 0.
    idle(2900);
    assertEquals(events(), reports());
    idle(200);
    assertEquals(events("report event=1 code=0", "report event=2 code=0", "report event=3 code=0",
        "report event=4 code=0", "report event=5 code=0"), reports());
    View layout = adLayout(controller.get());
    // 24dp reserved for the status bar plus marginTop 8; 360dp shrunk to 320 - 2 * 12.
    assertEquals(32, layout.getTop());
    assertEquals(12, layout.getLeft());
    assertEquals(296, layout.getWidth());
    assertEquals(1f, layout.getAlpha(), 0f);
    ShadowLog.clear();
    // After 8 s more, the sample rule's displaySeconds, event 7 with code 2 is logged and the
    // layout has been removed.
    idle(8000);
    assertEquals(events("report event=7 code=2"), reports());
    assertNull(adLayout(controller.get()));
    // ShadowLog was not cleared, so the earlier line stays and schedule adds event 6 with code 104
    // after it.
    ad.schedule();
    idle(0);
    assertEquals(events("report event=7 code=2", "report event=6 code=104"), reports());
  }

  @Test
  public void cancelWhilePendingSendsNoRequest() throws Exception {
    start(readConfig(SAMPLE_CONFIG));
    idle(1000);
    // Cancelling at 1 s, before anything is logged, keeps all 60 s silent: no request is sent.
    ad.cancel();
    idle(60000);
    assertEquals(events(), reports());
  }

  @Test
  public void startAfterConfigTurnsDisabledRemovesShownAd() throws Exception {
    show();
    // Turns every "true" in the sample into "false"; AutoAdRulesTest shows that this leaves the
    // config valid but disabled.
    AutoAdConfig.getInstance().update(readConfig(SAMPLE_CONFIG).replace("true", "false"));
    ad.start();
    idle(0);
    assertEquals(events("report event=7 code=3"), reports());
    assertNull(adLayout(controller.get()));
  }

  @Test
  public void pausingTheActivityClosesTheAd() throws Exception {
    show();
    controller.pause();
    // Checked without idling, so the line is logged inside the pause callback itself.
    assertEquals(events("report event=7 code=4"), reports());
  }

  @Test
  public void anotherActivityComingUpClosesTheAd() throws Exception {
    show();
    // setup() drives only the new activity, and the first one is never paused here, yet code 4 is
    // expected.
    Robolectric.buildActivity(Activity.class).setup();
    assertEquals(events("report event=7 code=4"), reports());
  }

  @Test
  public void rotatingClosesTheAd() throws Exception {
    show();
    Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
    landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
    controller.configurationChange(landscape);
    assertEquals(events("report event=7 code=5"), reports());
  }

  @Test
  public void tapOnTheAdClosesIt() throws Exception {
    View layout = show();
    ((ViewGroup) layout).getChildAt(0).performClick();
    idle(0);
    assertEquals(events("report event=7 code=1"), reports());
    assertNull(adLayout(controller.get()));
  }

  @Test
  public void retryableFailuresAreRetriedUntilTheCap() throws Exception {
    // Each load takes the next queued code, so the first three loads fail with 301, 302 and 304.
    NativeAdLoader.failNextLoad(301);
    NativeAdLoader.failNextLoad(302);
    NativeAdLoader.failNextLoad(304);
    start(readConfig(SAMPLE_CONFIG));
    idle(3100);
    assertEquals(events("report event=1 code=0", "report event=2 code=0",
        "report event=6 code=301"), reports());
    // Each retryable failure brings another attempt within 90 s. The fourth attempt logs event 1
    // and then 101, with no event 2, because three failures have capped the scene.
    idle(90000);
    assertEquals(events("report event=1 code=0", "report event=2 code=0",
        "report event=6 code=301", "report event=1 code=0", "report event=2 code=0",
        "report event=6 code=302", "report event=1 code=0", "report event=2 code=0",
        "report event=6 code=304", "report event=1 code=0", "report event=6 code=101"), reports());
  }

  @Test
  public void otherFailuresAreNotRetried() throws Exception {
    // 306 lies outside the retryable 301 to 304, so a single attempt is all that happens in 60 s.
    NativeAdLoader.failNextLoad(306);
    start(readConfig(SAMPLE_CONFIG));
    idle(60000);
    assertEquals(events("report event=1 code=0", "report event=2 code=0",
        "report event=6 code=306"), reports());
  }

  @Test
  public void noResumedActivityRefusesTheRequest() throws Exception {
    start(readConfig(SAMPLE_CONFIG));
    // Pausing before the show clears the top activity, so the request step finds none and reports
    // 201.
    controller.pause();
    idle(3100);
    assertEquals(events("report event=1 code=0", "report event=6 code=201"), reports());
  }

  @Test
  public void ruleChangedDuringLoadRefusesTheAd() throws Exception {
    start(readConfig(SAMPLE_CONFIG));
    // Runs the main looper one task at a time until the request is sent, before its load answers.
    while (!reports().contains("report event=2 code=0")) {
      shadowOf(Looper.getMainLooper()).runOneTask();
    }
    // Changes the rule while its load reply is still queued; moving displaySeconds from 8 to 9
    // gives a new config key.
    AutoAdConfig.getInstance().update(readConfig(SAMPLE_CONFIG).replace("\"displaySeconds\":8", "\"displaySeconds\":9"));
    idle(100);
    assertEquals(events("report event=1 code=0", "report event=2 code=0", "report event=3 code=0",
        "report event=6 code=502"), reports());
    assertNull(adLayout(controller.get()));
  }

  @Test
  public void unparsableConfigSchedulesNothing() throws Exception {
    // Truncated JSON makes the config invalid, so nothing is requested or logged in 60 s.
    start("{\"enabled\":true,\"rules\":[");
    idle(60000);
    assertEquals(events(), reports());
  }
}
