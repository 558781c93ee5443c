/*
 * Drives one automatically shown top floating ad through four states: idle, pending (a show is
 * scheduled or a request is in flight), showing, and done (an ad that was exposed has closed).
 * start or schedule posts a delayed show task; when it fires, requestAd runs config, circuit, gate
 * and frequency checks and asks TopFloatAdRequester for an ad, and onAdLoaded attaches a container
 * to the top activity and binds the ad view. Each request gets a key "T<n>" from a counter, and
 * callbacks compare it with the current requestKey so that stale results are destroyed or ignored.
 * Exposure starts a hide timer, a timeout closes the ad if exposure never comes, and close tears
 * everything down.
 */
package com.qq.e.comm.plugin.autoad.topfloat;

import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.os.SystemClock;

import com.qq.e.comm.plugin.BaseClock;
import com.qq.e.comm.plugin.TaskScheduler;
import com.qq.e.comm.plugin.autoad.AutoAdCircuitBreaker;
import com.qq.e.comm.plugin.autoad.AutoAdConstants;
import com.qq.e.comm.plugin.autoad.AutoAdFrequencyController;
import com.qq.e.comm.plugin.autoad.config.AutoAdConfig;
import com.qq.e.comm.plugin.autoad.config.AutoAdRule;
import com.qq.e.comm.plugin.autoad.lifecycle.AutoAdLifecycleListener;
import com.qq.e.comm.plugin.autoad.stat.AutoAdStatHelper;
import com.qq.e.comm.plugin.autoad.topfloat.gate.TopFloatAdGate;
import com.qq.e.comm.plugin.autoad.topfloat.request.TopFloatAdRequester;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds per-ad state that the scheduled tasks, lifecycle hooks and request and binder callbacks
 * below all read and write; requestCounter is the only atomic field.
 */
public class TopFloatAd {

    static final String TAG = AutoAdConstants.LOG_TAG;

    static final int STATE_IDLE = 0;
    static final int STATE_PENDING = 1;
    static final int STATE_SHOWING = 2;
    /**
     * No code in this class moves the state out of DONE: scheduleShow only acts from IDLE and
     * requestAd reports 104 for DONE.
     */
    private static final int STATE_DONE = 3;

    /**
     * Window in milliseconds, 5000, that a shown ad has to report exposure before it is closed
     * with error 407.
     */
    private static final long TIMEOUT = 5 * 1000L;

    /**
     * Only ever incremented, so keys run T1, T2, T3 and a later request never reuses an earlier
     * key.
     */
    final AtomicInteger requestCounter = new AtomicInteger(0);
    int state = STATE_IDLE;
    /**
     * Key of the request in flight or on screen; reset, onFailed and close set it to null, which
     * makes every older callback fail isSameRequest.
     */
    String requestKey;
    /**
     * True from dispatch until the first matching load or failure callback; requestAd reports 103
     * instead of sending a second request while it is set.
     */
    boolean requesting;

    private Runnable showTask;
    private Runnable retryTask;
    private Runnable timeoutTask;
    private Runnable hideTask;
    TopFloatAdContainer container;
    TopFloatAdRequester.LoadedAd loadedAd;
    /**
     * Set only by showAd; close reads it to choose DONE (exposed) or IDLE (closed before
     * exposure).
     */
    private boolean exposed;
    private Activity activity;
    /**
     * Orientation of the registered activity at registration time; 0 means nothing is registered.
     */
    private int orientation = 0;
    /**
     * Closes a showing ad with scene 5 when the orientation changes; the orientation != 0 check
     * skips the case where no activity is registered, and 0 is also
     * Configuration.ORIENTATION_UNDEFINED.
     */
    private final ComponentCallbacks configCallbacks = new ComponentCallbacks() {
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            if (state == STATE_SHOWING && newConfig != null && orientation != 0
                    && newConfig.orientation != orientation) {
                close(false, 5, 0);
            }
        }

