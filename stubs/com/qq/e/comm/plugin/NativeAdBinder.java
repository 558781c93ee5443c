package com.qq.e.comm.plugin;

import android.app.Activity;
import android.view.View;

import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.widget.NativeAdContainer;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the ad SDK's native ad binder. It binds a loaded ad to its container and media
 * view, and a click on the bound container hands event reason 1 to the registered listener.
 */
public class NativeAdBinder {

  public static final int EVENT_CLICK = 1;

  private final String posId;
  private AdEventDispatcher.EventListener listener;
  private NativeAdContainer container;
  private MediaView mediaView;
  private boolean destroyed;

  public NativeAdBinder(String posId) {
    this.posId = posId;
  }

  public boolean registerEventListener(AdEventDispatcher.EventListener listener) {
    if (destroyed) {
      return false;
    }
    this.listener = listener;
    return true;
  }

  public void bindContainer(Activity activity, NativeAdContainer container) {
    this.container = container;
    container.setContentDescription(posId);
    container.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onEvent(EVENT_CLICK);
        }
      }
    });
  }

  public void bindMediaView(MediaView mediaView) {
    this.mediaView = mediaView;
  }

  public boolean isBound() {
    return !destroyed && container != null && mediaView != null;
  }

  public Set<View> getExposureViews() {
    Set<View> views = new LinkedHashSet<>();
    if (container != null) {
      views.add(container);
    }
    if (mediaView != null) {
      views.add(mediaView);
    }
    return views;
  }

  public void destroy() {
    destroyed = true;
    listener = null;
    if (container != null) {
      container.setOnClickListener(null);
    }
    container = null;
    mediaView = null;
  }
}
