package com.qq.e.comm.plugin;

/**
 * Stand-in for the ad SDK's event dispatcher: only the listener type that the plug-in implements.
 */
public final class AdEventDispatcher {

  public interface EventListener {

    void onEvent(int reason);
  }
}
