package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.base.VerificationState;
import app.client.ClientHolder;
import app.encoding.SessionStore;
import app.input.ClickResolve;
import app.input.ItemSelectTask;
import app.input.ObmedexInputProcessor;
import app.journal.GameClient;
import app.net.AuthServiceClient;
import app.scene.World;
import render.text.Font;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AccountService;
import standin.GameServer;

/** The login screen's jobs, pressed and released through the input tasks as the client runs them. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
    static int accounts;
    GameClient game;
    LoginScreen screen;
    ObmedexInputProcessor input;

    @Before
    public void openScreen() throws IOException {
        // The account service stand-in on loopback; its address is the setting the clients read.
        AccountService.shared();
        game = new GameClient();
        GameClient.loggedIn = false;
        GameClient.loginRequested = false;
        SessionManager manager = new SessionManager(new AuthServiceClient(14), new SessionStore(0), UUID.randomUUID(), new AuthServiceClient(1, game));
        screen = new LoginScreen(manager, new ClientHolder(game));
        game.loginForm = screen;
        input = new ObmedexInputProcessor(game);
        // The manager first looks for a stored session; the screen is used once that is done.
        long end = System.currentTimeMillis() + 15000;
        while (manager.busy && System.currentTimeMillis() < end) {
            manager.tick();
            Thread.yield();
        }
        assertFalse(manager.busy);
        // A session an earlier test left on disk is signed out: each test starts on the welcome page.
        if (manager.session != null) manager.disconnect();
    }

    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; status: " + screen.client.statusMessage, System.currentTimeMillis() < end);
            screen.client.tick();
            Thread.yield();
        }
    }

    /** Signs in with a new web account holding one character, and returns it. */
    LoginName signIn() throws Exception {
        String user = "Cal" + ++accounts;
        World.register(user, null);
        World.signIn(screen.client, user);
        build();
        return (LoginName) screen.client.characters.get(0);
    }

    void build() {
        screen.buildPanel(1000, 700, -1, -1, 1.0, 48, Font.load("b12"), Font.load("p12"), "");
    }

    TileEntry entry(String key) {
        for (TileEntry entry : screen.layerTiles().entries) {
            if (entry.key.equals(key)) return entry;
        }
        throw new AssertionError("no " + key + " on the page");
    }

    /** Presses the entry at time t (ns) and releases it after heldNanos, moved by dy. */
    void tap(String key, long t, long heldNanos, int dy) {
        TileEntry entry = entry(key);
        int x = entry.bounds.x + entry.bounds.width / 2;
        int y = entry.bounds.y + entry.bounds.height / 2;
        new ItemSelectTask(input, x, y, screen, screen.layerTiles(), t).run();
        new ClickResolve(input, x, y + dy, screen, t + heldNanos, 0).run();
    }

    @Test
    public void theOtherAccountFormSendsNoLoginWithAnEmptyPassword() {
        screen.client.session = new ClientSession("k".repeat(32), UUID.randomUUID().toString(), "Ann", 1L, System.currentTimeMillis() / 1000L + 3600L);
        screen.client.state = 5;
        build();
        screen.usernameText = "ann";
        tap("other-submit", 1_000L, 1_000_000L, 0);
        assertEquals("Enter a username and game password.", screen.client.statusMessage);
        assertFalse(GameClient.loginRequested);

        screen.passwordText = "secret";
        build();
        tap("other-submit", 2_000_000L, 1_000_000L, 0);
        assertTrue(GameClient.loginRequested);
        assertEquals("ann", game.username);
        assertEquals("secret", game.password);
        // The typed password does not stay on the form.
        assertEquals("", screen.passwordText);
    }

    @Test
    public void aTapOnRememberMeTogglesItAndADragOrAPanelBuiltBeforeAChangeDoesNot() {
        build();
        tap("remember", 1_000L, 1_000_000L, 0);
        assertTrue(screen.client.autoRefresh);
        build();
        // Moving more than the drag threshold (a sixth of the row height, at least 10 px) makes the
        // press a drag, whose release taps nothing.
        tap("remember", 5_000_000L, 1_000_000L, 12);
        assertTrue(screen.client.autoRefresh);
        build();
        // Opening the world list (or any change of the screen) retires the panels handed out before.
        new app.input.MenuActionTask(screen, 8).run();
        tap("remember", 9_000_000L, 1_000_000L, 0);
        assertTrue(screen.client.autoRefresh);
    }

    @Test
    public void theWorldListPicksAWorld() {
        screen.client.state = 4;
        build();
        tap("world-toggle", 1_000L, 1_000_000L, 0);
        build();
        tap("world:3", 3_000_000L, 1_000_000L, 0);
        build();
        assertTrue(entry("world:3").active);
        assertFalse(entry("world:1").active);
    }

    @Test
    public void aStaleVerificationPageOffersTryAgainWhichAsksForAFreshOne() throws IOException {
        byte[] password = "secret".getBytes(StandardCharsets.UTF_8);
        game.restartVerification("ann", password, false, "Verification session expired.", "Select Try Again for a fresh verification request.");
        build();
        // Stage 4 takes no code: the page holds the retry and cancel actions alone.
        assertFalse(screen.layerTiles().entries.stream().anyMatch(e -> e.key.equals("mfa-code")));
        assertEquals("Try Again", entry("mfa-primary").label);
        tap("mfa-primary", 1_000L, 1_000_000L, 0);
        assertEquals(5, game.verification.stage);
        assertTrue(GameClient.loginRequested);
        // The fresh login sends the saved password: the game server takes it and asks for the code.
        GameServer server = GameServer.start(0);
        server.accounts.put("ann", "secret");
        server.authenticators.put("ann", new byte[20]);
        game.login();
        server.stop();
        assertEquals(VerificationState.CODE_ENTRY, game.verification.stage);
    }

    @Test
    public void typedTextIsFilteredAndCutPerField() {
        screen.focusedField = 0;
        screen.setActiveText("Ann#Lee!");
        assertEquals("AnnLee", screen.usernameText);
        screen.focusedField = 1;
        screen.setActiveText("pass word!~\u00e9123456789012345");
        assertEquals("pass word!~123456789", screen.passwordText);
    }

    @Test
    public void escapeUnwindsFocusThenTheFormBeforeLeavingIt() {
        screen.client.state = 5;
        screen.focusedField = 1;
        screen.passwordText = "secret";
        screen.handleKeyPress(27);
        assertEquals(-1, screen.focusedField);
        assertEquals(5, screen.client.state);
        assertEquals("secret", screen.passwordText);
        screen.handleKeyPress(27);
        assertEquals(4, screen.client.state);
        assertEquals("", screen.passwordText);
    }

    @Test
    public void aSignedInAccountFavouritesAndPlaysItsCharacter() throws Exception {
        LoginName character = signIn();
        assertFalse(character.isPrimary);
        tap("favorite:" + character.id, 10_000_000L, 1_000_000L, 0);
        await(() -> ((LoginName) screen.client.characters.get(0)).isPrimary && screen.client.processedIds.isEmpty());

        build();
        tap("play:" + character.id, 20_000_000L, 1_000_000L, 0);
        assertTrue(GameClient.loginRequested);
        assertEquals(character.username, game.username);
        screen.client.disconnect();
    }
}