        @Override
        public void onLowMemory() {
        }
    };

    /**
     * With global config off or no rule 1, the ad is cancelled instead; otherwise a show is
     * scheduled only from IDLE, so repeated starts while pending or showing do nothing.
     */
    public void start() {
        boolean globalEnabled = AutoAdConfig.getInstance().isEnabled();
        AutoAdRule rule = AutoAdConfig.getInstance().getRule(1);
        if (!globalEnabled || rule == null) {
            cancel();
            return;
        }
        if (state == STATE_IDLE) {
            scheduleShow(rule.showDelaySeconds);
        }
    }

    /**
     * Expiry is posted rather than run at once and uses scene 3, so a pending ad drops back to
     * IDLE and a showing ad closes with close scene 3.
     */
    public void cancel() {
        expireLater(3);
    }

    /**
     * Unlike start, a disabled config or missing rule returns here without cancelling anything
     * already pending or showing.
     */
    public void schedule() {
        if (!AutoAdConfig.getInstance().isEnabled()) {
            return;
        }
        AutoAdRule rule = AutoAdConfig.getInstance().getRule(1);
        if (rule == null) {
            return;
        }
        if (state == STATE_DONE) {
            // requestAd refuses it with 104.
            requestAd("scheduled");
            return;
        }
        // scheduleShow itself ignores PENDING and SHOWING, so only IDLE gets a new show task.
        scheduleShow(rule.showDelaySeconds);
    }


    /**
     * The two checks run in order and reset leaves the state IDLE, so a pending ad is reset but
     * never also closed in the same pass.
     */
    private void expire(final int scene) {
        AutoAdCircuitBreaker.runGuarded(9, new Runnable() {
            @Override
            public void run() {
                if (state == STATE_PENDING) {
                    reset();
                }
                if (state == STATE_SHOWING) {
                    close(false, scene, 0);
                }
            }
        });
    }

    /**
     * 重置展示状态
     */
    final void reset() {
        // Cancels the show and retry tasks so no queued request fires, and clearing requestKey
        // makes any in-flight callback stale; SHOWING and DONE are left untouched.
        cancelRetry();
        requestKey = null;
        requesting = false;
        if (state == STATE_PENDING) {
            state = STATE_IDLE;
        }
    }

    /**
     * Also drops the pending show task, so after this call no task of this class will call
     * requestAd.
     */
    private void cancelRetry() {
        cancelShowTask();
        if (retryTask != null) {
            TaskScheduler.remove(retryTask);
            retryTask = null;
        }
    }

    /**
     * 展示完成
     */
    final void onShown() {
        // Clearing exposed here means a close before the binder reports exposure returns the ad to
        // IDLE rather than DONE.
        requesting = false;
        exposed = false;
        state = STATE_SHOWING;
        if (container != null) {
            registerCallbacks(container.getActivity());
        }
    }

    /**
     * Unregisters first so at most one activity holds configCallbacks; if reading the
     * configuration or registering throws, no activity is kept.
     */
    private void registerCallbacks(Activity activity) {
        unregisterCallbacks();
        if (activity == null) {
            return;
        }
        try {
            orientation = activity.getResources().getConfiguration().orientation;
            activity.registerComponentCallbacks(configCallbacks);
            this.activity = activity;
        } catch (Throwable e) {
            this.activity = null;
        }
    }

    /**
     * Fields are cleared before the unregister call, so even when it throws the ad is treated as
     * unregistered; the exception is swallowed.
     */
    private void unregisterCallbacks() {
        Activity callbackActivity = this.activity;
        this.activity = null;
        orientation = 0;
        if (callbackActivity == null) {
            return;
        }
        try {
            callbackActivity.unregisterComponentCallbacks(configCallbacks);
        } catch (Throwable e) {
        }
    }

    /**
     * Posted through TaskScheduler, so the state check in expire happens when the task runs, not
     * when this is called.
     */
    public void expireLater(final int scene) {
        TaskScheduler.post(new Runnable() {
            @Override
            public void run() {
                expire(scene);
            }
        });
    }

    /**
     * Reacts only to the destruction of the container's own activity while showing; the close
     * scene is 5 for a configuration change and 4 otherwise.
     */
    public void onActivityDestroyed(Activity activity) {
        if (state != STATE_SHOWING || container == null
                || container.getActivity() != activity) {
            return;
        }
        close(false, scene(activity), 0);
    }

    /**
     * Any other activity, including null, becoming current closes the showing ad with scene 4.
     */
    public void onActivityChanged(Activity activity) {
        if (state == STATE_SHOWING
                && container != null && container.getActivity() != activity) {
            close(false, 4, 0);
        }
    }

    /**
     * Pausing the host activity closes the ad, using the same scene choice as destruction.
     */
    public void onActivityPaused(Activity activity) {
        if (state == STATE_SHOWING
                && container != null && container.getActivity() == activity) {
            close(false, scene(activity), 0);
        }
    }

    /**
     * An activity that is being recreated for a configuration change gives 5, for example on
     * rotation; any other activity or null gives 4.
     */
    private int scene(Activity activity) {
        return activity != null && activity.isChangingConfigurations()
                ? 5
                : 4;
    }

    /**
     * Does nothing unless IDLE, so a second call cannot stack another show task or replace a
     * request in flight.
     */
    private void scheduleShow(int delaySecond) {
        if (state != STATE_IDLE) {
            return;
        }
        // 基准时间 + 延迟时间 - 当前时间；基准时间无效时用当前时间代替，等价于从现在开始计时
        long serverTimestamp = BaseClock.getBaseRealtime();
        long nowRealtime = SystemClock.elapsedRealtime();
        if (serverTimestamp <= 0) {
            serverTimestamp = nowRealtime;
        }
        long delayMillis = serverTimestamp + delaySecond * 1000L - nowRealtime;
        // Example: base 10000, delay 3 s, now 11000 gives 10000 + 3000 - 11000 = 2000 ms; with now
        // at 14000 the result is -1000 and the method returns, leaving the state IDLE.
        if (delayMillis < 0) {
            return;
        }
        // Any earlier show task is removed before the new one replaces the field.
        cancelShowTask();
        state = STATE_PENDING;
        showTask = new Runnable() {
            @Override
            public void run() {
                AutoAdCircuitBreaker.runGuarded(2,
                        new Runnable() {
                            @Override
                            public void run() {
                                showTask = null;
                                // reset or expire may have run between posting and running, so the
                                // request only goes out if the ad is still pending.
                                if (state != STATE_PENDING) {
                                    return;
                                }
                                requestAd("scheduled");
                            }
                        });
            }
        };
        TaskScheduler.postDelayed(showTask, delayMillis);
    }

    /**
     * The checks run in this order and each refusal except DONE, non-pending and 103 calls reset,
     * dropping the ad back to IDLE so a later schedule can try again.
     */
    private void requestAd(final String reason) {
        AutoAdCircuitBreaker.runGuarded(3, new Runnable() {
            @Override
            public void run() {
                if (state == STATE_DONE) {
                    AutoAdStatHelper.report(6, 104, null);
                    return;
                }
                if (state != STATE_PENDING) {
                    return;
                }
                if (!AutoAdConfig.getInstance().isConfigValid()) {
                    reset();
                    return;
                }
                if (!AutoAdConfig.getInstance().isEnabled()) {
                    reset();
                    return;
                }
                if (requesting) {
                    AutoAdStatHelper.report(6, 103, null);
                    return;
                }
                // The key is assigned before the circuit, rule, gate and frequency checks; each
                // failure calls reset, which clears it again.
                final String requestKey = "T" + requestCounter.incrementAndGet();
                TopFloatAd.this.requestKey = requestKey;
                AutoAdStatHelper.report(1, 0, null);
                if (AutoAdCircuitBreaker.getInstance().isOpen()) {
                    AutoAdStatHelper.reportCircuit(3, 0, null);
                    AutoAdStatHelper.report(6, 505, null);
                    reset();
                    return;
                }
                final AutoAdRule rule = AutoAdConfig.getInstance().getRule(1);
                if (rule == null) {
                    AutoAdStatHelper.report(6, 501, null);
                    reset();
                    return;
                }
                int gateCode = TopFloatAdGate.checkRequest(AutoAdLifecycleListener.getInstance().getTopActivity());
                if (gateCode != 0) {
                    AutoAdStatHelper.report(6, gateCode, null);
                    reset();
                    return;
                }
                int frequencyCode = AutoAdFrequencyController.getInstance()
                        .check(rule);
                if (frequencyCode != 0) {
                    AutoAdStatHelper.report(6, frequencyCode, null);
                    reset();
                    return;
                }
                // Set only after every check passes, so a refused attempt never blocks the next
                // one with 103.
                requesting = true;
                final TopFloatAdRequester.RequestContext context =
                        TopFloatAdRequester.RequestContext.create(rule, requestKey);
                AutoAdStatHelper.report(2, 0, null);
                try {
                    TopFloatAdRequester.request(context, new TopFloatAdRequester.Callback() {
                        @Override
                        public void onLoaded(final TopFloatAdRequester.LoadedAd loadedAd) {
                            AutoAdCircuitBreaker.runGuarded(4,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // A load for a request that was reset, closed or
                                            // replaced is destroyed and reported as 305 instead of
                                            // shown.
                                            if (state != STATE_PENDING
                                                    || !isSameRequest(requestKey)) {
                                                if (loadedAd != null) {
                                                    loadedAd.destroy();
                                                }
                                                AutoAdStatHelper.report(8, 305, null);
                                                return;
                                            }
                                            requesting = false;
                                            AutoAdStatHelper.report(3, loadedAd.getResultCode(), null);
                                            onAdLoaded(context, loadedAd);
                                        }
                                    });
                        }

                        @Override
                        public void onFailed(final int errorCode) {
                            AutoAdCircuitBreaker.runGuarded(4,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            if (state != STATE_PENDING
                                                    || !isSameRequest(requestKey)) {
                                                return;
                                            }
                                            requesting = false;
                                            TopFloatAd.this.requestKey = null;
                                            AutoAdFrequencyController.getInstance()
                                                    .recordFailure(rule.scene);
                                            AutoAdStatHelper.report(6, errorCode, null);
                                            scheduleRetry(errorCode, rule);
                                        }
                                    });
                        }
                    });
                } catch (RuntimeException e) {
                    // Clears the request state before rethrowing so the exception still reaches
                    // runGuarded and the ad is not left marked as requesting.
                    requesting = false;
                    reset();
                    throw e;
                }
            }
        });
    }

    /**
     * A null key never matches, so after reset or close every older callback is rejected.
     */
    private boolean isSameRequest(String requestKey) {
        return requestKey != null && requestKey.equals(this.requestKey);
    }

    /**
     * Repeats the state, circuit and config checks because any of them may have changed while the
     * ad was loading; every refusal destroys the loaded ad and resets.
     */
    private void onAdLoaded(final TopFloatAdRequester.RequestContext context,
            final TopFloatAdRequester.LoadedAd loadedAd) {
        AutoAdCircuitBreaker.runGuarded(5, new Runnable() {
            @Override
            public void run() {
                final String requestKey = context.requestKey;
                if (state != STATE_PENDING || !isSameRequest(requestKey)) {
                    loadedAd.destroy();
                    AutoAdStatHelper.report(8, 305, null);
                    return;
                }
                if (AutoAdCircuitBreaker.getInstance().isOpen()) {
                    loadedAd.destroy();
                    AutoAdStatHelper.reportCircuit(3, 0, null);
                    AutoAdStatHelper.report(6, 505, null);
                    reset();
                    return;
                }
                if (!AutoAdConfig.getInstance().isConfigValid()
                        || !AutoAdConfig.getInstance().isEnabled()) {
                    loadedAd.destroy();
                    AutoAdStatHelper.report(6, 501, null);
                    reset();
                    return;
                }
                final AutoAdRule rule = AutoAdConfig.getInstance().getRule(1);
                if (rule == null) {
                    loadedAd.destroy();
                    AutoAdStatHelper.report(6, 501, null);
                    reset();
                    return;
                }
                // A rule whose config key differs from the one the request was built with means
                // the config changed during loading, reported as 502.
                if (!rule.getConfigKey().equals(context.getConfigKey())) {
                    loadedAd.destroy();
                    AutoAdStatHelper.report(6, 502, null);
                    reset();
                    return;
                }
                // The activity is read again at show time and may differ from the one gated at
                // request time.
                Activity activity = AutoAdLifecycleListener.getInstance().getTopActivity();
                int activityCode = TopFloatAdGate.checkShow(activity);
                if (activityCode != 0) {
                    loadedAd.destroy();
                    AutoAdStatHelper.report(6, activityCode, null);
                    reset();
                    return;
                }
                AutoAdStatHelper.report(4, 0, null);
                TopFloatAdInsetsHelper.LayoutResult layoutResult =
                        TopFloatAdInsetsHelper.calculateLayout(activity, rule.layoutStyle);
                if (!layoutResult.success) {
                    loadedAd.destroy();
                    AutoAdStatHelper.report(6, layoutResult.errorCode, null);
                    reset();
                    return;
                }
                // attach returns 0 on success and any other value is reported as the error code.
                TopFloatAdContainer container = new TopFloatAdContainer();
                int addCode = container.attach(activity, layoutResult);
                if (addCode != 0) {
                    loadedAd.destroy();
                    AutoAdStatHelper.report(6, addCode, null);
                    reset();
                    return;
                }
                // Both fields are stored before onShown so it can register callbacks on the
                // container's activity and close can release them.
                TopFloatAd.this.container = container;
                TopFloatAd.this.loadedAd = loadedAd;
                onShown();
                // Started before binding, so a binder that never reports exposure still gets the
                // ad closed after TIMEOUT.
                startTimeout(requestKey);
                TopFloatAdViewBinder.bind(activity, container, loadedAd,
                        new TopFloatAdViewBinder.Callback() {
                            @Override
                            public void onError(final int errorCode) {
                                AutoAdCircuitBreaker.runGuarded(6,
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                // An error from an earlier request's binder is
                                                // ignored.
                                                if (!isSameRequest(requestKey)) {
                                                    return;
                                                }
                                                // Errors close through closeLater, so they are
                                                // reported as event 6 with this error code rather
                                                // than as a close scene.
                                                closeLater(errorCode);
                                            }
                                        });
                            }

                            @Override
                            public void onExposed() {
                                AutoAdCircuitBreaker.runGuarded(6,
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                // An exposure that arrives after the ad has closed,
                                                // or from an earlier request's binder, is ignored.
                                                if (state != STATE_SHOWING
                                                        || !isSameRequest(requestKey)) {
                                                    return;
                                                }
                                                showAd(requestKey, rule);
                                            }
                                        });
                            }
                        },
                        new TopFloatAdCloseListener() {
                            @Override
                            public void onClosed(final int reason) {
                                TaskScheduler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        close(false, reason, 0);
                                    }
                                });
                            }
                        });
            }
        });
    }

    /**
     * When it fires, closeLater(407) reports event 6 with code 407, and since exposed is still
     * false the ad returns to IDLE and can be scheduled again.
     */
    private void startTimeout(final String requestKey) {
        cancelTimeout();
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                AutoAdCircuitBreaker.runGuarded(2, new Runnable() {
                    @Override
                    public void run() {
                        closeLater(407);
                    }
                });
            }
        };
        TaskScheduler.postDelayed(timeoutTask, TIMEOUT);
    }

    /**
     * Cancelling the timeout first keeps the 407 close from firing, and setting exposed makes the
     * eventual close end in DONE.
     */
    private void showAd(String requestKey, AutoAdRule rule) {
        cancelTimeout();
        exposed = true;
        AutoAdStatHelper.report(5, 0, null);
        scheduleHide(requestKey, rule.displaySeconds);
    }

    /**
     * Example: displaySeconds 8 gives an 8000 ms delay, then a close with scene 2; the ad was
     * exposed, so it ends in DONE.
     */
    private void scheduleHide(final String requestKey, int displaySecond) {
        cancelHide();
        hideTask = new Runnable() {
            @Override
            public void run() {
                AutoAdCircuitBreaker.runGuarded(2,
                        new Runnable() {
                            @Override
                            public void run() {
                                close(false, 2, 0);
                            }
                        });
            }
        };
        TaskScheduler.postDelayed(hideTask, displaySecond * 1000L);
    }

    private void closeLater(final int errorCode) {
        TaskScheduler.post(new Runnable() {
            @Override
            public void run() {
                close(true, 0, errorCode);
            }
        });
    }

    /**
     * stat chooses the report: true sends event 6 with errorCode, false sends event 7 with
     * closeScene.
     */
    final void close(final boolean stat, final int closeScene, final int errorCode) {
        AutoAdCircuitBreaker.runGuarded(9, new Runnable() {
            @Override
            public void run() {
                // Only the first close of a showing ad acts; later closes from the timeout, hide
                // task, lifecycle hooks or binder are no-ops.
                if (state != STATE_SHOWING) {
                    return;
                }
                // Read before exposed is cleared below. It decides DONE (the ad was
                // exposed) versus IDLE (closed before exposure).
                boolean hasShow = exposed;
                unregisterCallbacks();
                cancelTimeout();
                cancelHide();
                if (container != null) {
                    container.remove();
                    container = null;
                }
                if (loadedAd != null) {
                    loadedAd.destroy();
                    loadedAd = null;
                }
                exposed = false;
                TopFloatAd.this.requestKey = null;
                // DONE ends this ad's showing cycle, while IDLE lets start or schedule set up
                // another show.
                if (hasShow) {
                    state = STATE_DONE;
                } else {
                    state = STATE_IDLE;
                }
                if (stat) {
                    AutoAdStatHelper.report(6, errorCode, null);
                } else {
                    AutoAdStatHelper.report(7, closeScene, null);
                }
            }
        });
    }

    /**
     * Acts only while still pending; non-retryable errors reset to IDLE, and an existing retry
     * task is kept rather than replaced.
     */
    private void scheduleRetry(int errorCode, AutoAdRule rule) {
        if (state != STATE_PENDING) {
            return;
        }
        if (!isRetryableError(errorCode)) {
            reset();
            return;
        }
        if (retryTask != null) {
            return;
        }
        // Example: retryIntervalSeconds 10 gives 10000 ms before the next attempt.
        long delayMillis = rule.retryIntervalSeconds * 1000L;
        retryTask = new Runnable() {
            @Override
            public void run() {
                AutoAdCircuitBreaker.runGuarded(2,
                        new Runnable() {
                            @Override
                            public void run() {
                                // Clearing the field lets a later failure schedule a new retry;
                                // requesting is already false from onFailed, so the new attempt is
                                // not refused with 103.
                                retryTask = null;
                                if (state != STATE_PENDING) {
                                    return;
                                }
                                requestAd("retry");
                            }
                        });
            }
        };
        TaskScheduler.postDelayed(retryTask, delayMillis);
    }

    /**
     * Codes 301 to 304 are retried; every other failure code ends the attempt with a reset.
     */
    private static boolean isRetryableError(int errorCode) {
        return errorCode == 301 || errorCode == 302
                || errorCode == 303 || errorCode == 304;
    }

    /**
     * Removing the task and nulling the field keeps later cancels and scheduleShow from acting on
     * a task that no longer exists.
     */
    private void cancelShowTask() {
        if (showTask != null) {
            TaskScheduler.remove(showTask);
            showTask = null;
        }
    }

    /**
     * Called on a new timeout, on exposure and on close, so at most one timeout task is queued.
     */
    private void cancelTimeout() {
        if (timeoutTask != null) {
            TaskScheduler.remove(timeoutTask);
            timeoutTask = null;
        }
    }

    /**
     * Called before a new hide task and on close, so a hide cannot fire after the ad has already
     * closed.
     */
    private void cancelHide() {
        if (hideTask != null) {
            TaskScheduler.remove(hideTask);
            hideTask = null;
        }
    }
}
