/*
 * Parses the SDK's JSON config into a map of rules keyed by scene, held on one shared instance.
 * Each update replaces the whole state, and isEnabled needs both a valid parse and the enabled
 * flag.
 */
package com.qq.e.comm.plugin.autoad.config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK 下发的自动广告配置。解析失败时配置无效、关闭且没有规则。
 */
public final class AutoAdConfig {

  private static final AutoAdConfig INSTANCE = new AutoAdConfig();

  private boolean valid;
  private boolean enabled;
  private Map<Integer, AutoAdRule> rules = new HashMap<>();

  public static AutoAdConfig getInstance() {
    return INSTANCE;
  }

  public void update(String config) {
    try {
      JSONObject json = new JSONObject(config);
      boolean newEnabled = json.getBoolean("enabled");
      JSONArray ruleArray = json.getJSONArray("rules");
      Map<Integer, AutoAdRule> newRules = new HashMap<>();
      for (int i = 0; i < ruleArray.length(); i++) {
        AutoAdRule rule = new AutoAdRule(ruleArray.getJSONObject(i));
        // A repeated scene keeps the last rule parsed for it.
        newRules.put(rule.scene, rule);
      }
      // Fields change only after every rule has parsed, so a failure part way through leaves no
      // half-built map.
      rules = newRules;
      enabled = newEnabled;
      valid = true;
    } catch (JSONException e) {
      rules = new HashMap<>();
      enabled = false;
      valid = false;
    }
  }

  public boolean isConfigValid() {
    return valid;
  }

  public boolean isEnabled() {
    return valid && enabled;
  }

  public AutoAdRule getRule(int scene) {
    return rules.get(scene);
  }
}
