package com.altero.pugpigbolt.net.paywall;

import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.domain.Story;

/**
 * Decides which stories the paywall blocks and supplies the fragments that show it. App picks the
 * implementation from the config's paywall type.
 */
public interface PaywallManager {

    /**
     * True when the reader may not open the story.
     */
    boolean isLocked(Story story);

    /**
     * Records that the reader is opening the story; called before isLocked when a timeline
     * story is tapped.
     */
    void read(Story story);

    /**
     * The full paywall for the story.
     */
    Fragment getFragment(Story story);

    /**
     * A banner shown above an unlocked story, or null for none.
     */
    Fragment getBannerFragment(Story story);
}
