package com.altero.pugpigbolt.ui.views;

import com.altero.pugpigbolt.domain.Story;

/**
 * Interface implemented by any View that can be used in ContentActivity to present an
 * external URL.
 */
public interface ContentView {
  /**
   * Starts loading or showing the content at this URL; setDelegate is expected to be called first.
   */
  void setContentUrl(String url);
  void setDelegate(ContentViewDelegate delegate);
  void setStory(Story story);
  void onResume();
  void onPause();
  void onDestroy();
}
