package app.client;

import app.android.shell.UpdateUiTask;
import app.collect.FrameSet;
import app.passkey.AttemptRegistry;
import app.passkey.LoginSession;
import app.session.AccountEntry;
import app.session.DeviceAuthorization;
import app.session.LinkSession;
import java.util.UUID;

/**
 * One task type with two behaviours chosen by mode. Mode 1 saves an account entry through a
 * LinkSession, and mode 0 applies a verified device secret to a GameClient.
 */
public final class SignInStepTask implements Runnable {
    public final int mode;
    public final Object holder;
    public final Object userId;
    public final Object deviceId;
    public final Object secret;
    public final long timestamp;

    /**
     * The mode 1 branch of run reads each field from the slot this constructor writes, so keep the
     * two in step when changing either one.
     */
    public SignInStepTask(LinkSession holder, DeviceAuthorization userId, AccountEntry deviceId, long secret, AccountEntry timestamp) {
        this.mode = 1;
        this.holder = holder;
        this.userId = userId;
        this.secret = deviceId;
        this.timestamp = secret;
        this.deviceId = timestamp;
    }

    public SignInStepTask(FrameSet holder, String userId, UUID deviceId, String secret, long timestamp) {
        this.mode = 0;
        this.holder = holder;
        this.userId = userId;
        this.deviceId = deviceId;
        this.secret = secret;
        this.timestamp = timestamp;
    }

    public final void run() {
        switch(mode) {
            case 1: {
                DeviceAuthorization userId = (DeviceAuthorization)this.userId;
                AccountEntry entry = (AccountEntry)this.secret;
                long timestamp = this.timestamp;
                AccountEntry value = (AccountEntry)this.deviceId;
                LinkSession session = (LinkSession)this.holder;
                try {
                    session.host.save(userId, entry);
                    // Success and failure both post a deferred UI update at the same timestamp.
                    // Code 1 carries the saved entry and code 2 carries the error.
                    session.postDeferred(timestamp, new UpdateUiTask(session, entry, value, 1));
                } catch (java.io.IOException error) {
                    session.postDeferred(timestamp, new UpdateUiTask(session, value, error, 2));
                }

                break;
            }
            default: {
                FrameSet holder = (FrameSet)this.holder;
                String mfaToken = (String)this.userId;
                UUID userId = (UUID)this.deviceId;
                String requestId = (String)this.secret;
                long timestamp = this.timestamp;
                GameClient client = (GameClient)holder.client;
                // Nothing changes unless the token and id still match the client's device.
                if (client.matchesDevice(mfaToken, userId)) {
                    // A secret shorter than 32 or longer than 2048 (0x800) characters, or a
                    // refused attempt, ends sign-in with code 3 and leaves client state untouched.
                    if (requestId.length() < 32 || requestId.length() > 0x800 || !AttemptRegistry.allowAttempt(timestamp)) {
                        client.completeSignIn(3, mfaToken, userId);

                        break;
                    }

                    AttemptRegistry.record(mfaToken, new LoginSession(2, timestamp, requestId));
                    if (client.secretBytes != null) {
                        // The old secret bytes are zeroed before the reference is dropped, so the
                        // array no longer holds them.
                        java.util.Arrays.fill(client.secretBytes, (byte)0);
                        client.secretBytes = null;
                    }

                    client.awaitingDevice = false;
                    client.pendingToken = null;
                    client.verifiedSecret = requestId;
                    if (client.pendingHandle != null) {
                        client.pendingHandle.release();
                        client.pendingHandle = null;
                    }

                    client.clearPending();
                    client.userId = mfaToken;
                    client.statusDetail = "";
                    client.statusText = "Device key verified.";
                    client.progressText = "Finishing secure game sign-in...";
                    client.retryDelay = 0L;
                    client.failures = 0;
                    // This is a static flag, so it is shared by every GameClient.
                    GameClient.deviceVerified = true;
                }
            }
        }

    }
}
