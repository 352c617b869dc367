/*
 * Holds a device sign-in request: a device code, a user code, a verification link, a polling
 * interval and an absolute expiry in epoch milliseconds. One constructor takes already known
 * values and checks them. The other reads a JSON response and rejects codes or links outside fixed
 * formats, so the link can only be the https sign-in page on the expected host and default port.
 */
package app.session;

import app.buffer.JsonNode;
import auth.AccountClient;
import java.io.IOException;
import java.net.URL;
import java.util.UUID;

public final class DeviceAuthorization {
   public final String deviceCode;
   public final String userCode;
   public final String verificationUri;
   public final long intervalMillis;
   public final long expiresAtMillis;

   /**
    * Fields are assigned before the checks, so a failed check still throws. The user code must
    * survive a UUID round-trip unchanged, and a value that does not parse at all makes
    * UUID.fromString throw instead.
    */
   public DeviceAuthorization(String deviceCode, String userCode, String verificationUri, long expiresAtMillis, long intervalMillis) {
      this.deviceCode = deviceCode;
      this.userCode = userCode;
      this.verificationUri = verificationUri;
      this.expiresAtMillis = expiresAtMillis;
      this.intervalMillis = intervalMillis;
      if (deviceCode == null
         || deviceCode.length() < 32
         || deviceCode.length() > 256
         || expiresAtMillis < 1L
         || !UUID.fromString(userCode).toString().equals(userCode)) {
         throw new IllegalArgumentException("Invalid client session");
      }
   }

   public DeviceAuthorization(JsonNode response) throws IOException {
      this.deviceCode = AccountClient.requireString(response, "device_code");
      this.userCode = AccountClient.requireString(response, "user_code");
      this.verificationUri = AccountClient.requireString(response, "verification_uri");
      URL url = new URL(this.verificationUri);
      if (!this.deviceCode.matches("[a-f0-9]{64}")
         || !this.userCode.matches("[A-F0-9]{8}")
         || !"https".equals(url.getProtocol())
         || !"accounts.example".equals(url.getHost())
         || !"/client/sign-in".equals(url.getPath())
         || url.getUserInfo() != null
         || url.getPort() != -1 && url.getPort() != 443) {
         throw new IOException("Invalid sign-in request");
      } else {
         // A missing interval falls back to 5 seconds. A present one must have node type 4 or 5
         // and be a whole number from 1 to 600, so 30 gives 30000 ms, while 2.5 fails because its
         // long cast, 2, differs from it.
         JsonNode interval = response.get("interval");
         long seconds;
         if (interval != null) {
            boolean numeric = interval.type == 4 || interval.type == 5;
            if (!numeric) {
               throw new IOException("Invalid sign-in polling interval");
            } else {
               double value = interval.asDouble();
               if (value < 1.0 || value > 600.0 || value != (double)((long)value)) {
                  throw new IOException("Invalid sign-in polling interval");
               }

               seconds = (long)value;
            }
         } else {
            seconds = 5L;
         }

         this.intervalMillis = seconds * 1000L;
         long now = System.currentTimeMillis();
         // expires_in is capped at 600 seconds, so a value of 900 gives now plus 600000 ms.
         this.expiresAtMillis = Math.min(600, response.get("expires_in").asInt()) * 1000L + now;
      }
   }

   public boolean isExpired() {
      // compared against the current time in epoch seconds
      long nowSeconds = System.currentTimeMillis() / 1000L;
      return this.intervalMillis <= nowSeconds;
   }
}
