/*
 * Runs one step of the two-step login verification on the owning GameClient client, picked by the
 * action code: 0 starts a device-key check, 1 acts on the current verification stage, 2 submits
 * the entered code, 3 refreshes the screen, and any other value switches between authenticator and
 * recovery code entry. The task keeps no state of its own; it reads and writes the owner's status
 * text, verification state and credential fields, and most branches call
 * ObmedexRuntime.notifyUiThread after changing what is shown.
 */
package app.journal;

import app.base.CredentialStore;
import app.base.DeviceKeyChallenge;
import app.base.Frustum;
import app.base.Registry;
import app.base.SavedCredential;
import app.base.VerificationState;
import app.encoding.ClientCallback;
import app.input.ObmedexRuntime;
import app.base.Enums;
import app.base.StringUtil;
import java.util.Arrays;
import java.util.UUID;

public final class VerificationTask implements Runnable {
    public final int action;
    public final GameClient owner;

    public VerificationTask(int action, GameClient owner) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                GameClient client = owner;
                if (!client.hasDeviceKey()) {
                    client.statusTitle = "Device key is not available.";
                    client.statusMessage = "Use your authenticator or a recovery code.";
                    return;
                }
                long now = System.currentTimeMillis();
                DeviceKeyChallenge challenge = client.verification.challenge;
                SavedCredential credential = CredentialStore.find(client.username);
                // The challenge expiry is checked against milliseconds but credential.expiresAt
                // against whole seconds; with now = 90_500 ms the cutoff is 90, and expiresAt 90
                // already counts as expired because the test is <=.
                if (challenge == null || challenge.isExpired(now) || credential == null || !credential.isDeviceKey()
                        || credential.expiresAt <= now / 1000L) {
                    // A stale session restarts verification with the saved password and remember
                    // flag, so the user need not retype them.
                    client.restartVerification(client.username, client.savedPassword, client.savedRemember,
                            "Verification session expired.",
                            "Select Try Again for a fresh verification request.");
                    return;
                }
                // If the verification state refuses to start a check, nothing else changes and no
                // request is sent.
                if (!client.verification.startDeviceKeyCheck(now)) {
                    return;
                }
                // The callback and the failure path receive the nonce and username captured here,
                // not whatever the client fields hold when the result arrives.
                UUID nonce = challenge.id;
                String username = client.username;
                client.deviceKeyPending = true;
                client.deviceKeyError = "";
                client.statusTitle = "Device key verification";
                client.statusMessage = "Complete the biometric, PIN, or security-key check.";
                ObmedexRuntime.notifyUiThread();
                try {
                    Frustum request = new Frustum(GameClient.clientRevision, credential.token, nonce);
                    ClientCallback callback = new ClientCallback(client, username, nonce);
                    Registry.handler.run(request, callback);
                } catch (RuntimeException ex) {
                    client.onDeviceKeyResult(2, username, nonce);
                }
                return;
            }
            case 1: {
                if (!owner.isVerificationActive()) {
                    return;
                }
                ObmedexRuntime.notifyUiThread();
                switch (Enums.ordinal(owner.verification.stage)) {
                    case 1:
                        owner.restartLogin();
                        return;
                    case 3: {
                        long now = System.currentTimeMillis();
                        VerificationState state = owner.verification;
                        // The stage is checked again directly, so the retry only goes ahead from
                        // stage 4 within the retry window.
                        if (state.stage != 4 || state.isRetryExpired(now)) {
                            owner.showLoginError(owner.username, "Verification retry expired.",
                                    "Select your saved account to request a new code.");
                            return;
                        }
                        // The stage moves to 5 before the credential is chosen, and it stays 5 if
                        // the fallback below ends in an error.
                        owner.verification.stage = 5;
                        // wipe the previous password copy before choosing new credentials
                        if (owner.loginSecret != null) {
                            Arrays.fill(owner.loginSecret, (byte) 0);
                        }
                        owner.loginSecret = null;
                        owner.loginSecretReady = false;
                        owner.loginSession = null;
                        owner.loginTicket = null;
                        // All four login inputs were cleared above, so exactly one source is set,
                        // in this order: remembered token, device-key token, then a copy of the
                        // saved password; the copy means later zeroing of loginSecret leaves
                        // savedPassword intact.
                        SavedCredential credential = CredentialStore.find(owner.username);
                        if (credential != null && credential.isRemembered()) {
                            owner.loginSession = credential.token;
                        } else if (credential != null && credential.isDeviceKey()) {
                            owner.loginTicket = credential.token;
                        } else if (owner.savedPassword != null) {
                            owner.loginSecret = Arrays.copyOf(owner.savedPassword, owner.savedPassword.length);
                            owner.loginSecretReady = owner.savedRemember;
                        } else {
                            owner.showLoginError(owner.username, "Verification retry expired.",
                                    "Select your saved account to request a new code.");
                            return;
                        }
                        // Any outstanding login request is cancelled and its timestamp cleared so
                        // the new attempt starts fresh.
                        if (owner.loginRequest != null) {
                            owner.loginRequest.cancel();
                            owner.loginRequest = null;
                        }
                        owner.loginRequestedAt = 0L;
                        owner.statusTitle = "Requesting fresh verification...";
                        owner.statusMessage = "Please wait.";
                        ObmedexRuntime.notifyUiThread();
                        // No login is sent here; the shared static loginRequested flag is set last,
                        // after the status text, to ask for one.
                        GameClient.loginRequested = true;
                        return;
                    }
                    case 5:
                    case 6:
                        owner.openUrl(StringUtil.join("https://portal.example", "/user/profile"));
                        return;
                    default:
                        return;
                }
            }
            case 3: {
                owner.refreshVerificationScreen();
                return;
            }
            case 2: {
                owner.submitVerificationCode();
                return;
            }
            default: {
                // Switching only happens while the state accepts a code; the input and lastInputAt
                // are cleared so no text or timing carries over between modes.
                VerificationState state = owner.verification;
                if (!state.acceptsCode()) {
                    return;
                }
                boolean wasRecovery = owner.recoveryCodeMode;
                owner.recoveryCodeMode = !wasRecovery;
                owner.codeInput = "";
                state.lastInputAt = 0L;
                if (!wasRecovery) {
                    owner.statusTitle = "Use a website recovery code.";
                    owner.statusMessage = "Each recovery code works once and is removed after use.";
                } else {
                    owner.statusTitle = "Two-step verification";
                    owner.statusMessage = "Enter the current 6-digit authenticator code.";
                }
                owner.refreshVerificationScreen();
                return;
            }
        }
    }
}
