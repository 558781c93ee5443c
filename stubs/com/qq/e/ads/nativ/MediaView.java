package com.qq.e.ads.nativ;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

/**
 * Stand-in for the ad SDK's media view: it shows the ad's creative as one solid colour block.
 */
public class MediaView extends FrameLayout {

  public MediaView(Context context) {
    super(context);
    setBackgroundColor(Color.rgb(0x1E, 0x88, 0xE5));
  }
}
