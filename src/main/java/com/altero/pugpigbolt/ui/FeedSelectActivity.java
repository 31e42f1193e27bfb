package com.altero.pugpigbolt.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.altero.pugpigbolt.ui.fragment.FeedSelectFragment;

/**
 * Shows the choice of one timeline set outside onboarding; confirming closes it.
 */
public class FeedSelectActivity extends AppCompatActivity {
    private static final String TIMELINE_SET = "TIMELINE_SET";

    /**
     * Builds the launch intent; the set's name travels as an extra, so a recreated activity still
     * has it.
     */
    public static Intent create(Context context, String timelineSetName) {
        Intent intent = new Intent(context, FeedSelectActivity.class);
        intent.putExtra(TIMELINE_SET, timelineSetName);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            // The fragment fills android.R.id.content, so the activity needs no layout of its own.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, FeedSelectFragment.create(getIntent().getStringExtra(TIMELINE_SET)))
                    .commit();
        }
    }
}
