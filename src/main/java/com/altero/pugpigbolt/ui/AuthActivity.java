/*
 * Builds a form screen whose text fields come from an auth config supplied by a subclass, and
 * hands the entered values to the subclass's onSubmit as a map keyed by each field's tag.
 * Subclasses provide the config, the theme name, the font and the colours, and react to submission
 * and to auth changes. Submit is enabled only while the progress wheel is hidden and every field
 * holds text. Pressing it locks the form until the listener registered with Auth restores it. If
 * the app is not ready yet, submit stays hidden until an AppIsReady broadcast arrives, and
 * onDestroy unregisters both the receiver and the auth listener.
 */
package com.altero.pugpigbolt.ui;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.databinding.DataBindingUtil;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.databinding.ActivityAuthBinding;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.net.analytics.AnalyticsDispatcher;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.ui.util.GooglePlayServicesUpdateBaseActivity;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.UriUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Abstraction of an Activity that requires the user to enter fields of information to do
 * some task, such as creating an account or signing-in. The fields are generated
 * from the auth config.
 *
 * Participate the Activity lifecycle from {@code onCreate} and {@code onDestroy}.
 *
 * @see #onSubmit(HashMap)
 */
public abstract class AuthActivity extends GooglePlayServicesUpdateBaseActivity {
    /**
     * Stays null when onCreate finishes early because there is no auth config; nothing that runs
     * after that early exit reads it.
     */
    protected ActivityAuthBinding binding = null;

    /**
     * Fields are kept in config parameter order, and each field's tag holds its parameter name,
     * which becomes the key in the submitted map.
     */
    protected final ArrayList<EditText> fields = new ArrayList<>();

    protected Auth auth;
    protected AnalyticsDispatcher analytics;
    protected BoltTheme theme;

    /**
     * Set on the first submit and never reset, so the auth listener is added at most once per
     * activity instance.
     */
    private boolean listeningForAuthChanges;
    /**
     * Non-null only when the app was not ready during onCreate.
     */
    private AppBroadcastReceiver localBroadcastReceiver;

    protected abstract String getThemeName();

    protected abstract Typeface getFieldFont();

    protected abstract int getFieldTextColour();

    protected abstract int getFieldBackgroundColour();

    /**
     * Returning null makes onCreate finish the activity before any view is built.
     */
    protected abstract BoltConfig.PugpigAuthConfig getAuthConfig();

    /**
     * Receives parameter name to field text; the form is already locked when this runs and is
     * unlocked only by the auth-changed callback.
     */
    protected abstract void onSubmit(HashMap<String, String> params);

    /**
     * Called from the auth-changed callback after the message is shown and the controls are
     * re-enabled.
     */
    protected abstract void onAuthChanged();

    protected BoltConfig.PugpigAuthConfig authConfig;

    /**
     * Auth, analytics and theme are fetched from App at construction, before onCreate runs.
     */
    public AuthActivity() {
        this.auth = App.getAuth();
        this.analytics = App.getAnalytics();
        this.theme = App.getTheme();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        authConfig = getAuthConfig();
        if (authConfig == null) {
            finish();
            return;
        }

        binding = DataBindingUtil.setContentView(this, R.layout.activity_auth);
        binding.setTheme(theme);
        binding.authHelpheading.setVisibility(authConfig.showHelpLink ? View.VISIBLE : View.GONE);
        binding.authNeedhelp.setVisibility(authConfig.showHelpLink ? View.VISIBLE : View.GONE);
        binding.authForgotten.setVisibility(authConfig.showForgottenPasswordLink ? View.VISIBLE : View.GONE);

        LinearLayout entryLayout = findViewById(R.id.auth_fields);
        int fieldTextColour = getFieldTextColour();
        int fieldBackgroundColour = getFieldBackgroundColour();
        Typeface font = getFieldFont();
        // This local String shadows the BoltTheme field and serves as the prefix of localisable
        // string names.
        String theme = getThemeName();

        // Create the auth fields
        for (int a = 0; a < authConfig.numberOfParameters(); ++a) {
            // For theme "dark", config key "login" and parameter "email", the placeholder looked
            // up is "dark_login_param_email_placeholder".
            String param = authConfig.nameForParameter(a);

            // With three parameters, indexes 0 and 1 get Next and index 2 gets Done.
            EditText fieldEdit = createField(
                    param,
                    StringUtils.getNamedLocalisableString(theme + "_" + authConfig.key + "_param_" + param + "_placeholder"),
                    // "Done" identifies last field, "Next" identifies others
                    a < authConfig.numberOfParameters()-1 ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE,
                    authConfig.typeForParameter(a),
                    fieldTextColour,
                    fieldBackgroundColour,
                    font);

            fields.add(fieldEdit);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0,0,0, Display.pixelToDp(12));
            entryLayout.addView(fieldEdit, layoutParams);
        }

