/*
 * Stand-in for Google's sign-in service behind Credential Manager (Play services can't run here).
 * The app manifest names it as the androidx CredentialProvider. It signs in with the device's
 * first Google account, answering later on the given executor with a Google ID token in JWT form,
 * and not at all once the request is cancelled.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.CancellationSignal;
import android.os.IBinder;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.Executor;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class GoogleSignInProvider implements CredentialProvider {
    /** The service's signing key, one per process. */
    private static final byte[] KEY = new byte[32];
    static {
        new SecureRandom().nextBytes(KEY);
    }
    private final Context context;

    public GoogleSignInProvider(Context context) {
        this.context = context;
    }

    @Override
    public boolean isAvailableOnDevice() {
        // Always reports available, with no device check.
        return true;
    }

    @Override
    public void onGetCredential(Context caller, GetCredentialRequest request,
            CancellationSignal cancellation, Executor executor,
            CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        executor.execute(() -> {
            if (cancellation != null && cancellation.isCanceled()) return;
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            GetSignInWithGoogleOption option = null;
            for (CredentialOption candidate : request.getCredentialOptions()) {
                if (candidate instanceof GetSignInWithGoogleOption) {
                    option = (GetSignInWithGoogleOption) candidate;
                }
            }
            if (accounts.length == 0 || option == null) {
                callback.onError(new NoCredentialException("no Google account on the device"));
                return;
            }
            String email = accounts[0].name;
            callback.onResult(new GetCredentialResponse(new GoogleIdTokenCredential.Builder()
                    .setId(email).setIdToken(token(option, email)).build()));
        });
    }

    private static String token(GetSignInWithGoogleOption option, String email) {
        long now = System.currentTimeMillis() / 1000;
        try {
            JSONObject payload = new JSONObject().put("iss", "https://accounts.google.com")
                    .put("aud", option.getServerClientId()).put("email", email)
                    .put("sub", UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)))
                    .put("iat", now).put("exp", now + 3600);
            if (option.getNonce() != null) payload.put("nonce", option.getNonce());
            // Signed with HS256 and this process's random key, whereas Google's ID tokens are
            // signed with RS256 using Google's published keys, so these tokens do not verify
            // against Google's keys.
            String signed = base64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(
                    StandardCharsets.UTF_8)) + "." + base64(payload.toString().getBytes(
                    StandardCharsets.UTF_8));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            return signed + "." + base64(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
        } catch (JSONException | java.security.GeneralSecurityException error) {
            throw new IllegalStateException(error);
        }
    }

    private static String base64(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request,
            CancellationSignal cancellation, Executor executor,
            CredentialManagerCallback<Void, ClearCredentialException> callback) {
        // Reports success without reading the request or the cancellation signal, and clears
        // nothing.
        executor.execute(() -> callback.onResult(null));
    }

    @Override
    public void onCreateCredential(Context caller, CreateCredentialRequest request,
            CancellationSignal cancellation, Executor executor,
            CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> cb) {
        throw new UnsupportedOperationException("not called");
    }

    /** The service that the manifest declares to carry this provider's name. */
    public static final class Host extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
