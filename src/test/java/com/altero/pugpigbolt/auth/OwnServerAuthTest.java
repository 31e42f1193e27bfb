package com.altero.pugpigbolt.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.altero.pugpigbolt.util.StringUtils.getLocalisableString;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppHost;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.StandInServer;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The own-server sign-in form and voucher codes, through Auth as App joins it to the stock
 * config's "account" and "voucher" providers and the stand-in server. App is booted once per JVM;
 * each test starts signed out of "account".
 */
@RunWith(RobolectricTestRunner.class)
public class OwnServerAuthTest {
    // messages Auth hands its auth-change listeners
    private static final List<String> messages = new ArrayList<>();
    private Auth auth;

    @Before
    public void signedOut() throws Exception {
        if (!App.isReady()) {
            AppHost.startProcess();
            AppHost.awaitReady();
            // The listener is added once, with the boot, because App and the static messages list
            // last for the whole JVM.
            App.getAuth().addOnAuthChanged(1, messages::add);
        }
        auth = App.getAuth();
        // Logging out comes before the clear, so messages caused by the logout are not counted.
        auth.logout();
        messages.clear();
    }

    @Test
    public void signInAuthorisesGoodUserAndRefusesWrongPassword() throws Exception {
        auth.login(form("username", "alice@example.com", "password", "wrong"));
        // The wrong password yields the server's text, and no authorisation.
        assertEquals("Incorrect email address or password.", nextMessage());
        assertFalse(auth.isAuthorisedByThirdParty());

        auth.login(form("username", "alice@example.com", "password", "alice-pass"));
        assertTrue(AppHost.idleUntil(auth::hasAccess));
        assertTrue(auth.isAuthorised());
        // the account's user info reaches the pages through the bridge
        JSONObject userInfo = new JSONObject(new PugpigBridgeService().userInfo());
        assertEquals(Arrays.asList("alt", "gold"), Arrays.asList(userInfo.getString("http://schema.pugpig.com/custom_tags/icons"),
                userInfo.getString("http://schema.example.com/membership")));
    }

    @Test
    public void voucherAuthorisesAndUnknownCodeIsRefused() throws Exception {
        List<Boolean> accepted = new ArrayList<>();
        auth.submitVoucherCodeRequest(form("code", "NOSUCHCODE"), accepted::add);
        // The wait's result is ignored. get(0) fails if no answer came.
        AppHost.idleUntil(() -> accepted.size() == 1);
        assertEquals(false, accepted.get(0));
        assertFalse(auth.isAuthorisedByVoucher());

        auth.submitVoucherCodeRequest(form("code", "FREEWEEK"), accepted::add);
        AppHost.idleUntil(() -> accepted.size() == 2);
        assertEquals(true, accepted.get(1));
        assertTrue(auth.isAuthorisedByVoucher());
        assertTrue(auth.hasAccess());
    }

    // -4: signed in, but the server's answer is an inactive subscription with its message
    @Test
    public void signInWithEndedSubscriptionGivesItsMessageAndNoAccess() throws Exception {
        auth.login(form("username", "bob@example.com", "password", "bob-pass"));
        assertEquals("Your subscription has ended.", nextMessage());
        assertEquals(Auth.VagueAuthState.InactiveSubscriber, auth.subscriberStatus());
    }

    // -2: no connection gives the network failure text
    @Test
    public void unreachableServerGivesNetworkFailure() throws Exception {
        // The server restarts in finally, so later tests in this JVM find it running.
        StandInServer.stop();
        String message;
        try {
            auth.login(form("username", "alice@example.com", "password", "alice-pass"));
            message = nextMessage();
        } finally {
            StandInServer.start();
        }
        assertEquals(getLocalisableString(R.string.pugpig_autherror_networkfailure), message);
        assertFalse(auth.isAuthorisedByThirdParty());
    }

    /** The first text Auth gave its listeners since the test began (null: none). */
    private static String nextMessage() throws InterruptedException {
        AppHost.idleUntil(() -> messages.stream().anyMatch(m -> m != null));
        // Null entries are skipped. The result is null only if no text arrived before the wait ran
        // out.
        return messages.stream().filter(m -> m != null).findFirst().orElse(null);
    }

    private static HashMap<String, String> form(String... namesAndValues) {
        HashMap<String, String> form = new HashMap<>();
        // The arguments are name and value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            form.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return form;
    }
}