        // Add links depending on auth type
        binding.authNeedhelp.setOnClickListener(v -> {
            // A help URL specific to this config wins; an empty result falls back to the
            // theme-wide help URL.
            String helpUrl = StringUtils.getNamedLocalisableString(theme + "_help_url_" + authConfig.key);
            Uri uri = Uri.parse(TextUtils.isEmpty(helpUrl) ? StringUtils.getNamedLocalisableString(theme + "_help_url") : helpUrl);
            launchExternalUri(uri);
        });

        binding.authForgotten.setOnClickListener(v -> {
            // Same fallback as the help link, using the forgotten-password string names.
            String helpUrl = StringUtils.getNamedLocalisableString(theme + "_forgotten_password_url_" + authConfig.key);
            Uri uri = Uri.parse(TextUtils.isEmpty(helpUrl) ? StringUtils.getNamedLocalisableString(theme + "_forgotten_password_url") : helpUrl);
            launchExternalUri(uri);
        });

        // Configure buttons
        binding.authCancel.setOnClickListener(v -> finish());

        binding.authSubmit.setOnClickListener(v -> {
            // During submit, disable all controls and show the progress wheel
            // The progress wheel will disappear after the auth event comes in (through the callback)
            binding.authMessage.setText("");
            binding.authProgress.setVisibility(View.VISIBLE);
            binding.authSubmit.setVisibility(View.INVISIBLE);
            binding.authSubmit.setEnabled(false);
            enableParamFields(false);

            // Built from the tags, so two fields with the same parameter name would leave only the
            // later one's text.
            HashMap<String, String> parameters = new HashMap<>();
            for(EditText a : fields) {
                parameters.put((String)a.getTag(), a.getText().toString());
            }

            // The listener is keyed by hashCode, the same key onDestroy uses to remove it, and it
            // is added before onSubmit so it is in place before the request starts.
            if (!listeningForAuthChanges) {
                listeningForAuthChanges = true;
                auth.addOnAuthChanged(hashCode(), message -> {
                    // Show the auth message and re-enable the UI
                    binding.authMessage.setText(message);
                    binding.authSubmit.setEnabled(true);
                    binding.authSubmit.setVisibility(View.VISIBLE);
                    binding.authProgress.setVisibility(View.INVISIBLE);
                    enableParamFields(true);
                    onAuthChanged();
                });
            }
            onSubmit(parameters);
        });

        // Re-check the submit button on every edit, and submit from the "Done" action
        for (EditText fieldEdit : fields) {
            // Re-evaluates submit availability on every keystroke.
            fieldEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    adjustValidFields();
                }

