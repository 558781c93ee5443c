/*
 * Receives the integer reason forwarded when a top float ad closes.
 */
package com.qq.e.comm.plugin.autoad.topfloat;

/**
 * 顶部浮层广告关闭监听。
 */
public interface TopFloatAdCloseListener {

  void onClosed(int reason);
}
