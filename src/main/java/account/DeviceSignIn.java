/*
 * Validates a device sign-in response and derives its polling schedule. The device code must be 64
 * lowercase hex characters and the user code 8 uppercase hex characters. The verification URI must
 * be an exact https address with no user info and only the default port or 443; a mismatch or a
 * malformed URI throws IOException.
 */
package account;

import app.net.AuthServiceClient;
import app.buffer.JsonNode;

import java.io.IOException;

public final class DeviceSignIn {
    public final String deviceCode;
    public final String userCode;
    public final String verificationUri;
    public final long intervalMillis;
    public final long expiresAtMillis;

    public DeviceSignIn(JsonNode request) throws IOException {
        deviceCode = AuthServiceClient.readString(request, "device_code");
        userCode = AuthServiceClient.readString(request, "user_code");
        verificationUri = AuthServiceClient.readString(request, "verification_uri");
        java.net.URL url = new java.net.URL(verificationUri);
        if (!deviceCode.matches("[a-f0-9]{64}") || !userCode.matches("[A-F0-9]{8}")
                || !"https".equals(url.getProtocol()) || !"portal.example".equals(url.getHost())
                || !"/client/sign-in".equals(url.getPath()) || url.getUserInfo() != null
                || url.getPort() != -1 && url.getPort() != 443) throw new IOException("Invalid sign-in request");
        JsonNode interval = request.get("interval");
        if (interval != null && interval.type != 4 && interval.type != 5) {
            throw new IOException("Invalid sign-in polling interval");
        }
        double seconds;
        // The interval must be a whole number of seconds from 1 to 600, defaulting to 5: 7 gives
        // 7000 ms, while 2.5 or 0 is rejected.
        if (interval != null && ((seconds = interval.asDouble()) < 1 || seconds > 600 || seconds != (long) seconds)) {
            throw new IOException("Invalid sign-in polling interval");
        }
        long pollSeconds = interval == null ? 5 : (long) interval.asDouble();
        intervalMillis = pollSeconds * 1000L;
        // The lifetime is capped at 600 s from construction time.
        long lifetime = Math.min(600, request.get("expires_in").asInt());
        expiresAtMillis = System.currentTimeMillis() + lifetime * 1000L;
    }
}
