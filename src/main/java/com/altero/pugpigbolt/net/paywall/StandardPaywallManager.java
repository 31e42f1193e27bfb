package com.altero.pugpigbolt.net.paywall;

import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.fragment.PaywallFragment;

/**
 * Hard paywall: a protected story is locked unless the reader is entitled to its feed. Reads are
 * not counted and there is no banner.
 */
public class StandardPaywallManager implements PaywallManager {

    /**
     * The standard paywall's parameters carry nothing this manager uses.
     */
    public StandardPaywallManager(BoltConfig.Paywall paywall) {
    }

    @Override
    public boolean isLocked(Story story) {
        // Lock state comes from the story alone; the paywall parameters play no part in it.
        return story.isLocked();
    }

    @Override
    public void read(Story story) {
        // nothing to count
    }

    @Override
    public Fragment getFragment(Story story) {
        return new PaywallFragment(story);
    }

    @Override
    public Fragment getBannerFragment(Story story) {
        // The hard paywall has no banner, so callers get null here.
        return null;
    }
}
