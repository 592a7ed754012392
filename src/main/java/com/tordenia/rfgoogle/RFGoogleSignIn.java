/*
 * Bridges Godot script calls to the Android Credential Manager to fetch a Google ID token, and
 * reports each outcome as a plugin signal emitted on the render thread. signIn hops to the UI
 * thread, where start builds the request and keeps at most one attempt live in pending, tagged
 * with the attempt counter. A callback whose captured counter no longer matches is dropped.
 * Success goes through handle, and failures go through kindOf and answerFailed, which pack the
 * type, the ui flag, the elapsed ms and a cleaned message into one details string. cancel,
 * onMainDestroy and the callbacks all clear pending, and onMainPause records whether the picker
 * actually covered the game.
 */
package com.tordenia.rfgoogle;

import android.app.Activity;
import android.os.CancellationSignal;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialInterruptedException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

/**
 * Native Google Sign-In for Android via Credential Manager.
 *
 *  - A sign-in request is answered with sign_in_ok(req, token) or
 *    sign_in_failed(req, kind, details).
 *  - The token is only delivered, never logged.
 *  - signOut clears the credential state and answers signed_out(bool).
 */
public class RFGoogleSignIn extends GodotPlugin {
    /**
     * Doubles as the plugin name returned by getPluginName, so changing it changes the name
     * callers use to reach the plugin.
     */
    private static final String TAG = "RFGoogleSignIn";
    /** Minimum picker dwell for a cancellation to count as a user dismissal. */
    static final long HUMAN_MS = 700L;

    /**
     * Returned by apiVersion and logged at creation, so callers can compare it with the value they
     * were built against.
     */
    private static final int API_VERSION = 1;

    /**
     * Cancellation handle of the live attempt; it is non-null exactly while an attempt awaits its
     * callback, and it serves as the busy flag for start and the guard for cancel, pause and
     * destroy.
     */
    private CancellationSignal pending = null;
    /**
     * Caller's id for the live attempt, used by cancel to answer the right request and by
     * onMainDestroy's log line.
     */
    private int pending_req = 0;
    /**
     * Incremented by every start, app cancel and destroy drop, and a callback acts only if its
     * captured value still equals it. Example: start sets it to 3, cancel bumps it to 4, and the
     * late SDK callback holding mine=3 returns without emitting.
     */
    private int attempt = 0;
    /** True once the picker activity actually paused the game. */
    private boolean ui_shown = false;
    /** elapsedRealtime of the OS call; measured up to the dismissal callback. */
    private long started_at = 0;

    public RFGoogleSignIn(Godot godot) {
        super(godot);
        Log.i(TAG, "plugin created api=" + API_VERSION);
    }

    @Override
    public String getPluginName() {
        return TAG;
    }

    @Override
    public Set<SignalInfo> getPluginSignals() {
        Set<SignalInfo> signals = new HashSet<>();
        // Argument classes must match what emitLater passes: sign_in_ok is (request id, token) and
        // sign_in_failed is (request id, kind, details).
        signals.add(new SignalInfo("sign_in_ok", Integer.class, String.class));
        signals.add(new SignalInfo("sign_in_failed", Integer.class, String.class, String.class));
        signals.add(new SignalInfo("signed_out", Boolean.class));
        return signals;
    }

    /** Plugin API version, used as a handshake by the caller. */
    @UsedByGodot
    public int apiVersion() {
        Log.i(TAG, "apiVersion called");
        return API_VERSION;
    }

    /**
     *  Start the credential flow. @p client_id is the OAuth web client ID;
     *  @p nonce is passed to the request when not empty.
     */
    @UsedByGodot
    public void signIn(final String client_id, final String nonce, final int req) {
        Log.i(TAG, "signIn called req=" + req);
        Activity act = getActivity();
        if (act == null) {
            // The request is still answered without an activity, so the caller is not left waiting
            // on this id.
            emitLater("sign_in_failed", req, "error", "type=no_activity;ui=0;ms=0;msg=");
            return;
        }
        // All Credential Manager work and every read or write of pending and attempt happen on the
        // UI thread, which is why start is not called directly.
        act.runOnUiThread(() -> start(act, client_id, nonce, req));
    }

    /**
     *  App-initiated cancel. The picker is closed and the attempt reported as
     *  cancelled. A cancel when nothing is pending is a no-op. Runs on the
     *  UI thread to serialise against start()/callbacks.
     */
    @UsedByGodot
    public void cancel() {
        Log.i(TAG, "cancel called");
        Activity act = getActivity();
        if (act == null) {
            return;
        }
        act.runOnUiThread(() -> {
            if (pending == null) {
                return;
            }
            // Captured before pending is cleared, so the failure names the right request and the
            // signal can still be cancelled afterwards.
            CancellationSignal cancelling = pending;
            int cancelled_req = pending_req;
            pending = null;
            attempt += 1;  // the eventual SDK callback is for a dead attempt
            cancelling.cancel();
            // The cancelled answer is sent here and not by the SDK callback, which the bumped
            // counter turns into a no-op.
            answerFailed(cancelled_req, "cancelled", "app_cancel", "");
        });
    }

