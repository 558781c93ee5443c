/*
 * Reads one scene's rule from JSON, throwing JSONException on any missing or mistyped field, and
 * keeps its own JSON text as a key that changes whenever the rule does.
 */
package com.qq.e.comm.plugin.autoad.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一个场景的自动广告规则。每个字段都是必填的，缺一个解析就失败。
 */
public final class AutoAdRule {

  public final int scene;
  public final String posId;
  public final int showDelaySeconds;
  public final int displaySeconds;
  public final int retryIntervalSeconds;
  /**
   * Container geometry in dp; on a density-1 screen the tests see marginTop 8 placed at 32 px,
   * below 24 px kept for the status bar.
   */
  public final Position layoutStyle;
  private final String configKey;

  /**
   * Built by AutoAdConfig.update, where one exception here fails the whole config.
   */
  AutoAdRule(JSONObject json) throws JSONException {
    scene = json.getInt("scene");
    posId = json.getString("posId");
    showDelaySeconds = json.getInt("showDelaySeconds");
    displaySeconds = json.getInt("displaySeconds");
    retryIntervalSeconds = json.getInt("retryIntervalSeconds");
    layoutStyle = new Position(json.getJSONObject("layoutStyle"));
    // 规则自身的 JSON 文本：规则里任何一处变化都会换一个 key。
    configKey = json.toString();
  }

  public String getConfigKey() {
    return configKey;
  }

  /**
   * 容器的尺寸和边距，单位 dp。
   */
  public static final class Position {
    public final int width;
    public final int height;
    public final int marginLeft;
    public final int marginRight;
    public final int marginTop;
    public final int marginBottom;

    Position(JSONObject json) throws JSONException {
      width = json.getInt("width");
      height = json.getInt("height");
      marginLeft = json.getInt("marginLeft");
      marginRight = json.getInt("marginRight");
      marginTop = json.getInt("marginTop");
      marginBottom = json.getInt("marginBottom");
    }
  }
}
