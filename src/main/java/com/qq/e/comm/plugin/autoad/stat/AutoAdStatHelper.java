/*
 * Writes each statistic as one Logcat line under the AutoAd tag: kind, event, code, and extra only
 * when it is non-null.
 */
package com.qq.e.comm.plugin.autoad.stat;

import android.util.Log;

import com.qq.e.comm.plugin.autoad.AutoAdConstants;

import org.json.JSONObject;

/**
 * 自动广告统计：每条统计写成一行 Logcat，带上事件和错误码。SDK 的统计上报不在这里重建。
 */
public final class AutoAdStatHelper {

  public static void report(int event, int code, JSONObject extra) {
    log("report", event, code, extra);
  }

  public static void reportCircuit(int event, int code, JSONObject extra) {
    log("circuit", event, code, extra);
  }

  private static void log(String kind, int event, int code, JSONObject extra) {
    // Tests compare these exact strings, such as "report event=6 code=301", so changing the format
    // breaks them.
    Log.i(AutoAdConstants.LOG_TAG, kind + " event=" + event + " code=" + code
        + (extra == null ? "" : " extra=" + extra));
  }
}
