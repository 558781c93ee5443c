/*
 * Checks the activity gate's codes across an activity's lifecycle, and the container layout
 * computed on Robolectric's default screen for several layoutStyle values.
 */
package com.qq.e.comm.plugin.autoad.topfloat;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.qq.e.comm.plugin.autoad.config.AutoAdConfig;
import com.qq.e.comm.plugin.autoad.config.AutoAdRule;
import com.qq.e.comm.plugin.autoad.topfloat.gate.TopFloatAdGate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TopFloatAdChecksTest {

  @Test
  public void gateCodes() {
    assertEquals(201, TopFloatAdGate.checkRequest(null));
    assertEquals(201, TopFloatAdGate.checkShow(null));
    ActivityController<Activity> controller =
        Robolectric.buildActivity(Activity.class).create().start().resume();
    assertEquals(0, TopFloatAdGate.checkRequest(controller.get()));
    // The activity is resumed but not yet visible, so its decor view is not attached and checkShow
    // gives 203.
    assertEquals(203, TopFloatAdGate.checkShow(controller.get()));
    controller.visible();
    assertEquals(0, TopFloatAdGate.checkShow(controller.get()));
    controller.get().finish();
    assertEquals(202, TopFloatAdGate.checkRequest(controller.get()));
    // checkShow runs checkRequest first, so a finishing activity gives 202 from both.
    assertEquals(202, TopFloatAdGate.checkShow(controller.get()));
  }

  /** Lays out the given layoutStyle on Robolectric's 320x470 px screen at density 1. */
  private static TopFloatAdInsetsHelper.LayoutResult layout(String layoutStyle) {
    // Each call replaces the shared config with a one-rule config and uses a new activity.
    AutoAdConfig.getInstance().update("{\"enabled\":true,\"rules\":[{\"scene\":1,\"posId\":\"p\","
        + "\"showDelaySeconds\":0,\"displaySeconds\":1,\"retryIntervalSeconds\":1,\"layoutStyle\":"
        + layoutStyle + "}]}");
    AutoAdRule rule = AutoAdConfig.getInstance().getRule(1);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    return TopFloatAdInsetsHelper.calculateLayout(activity, rule.layoutStyle);
  }

  @Test
  public void layoutCentresShrinksAndFails() {
    TopFloatAdInsetsHelper.LayoutResult centred = layout("{\"width\":200,\"height\":50,"
        + "\"marginLeft\":20,\"marginRight\":0,\"marginTop\":10,\"marginBottom\":0}");
    // 300 px available after marginLeft; 200 px centred in it starts at 20 + 50.
    assertEquals(70, centred.left);
    assertEquals(200, centred.width);
    // 24 px kept for the status bar plus marginTop 10.
    assertEquals(24 + 10, centred.top);
    TopFloatAdInsetsHelper.LayoutResult shrunk = layout("{\"width\":400,\"height\":50,"
        + "\"marginLeft\":10,\"marginRight\":30,\"marginTop\":0,\"marginBottom\":0}");
    // The requested 400 px exceeds the 320 - 10 - 30 = 280 px between the margins, so the width
    // shrinks to 280.
    assertEquals(10, shrunk.left);
    assertEquals(280, shrunk.width);
    // Margins of 160 + 160 leave 0 px across the 320 px screen.
    assertEquals(213, layout("{\"width\":100,\"height\":50,"
        + "\"marginLeft\":160,\"marginRight\":160,\"marginTop\":0,\"marginBottom\":0}").errorCode);
    // 24 px status bar + 400 + marginBottom 47 = 471 px, one more than the 470 px screen height.
    assertEquals(212, layout("{\"width\":100,\"height\":400,"
        + "\"marginLeft\":0,\"marginRight\":0,\"marginTop\":0,\"marginBottom\":47}").errorCode);
  }
}
