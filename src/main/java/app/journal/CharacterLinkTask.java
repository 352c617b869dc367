/*
 * One task type with two behaviours chosen by mode. Mode 1 toggles a character's favourite mark
 * through the SessionManager's account service, and mode 0 applies a verified device-key token to
 * the GameClient.
 */
package app.journal;

import account.ClientSession;
import account.LoginName;
import account.SessionManager;
import app.android.shell.UpdateUiTask;
import app.base.CredentialStore;
import app.base.DeviceKeyChallenge;
import app.base.SavedCredential;
import app.encoding.ClientCallback;
import java.util.UUID;

public final class CharacterLinkTask implements Runnable {
    public final int mode;
    public final Object holder;
    public final Object userId;
    public final Object deviceId;
    public final Object secret;
    public final long timestamp;

    /**
     * Fields are filled crosswise for mode 1: the secret field keeps the entry whose mark is
     * toggled, timestamp keeps the long, and deviceId keeps the second name. Case 1 of run reads
     * them back in this same mapping, so the two must change together.
     */
    public CharacterLinkTask(SessionManager holder, ClientSession userId, LoginName deviceId, long secret, LoginName timestamp) {
        this.mode = 1;
        this.holder = holder;
        this.userId = userId;
        this.secret = deviceId;
        this.timestamp = secret;
        this.deviceId = timestamp;
    }

    /**
     * For mode 0, userId holds the account name, deviceId the challenge id, secret the device-key
     * token, and timestamp its expiry in epoch seconds.
     */
    public CharacterLinkTask(ClientCallback holder, String userId, UUID deviceId, String secret, long timestamp) {
        this.mode = 0;
        this.holder = holder;
        this.userId = userId;
        this.deviceId = deviceId;
        this.secret = secret;
        this.timestamp = timestamp;
    }

    public final void run() {
        // Every mode other than 1, not only 0, takes the default branch.
        switch(mode) {
            case 1: {
                ClientSession userId = (ClientSession)this.userId;
                LoginName entry = (LoginName)this.secret;
                long timestamp = this.timestamp;
                LoginName value = (LoginName)this.deviceId;
                SessionManager session = (SessionManager)this.holder;
                try {
                    session.api.setFavorite(userId, entry);
                    // Both outcomes are queued at the same timestamp. Kind 1 carries the toggled
                    // entry and the name; kind 2 carries the name and the caught IOException.
                    session.enqueue(timestamp, new UpdateUiTask(session, entry, value, 1));
                } catch (java.io.IOException error) {
                    session.enqueue(timestamp, new UpdateUiTask(session, value, error, 2));
                }

                break;
            }
            default: {
                ClientCallback holder = (ClientCallback)this.holder;
                String mfaToken = (String)this.userId;
                UUID userId = (UUID)this.deviceId;
                String requestId = (String)this.secret;
                long timestamp = this.timestamp;
                GameClient client = (GameClient)holder.client;
                // The challenge is read once, so the null check and the id comparison below test
                // the same object.
                DeviceKeyChallenge challenge = client.verification.challenge;
                // Nothing changes unless the name and challenge are still the ones being verified.
                if (client.username.equals(mfaToken) && challenge != null && challenge.id.equals(userId)) {
                    // A token shorter than 32 or longer than 2048 (0x800) characters, or one already
                    // expired, ends the check with code 3 and leaves the login inputs untouched.
                    if (requestId.length() < 32 || requestId.length() > 0x800 || timestamp <= System.currentTimeMillis() / 1000L) {
                        // Expiry is compared in whole seconds. For example, with now at 1000 s, a
                        // timestamp of 1000 counts as expired.
                        client.onDeviceKeyResult(3, mfaToken, userId);

                        // This break leaves the whole switch, so no credential is stored.
                        break;
                    }

                    // The credential map is written only while holding the CredentialStore class
                    // lock.
                    synchronized (CredentialStore.class) {
                        CredentialStore.credentials.put(mfaToken, new SavedCredential(SavedCredential.DEVICE_KEY, requestId, timestamp));
                    }
                    if (client.loginSecret != null) {
                        // The secret bytes are zeroed before the reference is dropped, so they
                        // don't stay in the array.
                        java.util.Arrays.fill(client.loginSecret, (byte)0);
                        client.loginSecret = null;
                    }

                    client.deviceKeyPending = false;
                    client.loginSession = null;
                    client.loginTicket = requestId;
                    client.verification.deviceKeyCheckAt = 0L;
                    // With the challenge cleared, a repeated callback for the same challenge fails
                    // the check above and changes nothing.
                    client.verification.challenge = null;
                    client.username = mfaToken;
                    client.statusTitle = "Device key verified.";
                    client.statusMessage = "Finishing secure game sign-in...";
                    // This static flag is raised last, only after every client field is already
                    // set.
                    GameClient.loginRequested = true;
                }
            }
        }

    }
}
