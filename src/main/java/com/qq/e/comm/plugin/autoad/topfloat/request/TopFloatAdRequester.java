/*
 * Makes one load per call: request takes the posId from the context's rule and hands it to
 * NativeAdLoader. The loader's answers become Callback calls, and a loaded binder is wrapped
 * together with its result code in a LoadedAd.
 */
package com.qq.e.comm.plugin.autoad.topfloat.request;

import com.qq.e.comm.plugin.NativeAdBinder;
import com.qq.e.comm.plugin.NativeAdLoader;
import com.qq.e.comm.plugin.autoad.config.AutoAdRule;

/**
 * 顶部浮层广告请求：按规则的 posId 加载一条广告，异步回调结果。可重试的失败码是 301 网络错误、
 * 302 无填充、303 超时、304 服务端错误。
 */
public final class TopFloatAdRequester {

  public interface Callback {

    void onLoaded(LoadedAd loadedAd);

    void onFailed(int errorCode);
  }

  /**
   * 一次请求的上下文：请求 key 和创建时规则的配置 key。
   */
  public static final class RequestContext {
    public final String requestKey;
    /**
     * The rule as it was when the context was made. A later AutoAdConfig.update builds new rule
     * objects and leaves this one untouched, so getConfigKey can differ from the current rule's
     * key.
     */
    private final AutoAdRule rule;

    private RequestContext(AutoAdRule rule, String requestKey) {
      this.rule = rule;
      this.requestKey = requestKey;
    }

    public static RequestContext create(AutoAdRule rule, String requestKey) {
      return new RequestContext(rule, requestKey);
    }

    public String getConfigKey() {
      return rule.getConfigKey();
    }
  }

  public static final class LoadedAd {
    public final NativeAdBinder binder;
    private final int resultCode;

    LoadedAd(NativeAdBinder binder, int resultCode) {
      this.binder = binder;
      this.resultCode = resultCode;
    }

    public int getResultCode() {
      return resultCode;
    }

    /**
     * Releases the binder, which is all a LoadedAd holds besides its code.
     */
    public void destroy() {
      binder.destroy();
    }
  }

  public static void request(RequestContext context, final Callback callback) {
    NativeAdLoader.load(context.rule.posId, new NativeAdLoader.Listener() {
      @Override
      public void onLoaded(NativeAdBinder binder, int resultCode) {
        callback.onLoaded(new LoadedAd(binder, resultCode));
      }

      @Override
      public void onFailed(int errorCode) {
        callback.onFailed(errorCode);
      }
    });
  }
}
