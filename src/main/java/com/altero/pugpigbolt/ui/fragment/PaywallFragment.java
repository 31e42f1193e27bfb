/*
 * Shows the paywall options for an optional story, either inside a PaywallActivity or over another
 * activity with a mask background. bindView recomputes the message, sign-in, purchase and
 * subscribe buttons from the auth state; it runs on view creation, on every resume and on every
 * auth change, through a listener keyed by this fragment's hashCode that onDestroy removes with
 * the same key. closeActivity asks a PaywallActivity to close itself and finishes any other host.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentPaywallBinding;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.PaywallActivity;
import com.altero.pugpigbolt.ui.SubscribeActivity;
import com.altero.pugpigbolt.util.StringUtils;

public class PaywallFragment extends Fragment {

    private FragmentPaywallBinding binding;
    /**
     * Null when the no-argument constructor is used; then purchase is never offered and subscribe
     * is not checked against a feed.
     */
    private Story story;

    public PaywallFragment() {
    }


    /**
     * The story is kept only in this field and is not written to the fragment arguments.
     */
    public PaywallFragment(Story story) {
        this.story = story;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_paywall, parent, false);
        binding.setTheme(App.getTheme());

        binding.paywallIntroduction.setText(StringUtils.getLocalisableString(R.string.paywall_introduction));

        // Cleared here and only filled with a price by bindPurchaseOptions when a purchase can be
        // offered.
        binding.paywallPurchaseButton.setText("");

        binding.paywallSubscribeButton.setText(StringUtils.getLocalisableString(R.string.paywall_subscribe));

        binding.paywallSignInButton.setText(StringUtils.getLocalisableString(R.string.paywall_sign_in));

        binding.paywallCancelButton.setText(StringUtils.getLocalisableString(R.string.paywall_cancel));

        final boolean isPaywallActivity = getActivity() instanceof PaywallActivity;

        // Only hosts other than PaywallActivity get the mask colour, so the paywall appears over
        // their content.
        if(!isPaywallActivity){
            binding.paywallBackground.setBackgroundColor(getResources().getColor(R.color.fullscreen_mask_color));
        }

        binding.paywallBackground.setOnClickListener(view ->
                closeActivity()
        );

        // Inside a PaywallActivity the paywall closes before login starts; other hosts stay open.
        // Login is only launched while the fragment still has an activity.
        binding.paywallSignInButton.setOnClickListener(view -> {
            if (isPaywallActivity){
                closeActivity();
            }
            if (getActivity() != null) {
                App.getAnalytics().trackLoginSelected(story, "Paywall");
                App.getAuth().launchLoginActivity(getActivity());
            }
        });

        binding.paywallCancelButton.setOnClickListener(view -> {
            App.getAnalytics().trackPaywallDismissed(story);
            closeActivity();
        });

        bindView();

        // Rebinds whenever auth changes, for example after sign-in or a purchase.
        App.getAuth().addOnAuthChanged(this.hashCode(), auth -> bindView());

        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        bindView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        App.getAuth().removeOnAuthChanged(this.hashCode());
    }

    private void bindView() {
        bindSubscriptionMessage();
        bindSigninButton();
        bindPurchaseOptions();
        bindSubscriptionOptions();
    }

    private void bindSubscriptionMessage() {
        // The message is shown only when non-empty; otherwise it is cleared and removed from the
        // layout.
        String message = App.getAuth() != null ? App.getAuth().subscriptionMessage() : null;

        if (!TextUtils.isEmpty(message)) {
            binding.paywallMessage.setText(message);
            binding.paywallMessage.setVisibility(View.VISIBLE);
        } else {
            binding.paywallMessage.setText(null);
            binding.paywallMessage.setVisibility(View.GONE);
        }
    }

    private void bindSigninButton() {
        // Sign-in is offered only when third-party auth is enabled and the user is not yet
        // authorised by it.
        boolean showSignIn = App.getAuth() != null && App.getAuth().isThirdPartyEnabled()
                && !App.getAuth().isAuthorisedByThirdParty();
        binding.paywallSignInButton.setVisibility(showSignIn ? View.VISIBLE : View.GONE);
    }

    private void bindSubscriptionOptions() {
        // Subscribe needs the store enabled, active store subscriptions, non-empty
        // "paywall_action" text and, when a story is set and its feed is found, a feed that has
        // subscriptions; an unknown feed leaves the button shown.
        boolean showSubscribe = App.getAuth() != null &&
                App.getAuth().isStoreEnabled() && App.getAuth().hasActiveStoreSubscriptions();

        if (showSubscribe){
            String text = StringUtils.getNamedLocalisableStringWithSubstitutions("paywall_action", App.getAuth().productPricingSubstitutions());

            binding.paywallSubscribeButton.setText(text);

            showSubscribe = !TextUtils.isEmpty(text);

            if (showSubscribe) {
                if (story != null) {
                    FeedReference feed = App.getCatalogFeed().getFeedByFeedIdSynchronously(story.getFeedId());

                    if (feed != null) {
                        showSubscribe = feed.hasSubscriptions();
                    }
                }
            }

            if (showSubscribe) {
                final boolean isPaywallActivity = getActivity() instanceof PaywallActivity;
                // The listener is set again on every bind and replaces the previous one.
                binding.paywallSubscribeButton.setOnClickListener(view -> {
                    App.getAnalytics().trackSubscriptionClicked();

                    getActivity().startActivity(new Intent(getActivity(), SubscribeActivity.class));

                    if (isPaywallActivity) {
                        closeActivity();
                    }

                });
            }
        }
        binding.paywallSubscribeButton.setVisibility(showSubscribe ? View.VISIBLE : View.GONE);
    }

    private void bindPurchaseOptions() {
        // Purchase needs a story, the store enabled, a non-empty product id for the story's feed
        // and a non-empty price; a product id with an empty price still hides the button.
        boolean showPurchase = story != null &&
                App.getAuth() != null && App.getAuth().isStoreEnabled();

        String productId = null;
        String price = null;

        if (showPurchase) {
            productId = App.getAuth().storeProductId(story.getFeedId());
            showPurchase = !TextUtils.isEmpty(productId);

            if (showPurchase) {
                price = App.getAuth().storePrice(productId);

                showPurchase = !TextUtils.isEmpty(price);
            }
        }

        if (showPurchase) {
            // The store price is formatted into the localised purchase label.
            binding.paywallPurchaseButton.setText(StringUtils.getLocalisableString(R.string.paywall_purchase, price));

            final boolean isPaywallActivity = getActivity() instanceof PaywallActivity;
            final String finalProductId = productId;
            binding.paywallPurchaseButton.setOnClickListener(view -> {

                App.getAnalytics().trackSinglePurchaseSelected(finalProductId, story);

                // The feed is fetched through a callback, and the purchase starts only once it
                // arrives; a PaywallActivity host closes after that.
                App.getCatalogFeed().getFeedByFeedId(story.getFeedId(), feed -> {
                    App.getAuth().storePurchase(getActivity(), feed);
                    if (isPaywallActivity){
                        closeActivity();
                    }
                });
            });
        }

        binding.paywallPurchaseButton.setVisibility(showPurchase ? View.VISIBLE : View.GONE);
    }

    private void closeActivity() {
        Activity activity = getActivity();
        if (activity != null) {
            if (!(activity instanceof PaywallActivity)) {
                activity.finish();
            } else {
                ((PaywallActivity) activity).closeActivity();
            }
        }
    }
}
