package com.qq.e.comm.plugin.autoad.topfloat.gate;

import android.app.Activity;

/**
 * 请求和展示前的 activity 检查。返回 0 表示通过，否则返回错误码。
 */
public final class TopFloatAdGate {

  /**
   * 201 没有栈顶 activity；202 activity 正在结束或已销毁。
   */
  public static int checkRequest(Activity activity) {
    if (activity == null) {
      return 201;
    }
    if (activity.isFinishing() || activity.isDestroyed()) {
      return 202;
    }
    return 0;
  }

  /**
   * 在 checkRequest 之外，decor view 还没挂到窗口上时返回 203。
   */
  public static int checkShow(Activity activity) {
    int code = checkRequest(activity);
    if (code != 0) {
      return code;
    }
    return activity.getWindow().getDecorView().isAttachedToWindow() ? 0 : 203;
  }
}
