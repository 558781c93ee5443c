/*
 * Starts the feature: stamps the base clock, parses the config, hooks activity callbacks to a new
 * TopFloatAd, then starts that ad and returns it.
 */
package com.qq.e.comm.plugin.autoad;

import android.app.Application;
import android.os.SystemClock;

import com.qq.e.comm.plugin.BaseClock;
import com.qq.e.comm.plugin.autoad.config.AutoAdConfig;
import com.qq.e.comm.plugin.autoad.lifecycle.AutoAdLifecycleListener;
import com.qq.e.comm.plugin.autoad.topfloat.TopFloatAd;

/**
 * 自动广告入口：SDK 启动时调用一次 {@link #init}。返回的 TopFloatAd 供 SDK 之后 cancel、schedule，
 * 或在更新配置后再次 start。
 */
public final class AutoAdManager {

  public static TopFloatAd init(Application application, String config) {
    BaseClock.setBaseRealtime(SystemClock.elapsedRealtime());
    AutoAdConfig.getInstance().update(config);
    TopFloatAd topFloatAd = new TopFloatAd();
    // The listener gets the ad before start, so callbacks that arrive afterwards reach it.
    AutoAdLifecycleListener.getInstance().register(application, topFloatAd);
    topFloatAd.start();
    return topFloatAd;
  }
}
