/*
 * Runnable that completes sign-in on the client held by the given FrameSet, passing the stored
 * version, MFA token and id to completeSignIn.
 */
package app.client;

import app.collect.FrameSet;
import java.util.UUID;

public final class DeviceSignInTask implements Runnable {
    public final FrameSet holder;
    public final int clientVersion;
    public final String mfaToken;
    public final UUID inviterId;

    public DeviceSignInTask(FrameSet holder, String requestId, UUID questId, int version, String token) {
        this.holder = holder;
        this.mfaToken = token;
        this.inviterId = questId;
        this.clientVersion = version;
    }

    public final void run() {
        // holder.client must be a GameClient, or the cast throws ClassCastException.
        GameClient client = (GameClient) holder.client;
        client.completeSignIn(clientVersion, mfaToken, inviterId);
    }
}
