/*
 * Checks the account layer's parsing and classification rules directly, with no service running:
 * the device-pairing response, deadlines and character tickets, which failures SessionManager
 * retries or counts as auth failures, and LogClient's redaction and level ranking. Each case
 * builds its input by hand, mostly JSON through JsonParser, and asserts either the parsed value or
 * an IOException.
 */
package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.buffer.JsonParser;
import app.net.AuthServiceClient;

import java.io.IOException;

import org.junit.Test;

/** The rules the account jobs rest on: what the client accepts from the service and how it retries. */
public class AccountRulesTest {
    /**
     * Sixty-four hex characters, used as a well-formed device code and, in the ticket case below,
     * as a ticket.
     */
    static final String DEVICE = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    /**
     * The interval argument is spliced in as a whole JSON member with its trailing comma, so an
     * empty string leaves the interval out altogether.
     */
    static DeviceSignIn signIn(String uri, String interval) throws IOException {
        return new DeviceSignIn(new JsonParser().parse("{\"device_code\":\"" + DEVICE + "\",\"user_code\":\"AB12CD34\","
                + "\"verification_uri\":\"" + uri + "\"," + interval + "\"expires_in\":900}"));
    }

    @Test
    public void pairingResponsesAreCheckedBeforeTheUserSeesACode() throws IOException {
        DeviceSignIn accepted = signIn("https://portal.example/client/sign-in", "\"interval\":7,");
        assertEquals(7000, accepted.intervalMillis);
        // The lifetime is capped at ten minutes whatever the service says.
        assertTrue(accepted.expiresAtMillis <= System.currentTimeMillis() + 600_000);
        // Without an interval the default of 5000 ms applies.
        assertEquals(5000, signIn("https://portal.example/client/sign-in", "").intervalMillis);
        // A URI on another host, one over plain http and a fractional interval are each refused.
        assertThrows(IOException.class, () -> signIn("https://elsewhere.example/client/sign-in", ""));
        assertThrows(IOException.class, () -> signIn("http://portal.example/client/sign-in", ""));
        assertThrows(IOException.class, () -> signIn("https://portal.example/client/sign-in", "\"interval\":2.5,"));
    }

    @Test
    public void deadlinesMustLieAheadAndWithinAWeek() throws IOException {
        // Deadlines are epoch seconds, so now is taken in seconds: now - 1 is already past, and
        // now + 700000 lies beyond a week's 604800 seconds.
        long now = System.currentTimeMillis() / 1000;
        assertEquals(now + 3600, AuthServiceClient.parseDeadline(new JsonParser().parse("{\"t\":" + (now + 3600) + "}").get("t")));
        assertThrows(IOException.class, () -> AuthServiceClient.parseDeadline(new JsonParser().parse("{\"t\":" + (now - 1) + "}").get("t")));
        assertThrows(IOException.class, () -> AuthServiceClient.parseDeadline(new JsonParser().parse("{\"t\":" + (now + 700_000) + "}").get("t")));
        // Each ticket breaks one field: a short ticket with a UUID-form attempt id, then a 64-hex
        // ticket with a plain attempt id.
        assertThrows(IOException.class, () -> new SignInTicket(new JsonParser().parse(
                "{\"ticket\":\"XYZ\",\"attempt_id\":\"123e4567-e89b-12d3-a456-426614174000\",\"password_required\":false}")));
        assertThrows(IOException.class, () -> new SignInTicket(new JsonParser().parse(
                "{\"ticket\":\"" + DEVICE + "\",\"attempt_id\":\"attempt-1\",\"password_required\":false}")));
    }

    @Test
    public void onlyPassingFailuresAreRetried() {
        assertFalse(SessionManager.isRetryable(new ClientException("Sign-in declined. Start again when ready.")));
        assertFalse(SessionManager.isRetryable(new HttpStatusException(404)));
        assertTrue(SessionManager.isRetryable(new HttpStatusException(429)));
        assertTrue(SessionManager.isRetryable(new HttpStatusException(503)));
        assertTrue(SessionManager.isAuthFailure(new HttpStatusException(403)));
        assertEquals("Connection interrupted. Check your connection and try again.", SessionManager.userMessage(new IOException("reset")));
        // Keys are trimmed and lower-cased, with hyphens and spaces turned into underscores.
        assertEquals("foo_bar_baz", SessionManager.normalizeKey(" Foo-Bar baz"));
    }

    @Test
    public void logsCarryNoSecretsAndRespectTheLevel() {
        // The second argument caps the output length; at 500 this message is not cut, so the
        // token, the path and the ticket value must be removed by redaction itself.
        String redacted = LogClient.redact("sent Bearer abc.def.ghi from /home/ann/game with ?ticket=123", 500);
        assertFalse(redacted.contains("abc.def"));
        assertFalse(redacted.contains("/home/ann"));
        assertFalse(redacted.contains("123"));
        assertEquals(4, LogClient.redact("0123456789", 4).length());
        assertTrue(LogClient.levelRank("ERROR") > LogClient.levelRank("WARN"));
        assertEquals(-1, LogClient.levelRank("TRACE"));
    }
}
