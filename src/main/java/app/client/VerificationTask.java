/*
 * Runnable that performs one verification action on an AtlasCacheEntry, chosen by mode. Mode 0
 * acts on a pending verification according to a step value computed from lockout.state: it submits
 * the code, retries an expired verification, or opens a URL. Mode 1 closes the verification view
 * and mode 2 refreshes it. Mode 3 switches between authenticator-code and recovery-code entry. Any
 * other mode starts a device-key check, after confirming that the challenge and the login session
 * are still valid.
 */
package app.client;

import app.base.StringUtil;

import app.keyinput.ObmedexTrace;
import app.passkey.AttemptRegistry;
import app.passkey.ChallengeState;
import app.passkey.LockoutState;
import app.passkey.LoginSession;
import app.passkey.ScoreBundleHolder;
import app.collect.FrameSet;
import io.ResourceHandle;
import java.util.Arrays;
import java.util.UUID;

public final class VerificationTask implements Runnable {
    public final int mode;
    public final AtlasCacheEntry owner;

    public VerificationTask(int mode, AtlasCacheEntry owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                AtlasCacheEntry client = this.owner;
                if (client.isVerificationPending()) {
                    ObmedexTrace.requestRedraw();
                    // Step 1 submits the code, 3 retries, 5 or 6 opens a URL, and any other value
                    // does nothing.
                    int step = androidx.fragment.app.M_2.d(client.lockout.state);
                    if (step != 1) {
                        if (step != 3) {
                            if (step == 5 || step == 6) {
                                client.openUrl(StringUtil.join("https://portal.example", "/user/profile"));
                                return;
                            }
                            return;
                        }
                        long maxValue = System.currentTimeMillis();
                        LockoutState lockoutState = client.lockout;
                        // The retry runs only when the lockout state is 4 and isRetryExpired is
                        // false for now; otherwise the account error at the end of this branch is
                        // shown.
                        if (lockoutState.state == 4 && !lockoutState.isRetryExpired(maxValue)) {
                            lockoutState.state = 5;
                            byte[] pending = client.pendingCredential;
                            if (pending != null) {
                                // Zeroes the pending credential bytes before dropping the
                                // reference, and clears both tokens so that at most one source is
                                // set below.
                                Arrays.fill(pending, (byte) 0);
                            }
                            client.pendingCredential = null;
                            client.pendingCredentialFlag = false;
                            client.sessionToken = null;
                            client.twoFactorToken = null;
                            // Credentials are chosen in this order: the authenticated session's
                            // token, then a two-factor token, then a copy of the saved credential.
                            // With none of these, the account error is shown while lockout is
                            // already at 5.
                            LoginSession loginSession = AttemptRegistry.find(client.accountName);
                            if (loginSession == null || !loginSession.isAuthenticated()) {
                                if (loginSession == null || !loginSession.needsTwoFactor()) {
                                    byte[] saved = client.savedCredential;
                                    if (saved == null) {
                                        client.showAccountError(client.accountName, "Verification retry expired.", "Select your saved account to request a new code.");
                                        return;
                                    }
                                    // Copies the saved credential, so a later zeroing of
                                    // pendingCredential leaves savedCredential intact.
                                    client.pendingCredential = Arrays.copyOf(saved, saved.length);
                                    client.pendingCredentialFlag = client.savedCredentialFlag;
                                } else {
                                    client.twoFactorToken = loginSession.token;
                                }
                            } else {
                                client.sessionToken = loginSession.token;
                            }
                            // Closes any in-flight request and resets lastRequestTime to 0 before
                            // freshLoginRequested is raised.
                            ResourceHandle resourceHandle = client.pendingRequest;
                            if (resourceHandle != null) {
                                resourceHandle.close();
                                client.pendingRequest = null;
                            }
                            client.lastRequestTime = 0L;
                            client.statusTitle = "Requesting fresh verification...";
                            client.statusMessage = "Please wait.";
                            ObmedexTrace.requestRedraw();
                            AtlasCacheEntry.freshLoginRequested = true;
                            return;
                        }
                        client.showAccountError(client.accountName, "Verification retry expired.", "Select your saved account to request a new code.");
                        return;
                    }
                    client.submitVerificationCode();
                    return;
                }
                return;
            case 1:
                this.owner.closeVerification();
                return;
            case 2:
                this.owner.refreshVerificationView();
                return;
            case 3:
                AtlasCacheEntry client2 = this.owner;
                LockoutState lockoutState = client2.lockout;
                if (lockoutState.isAwaitingCode()) {
                    // Flips the mode, clears the typed code and lastCodeAttempt, and shows text
                    // for the mode being switched to.
                    boolean wasRecoveryMode = client2.recoveryCodeMode;
                    client2.recoveryCodeMode = !wasRecoveryMode;
                    client2.codeInput = "";
                    lockoutState.lastCodeAttempt = 0L;
                    if (!wasRecoveryMode) {
                        client2.statusTitle = "Use a website recovery code.";
                        client2.statusMessage = "Each recovery code works once and is removed after use.";
                    } else {
                        client2.statusTitle = "Two-step verification";
                        client2.statusMessage = "Enter the current 6-digit authenticator code.";
                    }
                    client2.refreshVerificationView();
                    return;
                }
                return;
            default:
                AtlasCacheEntry client3 = this.owner;
                if (!client3.isDeviceKeyAvailable()) {
                    client3.statusTitle = "Device key is not available.";
                    client3.statusMessage = "Use your authenticator or a recovery code.";
                    return;
                }
                long currentTimeMillis = System.currentTimeMillis();
                ChallengeState challengeState = client3.lockout.challenge;
                LoginSession loginSession = AttemptRegistry.find(client3.accountName);
                // A missing or expired piece restarts login with the saved credential.
                // expiresAtSec is in seconds, so the millisecond clock is divided by 1000: 5,500
                // ms compares as 5.
                if (challengeState == null || challengeState.isExpired(currentTimeMillis) || loginSession == null || !loginSession.needsTwoFactor() || loginSession.expiresAtSec <= currentTimeMillis / 1000) {
                    client3.restartLogin(client3.accountName, client3.savedCredential, client3.savedCredentialFlag, "Verification session expired.", "Select Try Again for a fresh verification request.");
                    return;
                }
                // Nothing further happens when startDeviceKey refuses at this time.
                if (client3.lockout.startDeviceKey(currentTimeMillis)) {
                    UUID uuid = challengeState.id;
                    String account = client3.accountName;
                    // Pending state and status text are set before launch, so the redraw shows
                    // them while the check runs.
                    client3.deviceKeyPending = true;
                    client3.deviceKeyError = "";
                    client3.statusTitle = "Device key verification";
                    client3.statusMessage = "Complete the biometric, PIN, or security-key check.";
                    ObmedexTrace.requestRedraw();
                    try {
                        ScoreBundleHolder.instance.launch(new InputEvent(AtlasCacheEntry.deviceKeyRequestCode, loginSession.token, uuid), new FrameSet(client3, account, uuid));
                        return;
                    } catch (RuntimeException exception) {
                        // A launch that throws is reported through onDeviceKeyFailed with code 2,
                        // for the same account and challenge id.
                        client3.onDeviceKeyFailed(2, account, uuid);
                        return;
                    }
                }
                return;
        }
    }
}
