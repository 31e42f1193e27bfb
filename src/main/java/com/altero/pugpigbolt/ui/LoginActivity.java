/*
 * Sign-in screen built on AuthActivity. It styles the shared auth views from the theme's sign-in
 * values, supplies the field colours, font and auth config, and sends the submitted fields to
 * auth.login. Once auth reports that the user is authorised, onAuthChanged closes the screen. A
 * force-login flag, read from saved state or the intent extras, hides the cancel button and blocks
 * up and back navigation. Holding the logo for five seconds opens the version info.
 */
package com.altero.pugpigbolt.ui;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.ui.fragment.SettingsFragment;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;

import java.util.HashMap;

public class LoginActivity extends AuthActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On first creation the flag comes from the launching intent's extras. On recreation it
        // comes from the state that onSaveInstanceState wrote under the same key.
        if (savedInstanceState == null) {
            savedInstanceState = getIntent().getExtras();
        }
        // If the key is missing, or both bundles are null, the flag is false.
        forceLogin = savedInstanceState != null && savedInstanceState.getBoolean("Auth.PARAM_FORCE_LOGIN", false);

        ThemeUtils.themeStatusBar(getWindow(), theme.getSign_in_background_colour());
        binding.getRoot().setBackgroundColor(theme.getSign_in_background_colour());
        binding.authTitle.setText(StringUtils.getLocalisableString(R.string.sign_in_title));
        binding.authTitle.setTextColor(theme.getSign_in_prompt_label_text_colour());
        binding.authTitle.setTypeface(theme.getSign_in_prompt_label_font());
        binding.authSubtitle.setVisibility(View.GONE);
        binding.authMessage.setTextColor(theme.getSign_in_server_message_label_text_colour());
        binding.authMessage.setTypeface(theme.getSign_in_server_message_label_font());
        binding.authSubmit.setText(StringUtils.getLocalisableString(R.string.sign_in_sign_in));
        binding.authSubmit.setTextColor(theme.getSign_in_sign_in_button_text_colour());
        binding.authSubmit.setBackgroundTintList(ColorStateList.valueOf(theme.getSign_in_sign_in_button_background_colour()));
        binding.authSubmit.setTypeface(theme.getSign_in_sign_in_button_font());
        binding.authForgotten.setText(StringUtils.getLocalisableString(R.string.sign_in_forgotten_password_link));
        binding.authForgotten.setTextColor(theme.getSign_in_forgotten_password_button_text_colour());
        binding.authForgotten.setTypeface(theme.getSign_in_forgotten_password_button_font());
        binding.authHelpheading.setText(StringUtils.getLocalisableString(R.string.sign_in_help_heading));
        binding.authHelpheading.setTextColor(theme.getSign_in_need_help_heading_text_colour());
        binding.authHelpheading.setTypeface(theme.getSign_in_need_help_heading_font());
        binding.authNeedhelp.setText(StringUtils.getLocalisableString(R.string.sign_in_help_link));
        binding.authNeedhelp.setTextColor(theme.getSign_in_need_help_button_text_colour());
        binding.authCancel.setText(StringUtils.getLocalisableString(R.string.sign_in_cancel));
        binding.authCancel.setTextColor(theme.getSign_in_cancel_button_text_colour());
        binding.authCancel.setBackgroundTintList(ColorStateList.valueOf(theme.getSign_in_cancel_button_background_colour()));
        // The cancel button is hidden when login is forced, which matches the blocked back and up
        // navigation below.
        binding.authCancel.setVisibility(forceLogin ? View.GONE : View.VISIBLE);
        binding.authCancel.setTypeface(theme.sign_in_cancel_button_font());

        Drawable logo = theme.getSign_in_logo();
        if (logo != null) {
            binding.authLogo.setImageDrawable(logo);
            // Holding the logo for five seconds shows the version info
            binding.authLogo.setOnTouchListener((view, motionEvent) -> {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The counter works as a generation number. Suppose ACTION_DOWN raises it
                        // to 7 and posts a check for 7. Releasing the finger raises it to 8, so
                        // the check five seconds later fails and nothing is shown. Only a press
                        // held unbroken for the whole five seconds leaves the count at 7. A new
                        // touch in the meantime also invalidates the older check.
                        final int current = ++authLogoTouchCount;
                        binding.authLogo.getHandler().postDelayed(() -> {
                            if (authLogoTouchCount == current) {
                                SettingsFragment.showVersionInfo(LoginActivity.this);
                            }
                        }, 5000);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        authLogoTouchCount++;
                        break;
                }
                // Returning true consumes every event, so the view keeps receiving the UP and
                // CANCEL events of each gesture after the DOWN.
                return true;
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The analytics screen name is set on every resume, not only on creation, so returning to
        // this screen records it again.
        analytics.setScreen(this, "/Account/SignIn", null, null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag is saved so that a recreated activity still forbids leaving.
        outState.putBoolean("Auth.PARAM_FORCE_LOGIN", forceLogin);
    }

    @Override
    protected void onDestroy() {
        // Removes the auth-change listener held under this activity's hashCode, so auth no longer
        // holds a callback into a destroyed activity.
        auth.removeOnAuthChanged(this.hashCode());
        super.onDestroy();
    }

    @Override
    protected int getFieldTextColour() {
        return theme.getSign_in_field_text_colour();
    }

    @Override
    protected int getFieldBackgroundColour() {
        return theme.getSign_in_field_background_colour();
    }

    @Override
    protected Typeface getFieldFont() {
        return theme.getSign_in_field_font();
    }

    @Override
    protected void onSubmit(HashMap<String, String> fields) {
        // Submitting only starts the login. The result arrives later through onAuthChanged.
        auth.login(fields);
    }

    @Override
    protected BoltConfig.PugpigAuthConfig getAuthConfig() {
        return auth.getPupigAuthConfig();
    }

    @Override
    protected void onAuthChanged() {
        // Any auth change other than becoming authorised leaves the screen open, for example so a
        // server message can be shown.
        if (auth.isAuthorised()) {
            finish();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returning false when login is forced leaves the up action unhandled, so the screen stays
        // open.
        if (!forceLogin) {
            onBackPressed();
            return true;
        }

        // Back from login forbidden, otherwise we would bring up the timeline without login/onboarding happening
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back gesture inactive as well
        if (!forceLogin) {
            super.onBackPressed();
        }
    }

    @Override
    protected String getThemeName() {
        // Name of the theme section used for this screen's styling.
        return "sign_in";
    }

    private boolean forceLogin;
    /**
     * Generation count of logo touches; see the touch listener above.
     */
    private int authLogoTouchCount;
}
