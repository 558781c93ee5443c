/*
 * Computes the top float container's pixel rectangle from a dp-based position rule and the
 * window's safe insets, keeping it clear of the status bar and cutouts. calculateLayout converts
 * each rule value with the screen density and takes the width left after side insets and margins.
 * It shrinks and centres the box in that width, puts it below the top inset plus top margin, and
 * fails if it would pass the bottom limit. Failures carry only an error code.
 */
package com.qq.e.comm.plugin.autoad.topfloat;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import com.qq.e.comm.plugin.autoad.AutoAdConstants;
import com.qq.e.comm.plugin.autoad.config.AutoAdRule;

/**
 * 顶部间隙与容器位置计算：兼容刘海屏/异形屏，避免遮挡系统状态栏。
 */
public final class TopFloatAdInsetsHelper {

  private static final String TAG = AutoAdConstants.LOG_TAG;
  private static final int DEFAULT_TOP_SAFE_DP = 24;

  /**
   * A failure has every coordinate 0 and a non-zero errorCode; a success has errorCode 0.
   */
  public static final class LayoutResult {
    public final boolean success;
    public final int top;
    public final int left;
    public final int width;
    public final int height;
    public final int errorCode;

    LayoutResult(boolean success, int top, int left, int width, int height, int errorCode) {
      this.success = success;
      this.top = top;
      this.left = left;
      this.width = width;
      this.height = height;
      this.errorCode = errorCode;
    }

    static LayoutResult failure(int errorCode) {
      return new LayoutResult(false, 0, 0, 0, 0, errorCode);
    }
  }

  public static LayoutResult calculateLayout(final Activity activity, final AutoAdRule.Position position) {
    if (activity == null) {
      return LayoutResult.failure(406);
    }
    float density = getDensity(activity);
    DisplayMetrics dm = activity.getResources().getDisplayMetrics();
    int screenWidth = dm == null ? 0 : dm.widthPixels;
    int screenHeight = dm == null ? 0 : dm.heightPixels;
    Rect safeInsets = getSafeInsets(activity);
    int topSafePx = safeInsets.top;
    int leftSafePx = safeInsets.left;
    int rightSafePx = safeInsets.right;
    int bottomSafePx = safeInsets.bottom;
    // A zero top inset, as when no insets could be read, falls back to 24dp.
    if (topSafePx <= 0) {
      topSafePx = dpToPx(DEFAULT_TOP_SAFE_DP, density);
    }

    int width = dpToPx(position.width, density);
    int height = dpToPx(position.height, density);
    int marginLeft = dpToPx(position.marginLeft, density);
    int marginRight = dpToPx(position.marginRight, density);
    int availableWidth = screenWidth
        - leftSafePx - rightSafePx
        - marginLeft - marginRight;
    if (availableWidth <= 0) {
      return LayoutResult.failure(213);
    }
    // 配置宽度超出可用区域时收缩到可用宽度，并在可用区域内水平居中。
    width = Math.min(width, availableWidth);
    // At density 3 with a 1080px screen, no side insets and 16dp (48px) margins, availableWidth is
    // 984. A 400dp (1200px) width shrinks to 984 with left 48, while a 300dp (900px) width gives
    // left 48 + 42 = 90.
    int left = leftSafePx + marginLeft + (availableWidth - width) / 2;
    int top = topSafePx + dpToPx(position.marginTop, density);
    // Unlike width, height is never shrunk: a box crossing the bottom inset and margin fails with
    // 212.
    int bottomLimit = screenHeight - bottomSafePx - dpToPx(position.marginBottom, density);
    if (top + height > bottomLimit) {
      return LayoutResult.failure(212);
    }
    return new LayoutResult(true, top, left, width, height, 0);
  }

  private static float getDensity(Activity activity) {
    try {
      DisplayMetrics dm = activity.getResources().getDisplayMetrics();
      if (dm != null && dm.density > 0f) {
        return dm.density;
      }
    } catch (Throwable ignored) {
    }
    return 1f;
  }

  private static int dpToPx(int dp, float density) {
    if (density <= 0f) {
      return dp;
    }
    // Rounds to the nearest pixel: 15dp at density 1.5 gives 22.5 + 0.5 = 23.
    return (int) (dp * density + 0.5f);
  }

  private static Rect getSafeInsets(final Activity activity) {
    Rect insets = new Rect();
    try {
      Window window = activity.getWindow();
      View decorView = window == null ? null : window.getDecorView();
      if (decorView == null) {
        return insets;
      }
      // Root insets need API 23 and an attached decor view; otherwise the visible display frame is
      // used, and it fills only the top side.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        WindowInsets rootInsets = decorView.getRootWindowInsets();
        if (rootInsets != null) {
          insets.left = rootInsets.getSystemWindowInsetLeft();
          insets.top = rootInsets.getSystemWindowInsetTop();
          insets.right = rootInsets.getSystemWindowInsetRight();
          insets.bottom = rootInsets.getSystemWindowInsetBottom();
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28+ each side takes the larger of the system inset and the cutout safe inset.
            DisplayCutout cutout = rootInsets.getDisplayCutout();
            if (cutout != null) {
              insets.left = Math.max(insets.left, cutout.getSafeInsetLeft());
              insets.top = Math.max(insets.top, cutout.getSafeInsetTop());
              insets.right = Math.max(insets.right, cutout.getSafeInsetRight());
              insets.bottom = Math.max(insets.bottom, cutout.getSafeInsetBottom());
            }
          }
          return insets;
        }
      }
      Rect visibleRect = new Rect();
      decorView.getWindowVisibleDisplayFrame(visibleRect);
      insets.top = Math.max(visibleRect.top, 0);
    } catch (Throwable ignored) {
    }
    // If anything throws, the sides filled so far are returned, possibly all zero.
    return insets;
  }
}
