/*
 * Shows a themed subscription screen that lists every active store subscription and offers
 * optional sign-in and cancel actions. onCreate binds the layout and styles the title, subtitle
 * and markdown notes from the app theme. It then builds one option view per store subscription
 * index, reading product data from App.getAuth() by index and theme values by product id. Each
 * option button starts the store purchase for its index and closes the screen; sign-in and cancel
 * also close it after logging analytics.
 */
package com.altero.pugpigbolt.ui;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivitySubscribeBinding;
import com.altero.pugpigbolt.databinding.ViewSubscribeOptionBinding;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.util.MarkdownLinkParser;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;

public class SubscribeActivity extends AppCompatActivity {

    /**
     * Holds the data-binding object for the screen layout; it stays null until onCreate sets it,
     * so no view access may come before that.
     */
    private ActivitySubscribeBinding    binding = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the content view and returns the generated binding in one step, which is why every
        // later view lookup goes through binding.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_subscribe);

        BoltTheme theme = App.getTheme();
        binding.setTheme(theme);
        ThemeUtils.themeStatusBar(getWindow(), theme.getSubscribe_background_colour());

        binding.subscribeTitle.setText(theme.subscribe_title_fontstyle.transform(StringUtils.getLocalisableString(R.string.subscribe_title)));
        theme.subscribe_title_fontstyle.apply(binding.subscribeTitle, 18);

        binding.subscribeSubtitle.setText(theme.subscribe_subtitle_fontstyle.transform(StringUtils.getLocalisableString(R.string.subscribe_subtitle)));
        theme.subscribe_subtitle_fontstyle.apply(binding.subscribeSubtitle, 14);

        binding.subscribeSigninbutton.setText(StringUtils.getLocalisableString(R.string.subscribe_sign_in));

        // The label font style transforms the raw localised string before markdown parsing, so
        // links are found in the transformed text.
        Spanned notes = MarkdownLinkParser.spannedStringFromMarkdownString(theme.subscribe_label_fontstyle.transform(StringUtils.getLocalisableString(R.string.subscribe_notes_android)));
        binding.subscribeNotes.setText(notes);
        // Without LinkMovementMethod the link spans made from the markdown would show but would
        // not respond to taps.
        binding.subscribeNotes.setMovementMethod(LinkMovementMethod.getInstance());
        theme.subscribe_label_fontstyle.apply(binding.subscribeNotes, 14);

        binding.subscribeCancelbutton.setText(StringUtils.getLocalisableString(R.string.subscribe_cancel));

        // The check runs on the parsed result, so a notes string that yields no text hides the
        // whole notes view.
        if (TextUtils.isEmpty(notes)) {
            binding.subscribeNotes.setVisibility(View.GONE);
        }

        // The button is shown only when third-party auth is enabled and the user is not yet
        // authorised by it. If auth is disabled it is hidden, and if it is enabled but already
        // authorised it is also hidden.
        if (!App.getAuth().isThirdPartyEnabled() || App.getAuth().isAuthorisedByThirdParty()) {
            binding.subscribeSigninbutton.setVisibility(View.GONE);
        }