    /**
     *  Sign the user out of the app. Emits signed_out(bool): true only after
     *  the credential state is really cleared.
     */
    @UsedByGodot
    public void signOut() {
        Log.i(TAG, "signOut called");
        Activity act = getActivity();
        if (act == null) {
            // Without an activity no Credential Manager can be created, so sign-out is reported as
            // not done.
            emitLater("signed_out", false);
            return;
        }
        act.runOnUiThread(() -> {
            try {
                CredentialManager manager = CredentialManager.create(act);
                // The null is the cancellation signal, so a sign-out cannot be aborted once
                // started; both callbacks run on the main executor.
                manager.clearCredentialStateAsync(
                        new ClearCredentialStateRequest(),
                        null,
                        ContextCompat.getMainExecutor(act),
                        new CredentialManagerCallback<Void, ClearCredentialException>() {
                            @Override
                            public void onResult(Void result) {
                                Log.i(TAG, "signOut answer ok=true");
                                emitLater("signed_out", true);
                            }

                            @Override
                            public void onError(ClearCredentialException e) {
                                Log.i(TAG, "signOut answer ok=false type=" + e.getType());
                                emitLater("signed_out", false);
                            }
                        });
            } catch (RuntimeException e) {
                // Synchronous failures from create or from starting the request are reported
                // exactly like an asynchronous error.
                Log.i(TAG, "signOut answer ok=false type=" + e.getClass().getSimpleName());
                emitLater("signed_out", false);
            }
        });
    }

    @Override
    public void onMainPause() {
        // Our activity pausing with a picker live means the picker is on top of
        // it: the dialog really appeared.
        if (pending != null) {
            ui_shown = true;
        }
    }

    @Override
    public void onMainDestroy() {
        if (pending != null) {
            // No signal is emitted for the dropped request; only this log line records it.
            Log.i(TAG, "signIn dropped on destroy req=" + pending_req);
            pending.cancel();
            pending = null;
            attempt += 1;  // the eventual SDK callback is for a dead attempt
        }
    }

    // --- internals ---------------------------------------------------------

