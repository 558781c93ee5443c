/*
 * Tag under which AutoAdStatHelper logs every statistic line.
 */
package com.qq.e.comm.plugin.autoad;

public final class AutoAdConstants {

  public static final String LOG_TAG = "AutoAd";
}