        binding.subscribeSigninbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen finishes first, and the login activity is then launched with this
                // activity as its context.
                finish();
                App.getAnalytics().trackLoginSelected(null, "Subscription");
                App.getAuth().launchLoginActivity(SubscribeActivity.this);
            }
        });

        binding.subscribeCancelbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A cancel is recorded as a chosen subscription with a fixed identifier, so
                // analytics can tell it apart from real products.
                App.getAnalytics().trackSubscriptionChosen("com.altero.ppsubscriptioncancelled");
                finish();
            }
        });

        // The count is read again on each pass, and i serves both as the store subscription index
        // and as the option's position.
        for (int i = 0; i < App.getAuth().numberActiveStoreSubscriptions(); i++) {
            ViewSubscribeOptionBinding optionBinding = DataBindingUtil.inflate(getLayoutInflater(), R.layout.view_subscribe_option, binding.subscribeOptions, false);
            // The product id selects the per-product colours, fonts and font styles, and it also
            // forms the string keys below.
            String productId = App.getAuth().storeSubscriptionId(i);

            optionBinding.setTheme(theme);

            optionBinding.subscribeOptionBackground.setBackgroundColor(theme.getSubscribe_subscribe_background_colour(productId));

            BoltTheme.FontStyle titleStyle = theme.getSubscribe_subcribe_title_fontstyle(productId);
            String titleString = App.getAuth().storeSubscriptionTitle(i);
            optionBinding.subscribeOptionTitle.setText(titleStyle.transform(titleString));
            optionBinding.subscribeOptionTitle.setTextColor(theme.getSubscribe_subscribe_title_colour(productId));
            optionBinding.subscribeOptionTitle.setTypeface(theme.getSubscribe_subscribe_title_font(productId));
            titleStyle.apply(optionBinding.subscribeOptionTitle, 18);

            BoltTheme.FontStyle descriptionStyle = theme.getSubscribe_subcribe_description_fontstyle(productId);
            String descriptionString = App.getAuth().storeSubscriptionDescription(i);
            optionBinding.subscribeOptionDescription.setText(descriptionStyle.transform(descriptionString));
            optionBinding.subscribeOptionDescription.setTextColor(theme.getSubscribe_subscribe_description_colour(productId));
            optionBinding.subscribeOptionDescription.setTypeface(theme.getSubscribe_subscribe_description_font(productId));
            descriptionStyle.apply(optionBinding.subscribeOptionDescription, 14);

            // The key is built from the product id, so product "abc" looks up "thereafter_for_abc"
            // with pricing values substituted. An empty result hides the small print.
            String thenceBlurb = StringUtils.getNamedLocalisableStringWithSubstitutions("thereafter_for_" + productId,
                                                                                        App.getAuth().productPricingSubstitutions());
            if (!TextUtils.isEmpty(thenceBlurb)) {
                BoltTheme.FontStyle smallPrintStyle = theme.getSubscribe_subcribe_small_print_fontstyle(productId);
                optionBinding.subscribeOptionSmallprint.setText(smallPrintStyle.transform(thenceBlurb));
                optionBinding.subscribeOptionSmallprint.setVisibility(View.VISIBLE);
                optionBinding.subscribeOptionSmallprint.setTextColor(theme.getSubscribe_subscribe_small_print_colour(productId));
                optionBinding.subscribeOptionSmallprint.setTypeface(theme.getSubscribe_subscribe_small_print_font(productId));
                smallPrintStyle.apply(optionBinding.subscribeOptionSmallprint, 12);
            } else {
                optionBinding.subscribeOptionSmallprint.setVisibility(View.GONE);
            }

            optionBinding.subscribeOptionButton.setTypeface(theme.getSubscribe_subscribe_button_font(productId));
            optionBinding.subscribeOptionButton.setTextColor(theme.getSubscribe_subscribe_button_tint_colour(productId));
            optionBinding.subscribeOptionButton.setBackgroundTintList(ColorStateList.valueOf(theme.getSubscribe_subscribe_button_background_colour(productId)));

            // The anonymous listener needs a final copy of the index, because the loop variable
            // changes on every pass.
            final int idx = i;
            TextView subscribeButton = optionBinding.subscribeOptionButton;
            // The button label comes from the key "subscribe_to_" plus the product id. Unlike the
            // small print, an empty result is not checked here.
            String subscribeTitle = StringUtils.getNamedLocalisableStringWithSubstitutions("subscribe_to_" + productId,
                                                                                           App.getAuth().productPricingSubstitutions());
            subscribeButton.setText(subscribeTitle);
            subscribeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    App.getAuth().storeSubscribe(SubscribeActivity.this, idx);
                    finish();
                }
            });

            // Each option is inserted at position i, so the options appear in store index order.
            binding.subscribeOptions.addView(optionBinding.getRoot(), i);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs on every resume, so returning to this screen from another one reports the
        // screen view again.
        App.getAnalytics().setScreen(this, "/Account/Subscribe", null, null);
    }
}