    private void start(Activity act, String client_id, String nonce, int req) {
        if (pending != null) {
            // Only one request at a time: refuse rather than answer the wrong
            // request.
            Log.i(TAG, "signIn answer req=" + req + " kind=busy open=" + pending_req);
            emitLater("sign_in_failed", req, "busy", "type=busy;ui=0;ms=0;msg=");
            return;
        }
        // The callbacks capture this value; it is their only way to tell whether they still own
        // the attempt.
        int mine = ++attempt;
        CancellationSignal signal = new CancellationSignal();
        pending = signal;
        pending_req = req;
        // Reset per attempt so a pause from an earlier picker cannot make this attempt's
        // cancellation look like a user dismissal.
        ui_shown = false;
        // Taken before the request is built, so elapsed covers the whole OS round trip up to
        // whichever callback answers.
        started_at = SystemClock.elapsedRealtime();

        try {
            GetSignInWithGoogleOption.Builder builder =
                    new GetSignInWithGoogleOption.Builder(client_id);
            // An empty nonce is treated as absent rather than sent as an empty value.
            if (nonce != null && !nonce.isEmpty()) {
                builder.setNonce(nonce);
            }
            GetSignInWithGoogleOption option = builder.build();
            GetCredentialRequest request =
                    new GetCredentialRequest.Builder()
                            .addCredentialOption(option)
                            .build();
            CredentialManager manager = CredentialManager.create(act);
            // Callbacks are posted to the main executor, the same thread as start and cancel, so
            // pending and attempt need no locking.
            manager.getCredentialAsync(
                    act,
                    request,
                    signal,
                    ContextCompat.getMainExecutor(act),
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                        @Override
                        public void onResult(GetCredentialResponse response) {
                            if (mine != attempt || pending == null) {
                                return;  // a result arriving after destroy/cancel
                            }
                            // Cleared before handle runs so the attempt counts as finished
                            // whatever handle reports, and the next signIn is not refused as busy.
                            pending = null;
                            handle(req, response.getCredential());
                        }

                        @Override
                        public void onError(GetCredentialException e) {
                            if (mine != attempt || pending == null) {
                                return;  // a result arriving after destroy/cancel
                            }
                            pending = null;
                            // ui_shown and elapsed are read at callback time, which is the dwell
                            // that kindOf compares with HUMAN_MS.
                            answerFailed(req, kindOf(e, ui_shown, elapsed()),
                                    String.valueOf(e.getType()), e.getMessage());
                        }
                    });
        } catch (RuntimeException e) {
            // A synchronous throw means no callback will arrive, so the slot is freed here;
            // otherwise every later signIn would be answered busy.
            pending = null;
            answerFailed(req, "error", e.getClass().getSimpleName(), e.getMessage());
        }
    }

    private void handle(int req, Credential credential) {
        // Only the Google ID token credential type is accepted; any other credential falls through
        // and is reported as bad_token with its type in the details.
        if (credential instanceof CustomCredential
                && "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
                    .equals(credential.getType())) {
            try {
                GoogleIdTokenCredential cred =
                        GoogleIdTokenCredential.createFrom(credential.getData());
                String token = cred.getIdToken();
                // A null token throws here and is caught below, where it is reported with the
                // exception's class name.
                if (token.isEmpty()) {
                    answerFailed(req, "bad_token", "empty", "");
                    return;
                }
                // Codes and times only. The token itself is never logged.
                Log.i(TAG, "signIn answer req=" + req + " kind=ok ui="
                        + (ui_shown ? 1 : 0) + " ms=" + elapsed());
                emitLater("sign_in_ok", req, token);
            } catch (Exception e) {
                // parse failure or a null/odd createFrom result: never emit an
                // empty token.
                answerFailed(req, "bad_token",
                        e instanceof GoogleIdTokenParsingException
                                ? "parse" : e.getClass().getSimpleName(), "");
            }
            return;
        }
        answerFailed(req, "bad_token", "credential:" + credential.getType(), "");
    }

    // --- classification ----------------------------------------------------

    /**
     * Classify a failed GetCredential callback.
     *
     *  - user-visible dismissal ("cancelled") only when cancellation + the
     *    picker actually appeared + dwell >= HUMAN_MS + the message does not
     *    mention reauth or start with "[16]";
     *  - every other cancellation is "reauth_failed".
     */
    static String kindOf(GetCredentialException e, boolean uiShown, long elapsedMs) {
        // Worked case: a cancellation with the picker shown, 1200 ms elapsed and a null message
        // gives sig "" and so "cancelled"; the same failure at 400 ms, or with ui_shown false,
        // gives "reauth_failed".
        if (e instanceof GetCredentialCancellationException) {
            String sig = e.getMessage() == null
                    ? "" : e.getMessage().toLowerCase(Locale.ROOT);
            boolean user_dismiss = uiShown
                    && elapsedMs >= HUMAN_MS
                    && !sig.contains("reauth")
                    && !sig.startsWith("[16]");
            return user_dismiss ? "cancelled" : "reauth_failed";
        }
        // The remaining exception types map one to one to fixed kinds; any other subclass is
        // reported as "error".
        if (e instanceof NoCredentialException) {
            return "no_account";
        }
        if (e instanceof GetCredentialProviderConfigurationException) {
            return "no_provider";
        }
        if (e instanceof GetCredentialInterruptedException) {
            return "interrupted";
        }
        if (e instanceof GetCredentialUnsupportedException) {
            return "unsupported";
        }
        return "error";
    }

    /** Terminal failure answer: request id, kind, and a details field holding
     *  the type code, whether the picker appeared, elapsed time and a
     *  cleaned message. */
    private void answerFailed(int req, String kind, String type, String msg) {
        // Measured once so the log line and the emitted details show the same ms.
        long ms = elapsed();
        Log.i(TAG, "signIn answer req=" + req + " kind=" + kind
                + " type=" + type + " ui=" + (ui_shown ? 1 : 0) + " ms=" + ms);
        // clean turns semicolons and newlines into spaces in both free-text parts, so the details
        // string always splits into exactly four key=value fields on ';'.
        emitLater("sign_in_failed", req, kind, "type=" + clean(type)
                + ";ui=" + (ui_shown ? 1 : 0) + ";ms=" + ms + ";msg=" + clean(msg));
    }

    private long elapsed() {
        return started_at == 0 ? 0 : SystemClock.elapsedRealtime() - started_at;
    }

    /** Single-line and bounded for the answer field; whitespace runs collapse
     *  to single spaces, email-shaped fragments are redacted, and the bound
     *  lands after normalisation so it caps the returned length for any
     *  input. */
    static String clean(String s) {
        if (s == null) {
            return "";
        }
        String c = s.replaceAll("[\\r\\n;]+", " ")
                .replaceAll("\\S*@\\S*", "<redacted>")
                .replaceAll("\\s+", " ")
                .trim();
        return c.length() > 160 ? c.substring(0, 160) : c;
    }

    private void emitLater(final String signal, final Object... args) {
        // Every signal is emitted from the render thread, whichever thread produced the answer.
        runOnRenderThread(() -> emitSignal(signal, args));
    }
}
