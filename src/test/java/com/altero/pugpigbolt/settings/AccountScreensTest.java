package com.altero.pugpigbolt.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppHost;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.ui.LinkSubscriptionActivity;
import com.altero.pugpigbolt.ui.LoginActivity;
import com.altero.pugpigbolt.ui.RedeemVoucherActivity;
import com.altero.pugpigbolt.ui.SubscribeActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The account rows of the settings tab and the screens they open, against the stand-in server
 * (users, vouchers and purchases in stubs/server/data/auth/) and the billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp", shadows = AccountScreensTest.PostingWebView.class)
public class AccountScreensTest {

    @Test
    public void accountRowsSignInSubscribeLinkAndRedeem() throws Exception {
        AppHost.startProcess();
        Auth auth = App.getAuth();
        // The extra opens the tab container on its settings tab.
        Activity tabs = Screens.open(new Intent(RuntimeEnvironment.getApplication(), TabContainerActivity.class)
                .putExtra(TabContainerActivity.STATE_SELECTED_TAB_NAME, "settings"));
        // The rows are built after the tab opens, so this waits until a known row is shown.
        AppHost.idleUntil(() -> Screens.find(tabs.getWindow().getDecorView(), "Subscribe") != null);

        // sign in: an empty field keeps Sign in off, a wrong password shows the server's refusal,
        // the right one signs in and closes the screen
        Screens.tap(tabs, "Sign in");
        Activity login = Screens.openNext(tabs);
        assertTrue(login instanceof LoginActivity);
        View submit = login.findViewById(R.id.auth_submit);
        // An empty password leaves the button disabled.
        type(login, "alice@example.com", "");
        assertFalse(submit.isEnabled());
        type(login, "alice@example.com", "wrong-pass");
        submit.performClick();
        TextView message = login.findViewById(R.id.auth_message);
        // The server answers asynchronously. The wait's result is not checked, but the next line
        // fails if no text came.
        AppHost.idleUntil(() -> message.getText().length() > 0);
        assertEquals("Incorrect email address or password.", message.getText().toString());
        assertFalse(auth.isAuthorisedByThirdParty());
        type(login, "alice@example.com", "alice-pass");
        submit.performClick();
        // A successful sign-in finishes the screen by itself.
        assertTrue(AppHost.idleUntil(login::isFinishing));
        assertTrue(auth.isAuthorisedByThirdParty());
        // Finishing does not run the rest of the lifecycle under Robolectric. close does it.
        Screens.close(login);

        // settings then offers sign out, which signs out after confirming
        Screens.tap(tabs, "Sign out");
        // The sign-out row asks for confirmation in a dialog instead of signing out at once.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sign out", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This runs the sign-out that the dialog button posted.
        ShadowLooper.idleMainLooper();
        assertFalse(auth.isAuthorisedByThirdParty());
        assertTrue(Screens.find(tabs.getWindow().getDecorView(), "Sign in") != null);

        // subscribe: one option for the config's product, as the store lists it; the store's
        // purchase flow ends unpaid
        Screens.tap(tabs, "Subscribe");
        Activity subscribe = Screens.openNext(tabs);
        assertTrue(subscribe instanceof SubscribeActivity);
        LinearLayout options = subscribe.findViewById(R.id.subscribe_options);
        assertEquals(1, options.getChildCount());
        assertTrue(Screens.find(options, "Monthly") != null);
        Screens.tap(options, "Subscribe from £4.99 every month");
        ShadowLooper.idleMainLooper();
        assertTrue(subscribe.isFinishing());
        assertFalse(auth.isAuthorisedByStore());
        Screens.close(subscribe);

        // link subscription: with a store subscription (added as a test purchase), the row posts
        // the store receipt to the server's registration page
        BillingClient.addTestPurchase(BillingClient.SkuType.SUBS, new Purchase(
                "{\"productId\":\"monthly\",\"purchaseToken\":\"gp-monthly-1\",\"orderId\":\"GPA.1\",\"purchaseState\":0,\"acknowledged\":true}",
                "signature"));
        // The store is asked again so it picks up the test purchase.
        auth.updateStoreStatus();
        assertTrue(AppHost.idleUntil(auth::isAuthorisedByGoogleStore));
        // (the store check tells no auth listener when the server's answer has no issues or
        // user info, so the settings tab is opened again to show the new rows)
        Screens.selectTab(tabs, "News");
        // Switching tabs away and back rebuilds the settings rows.
        Screens.selectTab(tabs, "Settings");
        assertTrue(Screens.find(tabs.getWindow().getDecorView(), "Subscribed") != null);
        Screens.tap(tabs, "Link subscription");
        Activity link = Screens.openNext(tabs);
        assertTrue(link instanceof LinkSubscriptionActivity);
        // The shadow records the last postUrl call; this is how the screen's post is checked.
        assertEquals("https://localhost:18443/auth/register_googleplay_receipt/", PostingWebView.url);
        // not signed in, so the page asks for the account; its form posts the receipt back with it
        assertTrue(PostingWebView.page.contains("<form"));
        String form = new String(PostingWebView.body, StandardCharsets.UTF_8)
                + "&username=" + URLEncoder.encode("alice@example.com", "UTF-8") + "&password=alice-pass";
        // The form post the page would make is sent directly, and page is updated with the reply.
        PostingWebView.send(PostingWebView.url, form.getBytes(StandardCharsets.UTF_8));
        assertTrue(PostingWebView.page.contains("Subscription linked"));
        Screens.close(link);

        // voucher: an unknown code is refused with the server's message, a valid one closes
        Screens.tap(tabs, "Redeem a voucher");
        Activity voucher = Screens.openNext(tabs);
        assertTrue(voucher instanceof RedeemVoucherActivity);
        TextView voucherMessage = voucher.findViewById(R.id.auth_message);
        type(voucher, "NOSUCHCODE");
        voucher.findViewById(R.id.auth_submit).performClick();
        AppHost.idleUntil(() -> voucherMessage.getText().length() > 0);
        assertEquals("That voucher code is not recognised.", voucherMessage.getText().toString());
        type(voucher, "FREEWEEK");
        voucher.findViewById(R.id.auth_submit).performClick();
        assertTrue(AppHost.idleUntil(voucher::isFinishing));
        assertTrue(auth.isAuthorisedByVoucher());
    }

    /** Types the values into the screen's fields, in order. */
    private static void type(Activity activity, String... values) {
        // Values fill the children of auth_fields in order. Fewer values leave the rest as they
        // are, and more values than fields fail.
        ViewGroup fields = activity.findViewById(R.id.auth_fields);
        for (int i = 0; i < values.length; i++) {
            ((EditText) fields.getChildAt(i)).setText(values[i]);
        }
    }

    /**
     * The device's WebView part for a form post: it sends the body to the URL and keeps the page
     * the server answers.
     */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * These fields are static: every WebView and test shares them, and the last post wins.
         */
        static String url;
        static byte[] body;
        static String page;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            PostingWebView.url = url;
            PostingWebView.body = postData;
            try {
                // The request is synchronous, so page is set before postUrl returns.
                send(url, postData);
            } catch (IOException e) {
                // postUrl cannot throw checked exceptions, so the IOException is wrapped.
                throw new UncheckedIOException(e);
            }
        }

        static void send(String url, byte[] postData) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(postData);
            }
            // For 400 and above, getInputStream throws. The error body is read instead, so page
            // also holds refusals.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
