package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.encoding.SessionStore;
import app.input.ObmedexRuntime;
import app.net.AuthServiceClient;
import app.scene.World;

import com.badlogic.gdx.utils.JsonValue;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AccountService;

/** The account jobs against the account service stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {
    /**
     * Static so names stay unique across tests, since the service keeps every account registered
     * so far.
     */
    static int accounts;
    AccountService service;
    SessionManager manager;
    /** A web account and its character, new for each test, as the service outlives the tests. */
    String user;
    String character;

    @Before
    public void startService() throws IOException {
        service = AccountService.shared();
        user = "Ann" + ++accounts;
        character = World.register(user, null);
        manager = new SessionManager(new AuthServiceClient(14), new SessionStore(0), UUID.randomUUID(), new AuthServiceClient(0, (Object) null));
        await(() -> !manager.busy);
    }

    @After
    public void signOut() {
        manager.disconnect();
    }

    /** Ticks the manager, as the client thread does, until the condition holds. */
    void await(BooleanSupplier condition) {
        // The condition is checked after each tick, every 20 ms for up to 15 s; on timeout the
        // failure carries the manager's status text.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            manager.tick();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out; status: " + manager.statusMessage);
    }

    @Test
    public void rememberedAccountsComeBackAfterARestart() {
        AccountStore.storeAccount(new SavedAccount("Bea Ray", 1, 7, new int[12], new int[5]));
        File saved = new File(ObmedexRuntime.getBaseDirectory(), "character-appearance.obmedex");
        // Waits both for the file and for no save to be scheduled, so the read below sees a
        // finished write.
        await(() -> saved.isFile() && !AccountStore.saveScheduled);
        // A new client process: nothing in memory, the file read once by the session loader.
        AccountStore.accounts.clear();
        // Clearing loadAttempted lets the new manager read the file again, as a fresh process
        // would.
        AccountStore.loadAttempted = false;
        manager.disconnect();
        manager = new SessionManager(new AuthServiceClient(14), new SessionStore(0), UUID.randomUUID(), new AuthServiceClient(0, (Object) null));
        await(() -> !manager.busy);
        // The account comes back under its lower-case key with underscores for spaces, with its
        // world id as stored.
        SavedAccount account = AccountStore.accounts.get("bea_ray");
        assertEquals(7, account.worldId);
        assertEquals(16, account.slotValues.length);
    }

    @Test
    public void declinedPairingTellsTheUser() throws IOException {
        manager.restart();
        await(() -> manager.pendingSignIn != null);
        World.post(service, "/client/sign-in", "{\"user_code\":\"" + manager.formatCode() + "\",\"username\":\"" + user + "\",\"password\":\"secret123\",\"approve\":false}");
        await(() -> manager.statusMessage.startsWith("Sign-in declined"));
        assertFalse(manager.isSignedIn());
        assertEquals(1, manager.state);
    }

    @Test
    public void characterTicketKeepsItsAttemptUntilTheServerDropsIt() throws Exception {
        World.signIn(manager, user);
        SignInTicket first = manager.fetchCharacter(character, 1);
        assertTrue(first.ticket.matches("[a-f0-9]{64}"));
        assertFalse(first.passwordRequired);
        // Once the character is cached, a second fetch gets the same attempt id back rather than a
        // new one.
        manager.cacheCurrentCharacter(character);
        assertEquals(first.attemptId, manager.fetchCharacter(character, 1).attemptId);
        try {
            manager.fetchCharacter("Bob", 1);
            fail("a character of another account");
        } catch (HttpStatusException e) {
            assertEquals(404, e.statusCode);
        }
    }

    @Test
    public void signOutRevokesTheSessionOnTheServer() throws Exception {
        World.signIn(manager, user);
        ClientSession session = manager.session;
        // disconnect clears the session locally at once, but revocation on the service is awaited:
        // a validation that still succeeds keeps the wait going, and only an auth failure ends it.
        manager.disconnect();
        assertFalse(manager.isSignedIn());
        await(() -> {
            try {
                manager.api.validateSession(session);
                return false;
            } catch (IOException e) {
                return SessionManager.isAuthFailure(e);
            }
        });
    }

    JsonValue sentError(String message) {
        // Walks every upload logged under errors and each error in its linked child list,
        // returning the first whose message matches, or null.
        for (JsonValue upload : service.logs("errors")) {
            for (JsonValue error = upload.get("errors").child; error != null; error = error.next) {
                if (message.equals(error.getString("message"))) return error;
            }
        }
        return null;
    }

    @Test
    public void errorReportsReachTheServiceOnceAcknowledged() throws Exception {
        World.signIn(manager, user);
        // Signing in leaves an active LogClient, which the report below goes through.
        LogClient client = LogClient.activeClient;
        assertNotNull(client);
        String message = "Fetch failed " + user;
        // The message carries this test's account name, so reports from earlier tests cannot match
        // it.
        LogClient.reportIoError(message, new IOException("token=abcdef broken"), Thread.currentThread());
        await(() -> sentError(message) != null);
        JsonValue error = sentError(message);
        // Secrets are redacted before they leave the device.
        assertFalse(error.getString("stack_trace").contains("abcdef"));
        // The pending store must also empty once the service has taken the upload.
        await(() -> LogClient.pendingStore.pendingEntries.isEmpty());
    }
}