                @Override
                public void afterTextChanged(Editable s) {}

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            });
            // Done re-checks validity and submits only if the button is enabled; other actions
            // return false so the default Next focus move still happens.
            fieldEdit.setOnEditorActionListener((view, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    adjustValidFields();
                    if (binding.authSubmit.isEnabled()) {
                        binding.authSubmit.callOnClick();
                    }
                    return true;
                }
                return false;
            });
        }

        // Initial check, which leaves submit disabled while any field is empty; with zero
        // parameters the loop finds nothing and submit starts enabled.
        adjustValidFields();

        // Disable the submit button until the app is ready, and register for the AppIsReady event.
        if (!App.isReady()) {
            // Same locked look as an in-flight submit, so adjustValidFields keeps submit disabled
            // while the progress wheel shows.
            binding.authProgress.setVisibility(View.VISIBLE);
            binding.authSubmit.setVisibility(View.INVISIBLE);
            binding.authSubmit.setEnabled(false);

            HashMap<AppBroadcastReceiver.Action, IRunnableWith<Bundle>> actions = new HashMap<>();
            actions.put(AppBroadcastReceiver.Action.AppIsReady, (b) -> {
                // Re-appear
                binding.authProgress.setVisibility(View.INVISIBLE);
                binding.authSubmit.setVisibility(View.VISIBLE);
                binding.authSubmit.setEnabled(true);
            });

            // Kept so onDestroy can unregister it.
            localBroadcastReceiver = AppBroadcastReceiver.register(this, actions);
        }

    }

    // For resource cleanliness
    @Override
    protected void onDestroy() {
        // Null when the app was already ready or onCreate returned early.
        if (localBroadcastReceiver != null) {
            localBroadcastReceiver.unregister();
        }

        // Called even when no listener was ever added; the key matches the one used in the submit
        // handler.
        auth.removeOnAuthChanged(hashCode());
        super.onDestroy();
    }

    private void adjustValidFields() {
        // A visible progress wheel means a submit or app start is pending, which makes the form
        // invalid whatever the fields hold.
        boolean hasValidParams = binding.authProgress.getVisibility() != View.VISIBLE;

        if (hasValidParams) {
            for (EditText a : fields) {
                // Any character counts, whitespace included.
                if (!(a.getText().toString().length() > 0)) {
                    hasValidParams = false;
                    break;
                }
            }
        }

        binding.authSubmit.setEnabled(hasValidParams);
    }

    protected void enableParamFields(boolean enabled) {
        for(EditText a : fields)
            a.setEnabled(enabled);
    }

    protected void setEditTextBehaviour(EditText editText, BoltConfig.AuthConfigParamType inputType) {
        // Plain text without suggestions is the default; email adds the email variation, and
        // password adds the password variation and masks the text.
        int inputTypeValue = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        TransformationMethod transformationMethod = null;

        switch(inputType) {
            case email:
                inputTypeValue = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;
            case password:
                inputTypeValue = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                transformationMethod = PasswordTransformationMethod.getInstance();
                break;
        }

        editText.setInputType(inputTypeValue);
        // A null transformation clears any masking left from an earlier password setup.
        editText.setTransformationMethod(transformationMethod);
    }

    protected void launchExternalUri(Uri uri) {
        // Check Uri is valid, just in case
        if (!com.altero.pugpigbolt.util.UriUtils.launchUri(this, uri, false)) {
            App.getLog().d("Login attempted to open an invalid external url");
        }
    }

    protected EditText createField(String key, String hint, int imeAction, BoltConfig.AuthConfigParamType inputType, int textColour, int backgroundColour, Typeface font) {
        EditText edit = new EditText(this);
        edit.setHint(hint);
        // The tag carries the parameter name that the submit handler reads back.
        edit.setTag(key);
        edit.setSingleLine(true);
        // Horizontal padding becomes 12 through Display.pixelToDp, while the default top and
        // bottom padding stay.
        edit.setPadding(Display.pixelToDp(12), edit.getPaddingTop(), Display.pixelToDp(12), edit.getPaddingBottom());
        edit.setTextColor(textColour);
        edit.setTypeface(font);

        // Background colour is a special case when it matches the voucher_code_background colour
        boolean applyBackgroundColour = (backgroundColour != theme.getVoucher_code_background_colour());
        if (applyBackgroundColour) {
            edit.setBackgroundColor(backgroundColour);
        } else {
            // Otherwise, tint the existing edit box background with the text colour
            Drawable drawable = DrawableCompat.wrap(edit.getBackground().mutate());
            DrawableCompat.setTint(drawable, textColour);
            edit.setBackground(drawable);
        }
        edit.setImeOptions(imeAction);

        // Input type and masking are applied after the styling, through the overridable
        // setEditTextBehaviour.
        setEditTextBehaviour(edit, inputType);

        return edit;
    }
}
