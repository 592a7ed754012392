/*
 * Tests the Google sign-in plugin through the Godot plugin API against the credential provider
 * from the test sources. Each test builds a fresh GodotApp with the platform credential service
 * marked unavailable and records the sign_in_ok, sign_in_failed and signed_out signals in one
 * list, so await(n) counts all three kinds together. The tests cover token contents, busy and
 * no-account failures, a run without an activity, cancel, sign-out, pause and destroy during a
 * live attempt, and the static helpers kindOf and clean.
 */
package com.tordenia.rfgoogle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;

import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialInterruptedException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;
import androidx.credentials.exceptions.GetCredentialUnknownException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;
import androidx.credentials.exceptions.NoCredentialException;

import com.syvora.game.GodotApp;
import com.syvora.game.Signals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.godotengine.godot.Godot;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class RFGoogleSignInTest {
    private static final String PLUGIN = "RFGoogleSignIn";
    private ActivityController<GodotApp> controller;
    private Godot godot;
    private Signals signals;

    @Before
    public void start() {
        // Set before the activity is built so the plugin does not find the platform "credential"
        // service.
        ShadowServiceManager.setServiceAvailability("credential", false);
        controller = Robolectric.buildActivity(GodotApp.class).setup();
        godot = controller.get().getGodot();
        signals = new Signals(godot, PLUGIN, "sign_in_ok", "sign_in_failed", "signed_out");
    }

    private void addAccount() {
        // The provider signs in with the first account of type "com.google"; without one it fails
        // with no_account.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("a@example.com", "com.google"));
    }

    /** Idles a while and checks that no further signal came. */
    private void assertNoMore(int count) throws InterruptedException {
        // Forty rounds of idle plus 5 ms sleep give a late answer about 200 ms to arrive before
        // the count is checked.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // The message lists the recorded signals if the count is wrong.
        assertEquals(signals.seen.toString(), count, signals.seen.size());
    }

    @Test
    public void apiVersionHandshake() throws Exception {
        assertEquals(1, godot.call(PLUGIN, "apiVersion"));
    }

    @Test
    public void signInAnswersTokenForClientAndNonce() throws Exception {
        addAccount();
        // Arguments are server client id, nonce and request id; the answer starts with the same
        // id, 4.
        godot.call(PLUGIN, "signIn", "client-1", "nonce-1", 4);
        String ok = signals.await(1);
        assertTrue(ok, ok.startsWith("sign_in_ok[4, "));
        // Strips "sign_in_ok[4, " and the closing "]" from the recorded signal, leaving the token.
        String token = ok.substring("sign_in_ok[4, ".length(), ok.length() - 1);
        // The middle dot-separated segment of the JWT is the base64url payload, which must echo
        // the client id as aud and the nonce.
        JSONObject payload = new JSONObject(new String(
                Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8));
        assertEquals("client-1", payload.getString("aud"));
        assertEquals("nonce-1", payload.getString("nonce"));
    }

    @Test
    public void signInWithoutAccountOrWhileBusyFails() throws Exception {
        // The first attempt is still live when the second arrives, so request 2 is answered busy
        // at once and is recorded first.
        godot.call(PLUGIN, "signIn", "client-1", "", 1);
        godot.call(PLUGIN, "signIn", "client-1", "", 2);
        assertEquals("sign_in_failed[2, busy, type=busy;ui=0;ms=0;msg=]", signals.await(1));
        String failed = signals.await(2);
        // Request 1 then fails because no account was added.
        assertTrue(failed, failed.startsWith("sign_in_failed[1, no_account, type="));
        // After "sign_in_failed[1, no_account, " the detail must have exactly four ';'-separated
        // fields, type, ui, ms and msg; clean turning ';' into spaces is what keeps msg from
        // adding more.
        assertEquals(4, failed.split(", ", 3)[2].split(";").length);
    }

    @Test
    public void withoutActivityAnswersErrorAndNotSignedOut() throws Exception {
        // A Godot with a null activity and the plugin built directly: signIn answers error with
        // type no_activity, and signOut reports false.
        Godot headless = new Godot(null);
        Signals answers = new Signals(headless, PLUGIN, "sign_in_failed", "signed_out");
        RFGoogleSignIn plugin = new RFGoogleSignIn(headless);
        plugin.signIn("client-1", "", 3);
        plugin.signOut();
        assertEquals("sign_in_failed[3, error, type=no_activity;ui=0;ms=0;msg=]", answers.await(1));
        assertEquals("signed_out[false]", answers.await(2));
    }

    @Test
    public void cancelAnswersLiveAttemptAndDropsItsLateAnswer() throws Exception {
        addAccount();
        godot.call(PLUGIN, "signIn", "client-1", "", 5);
        // Cancel answers the live attempt at once with cancelled and type app_cancel.
        godot.call(PLUGIN, "cancel");
        assertEquals("sign_in_failed[5, cancelled, type=app_cancel;ui=0;ms=0;msg=]",
                signals.await(1));
        // The provider's answer, if any comes later, must not produce a second signal.
        assertNoMore(1);
    }

    @Test
    public void signOutClearsCredentialState() throws Exception {
        godot.call(PLUGIN, "signOut");
        // With an activity present, signOut reports true.
        assertEquals("signed_out[true]", signals.await(1));
    }

    @Test
    public void pauseMarksPickerShownAndDestroyDropsLiveAttempt() throws Exception {
        godot.call(PLUGIN, "signIn", "client-1", "", 6);
        shadowOf(Looper.getMainLooper()).runOneTask();  // start: the attempt is live
        // Pausing while the attempt is live sets ui=1 in the failure detail.
        controller.pause();
        assertTrue(signals.await(1).startsWith("sign_in_failed[6, no_account, type="));
        assertTrue(signals.seen.get(0), signals.seen.get(0).contains(";ui=1;"));

        controller.resume();
        godot.call(PLUGIN, "signIn", "client-1", "", 7);
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Destroying the activity during attempt 7 must leave it without any answer.
        controller.pause().stop().destroy();
        assertNoMore(1);
        addAccount();
        godot.call(PLUGIN, "signIn", "client-1", "", 8);
        // Request 8 after the destroy is still answered, now with a token.
        assertTrue(signals.await(2).startsWith("sign_in_ok[8, "));
    }

    @Test
    public void kindOfTellsUserDismissalFromReauthAndMapsTheRest() {
        GetCredentialCancellationException dismissed = new GetCredentialCancellationException();
        // A dismissal counts as user cancellation only when the second argument is true and the
        // elapsed ms is at least HUMAN_MS; one ms less, or false, gives reauth_failed.
        long human = RFGoogleSignIn.HUMAN_MS;
        assertEquals("cancelled", RFGoogleSignIn.kindOf(dismissed, true, human));
        assertEquals("reauth_failed", RFGoogleSignIn.kindOf(dismissed, true, human - 1));
        assertEquals("reauth_failed", RFGoogleSignIn.kindOf(dismissed, false, human));
        // Dismissals whose message is one of these two texts give reauth_failed even with true and
        // HUMAN_MS.
        assertEquals("reauth_failed", RFGoogleSignIn.kindOf(
                new GetCredentialCancellationException("needs ReAuth"), true, human));
        assertEquals("reauth_failed", RFGoogleSignIn.kindOf(
                new GetCredentialCancellationException("[16] closed"), true, human));
        // The other exception types map to their kinds regardless of the flag and the elapsed
        // time.
        assertEquals("no_account", RFGoogleSignIn.kindOf(new NoCredentialException(), true, 0));
        assertEquals("no_provider", RFGoogleSignIn.kindOf(
                new GetCredentialProviderConfigurationException(), true, 0));
        assertEquals("interrupted", RFGoogleSignIn.kindOf(
                new GetCredentialInterruptedException(), true, 0));
        assertEquals("unsupported", RFGoogleSignIn.kindOf(
                new GetCredentialUnsupportedException(), true, 0));
        assertEquals("error", RFGoogleSignIn.kindOf(new GetCredentialUnknownException(), true, 0));
    }

    @Test
    public void cleanKeepsDetailsOneBoundedRedactedLine() {
        // null gives ""; ';' and line breaks become single spaces and the ends are trimmed; an
        // e-mail address becomes "<redacted>"; 170 characters are cut to 160.
        assertEquals("", RFGoogleSignIn.clean(null));
        assertEquals("a b c", RFGoogleSignIn.clean(" a;b\r\n  c "));
        assertEquals("for <redacted> now", RFGoogleSignIn.clean("for a@example.com now"));
        assertEquals(160, RFGoogleSignIn.clean("x".repeat(170)).length());
    }
}
