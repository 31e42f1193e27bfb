package com.altero.pugpigbolt.ui.views;

import com.altero.pugpigbolt.ui.ContentActivity;

/**
 * Delegate between ContentView implementations and ContentActivity.
 * It is assumed here that the parent activity is always a ContentActivity.
 */
public interface ContentViewDelegate {
  /**
   * Activity hosting the view; callers use it to navigate and launch URLs.
   */
  ContentActivity contentActivity();
  void showAppbar(boolean isVisible);
  void onContentReady();
}
