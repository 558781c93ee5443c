package com.qq.e.ads.nativ.widget;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the ad SDK's native ad container: a plain FrameLayout.
 */
public class NativeAdContainer extends FrameLayout {

  public NativeAdContainer(Context context) {
    super(context);
  }
}
