package com.alrevia.obmedex.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import account.LoginName;
import account.SessionManager;
import account.TileEntry;
import app.base.CredentialStore;
import app.base.DeviceKeyChallenge;
import app.base.SavedCredential;
import app.base.VerificationState;
import app.journal.VerificationTask;
import app.journal.GameClient;
import app.journal.ServerConnection;
import app.input.FrameRenderer;
import app.session.ModelSlot;
import animation.AnimationCache;
import app.launcher.ObmedexGlRenderer;
import app.scene.World;
import static app.scene.World.post;
import com.taldafen.client.view.UiScale;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.badlogic.gdx.utils.JsonValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.AccountService;
import standin.GameServer;
import standin.GpuDriver;

/** The account jobs from the start: the launcher's client, its login screen and the account service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInFromStartTest {
    AccountService service;
    World world;
    AndroidLauncher launcher;
    ObmedexGlRenderer renderer;
    GameClient client;

    @Before
    public void startToTheLoginScreen() throws Exception {
        service = AccountService.shared();
        world = new World();
        launcher = world.launcher;
        renderer = world.renderer;
        client = world.client;
        await(() -> client.sessionManager != null && !client.sessionManager.busy);
        // A session an earlier test left on disk is signed out: the login screen starts on its welcome page.
        if (client.sessionManager.session != null) client.sessionManager.disconnect();
        await(() -> !client.sessionManager.busy && client.sessionManager.state == 1);
    }

    @After
    public void stop() {
        world.close();
    }

    /** Draws frames, as the GL thread does, until the condition holds. */
    void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000L;
        while (!condition.getAsBoolean()) {
            assertTrue(GameClient.loadingText, System.currentTimeMillis() < end);
            renderer.onDrawFrame(GpuDriver.GL);
            // What other threads posted to the main thread runs, as Android's main looper does.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20L);
        }
    }

    /** A finger's tap on the login screen's control, as Android hands it to the game's surface view. */
    void tap(String key) throws InterruptedException {
        // A control drawn while the account service is busy is disabled and takes no tap.
        await(() -> find(key) != null && !find(key).disabled);
        TileEntry entry = find(key);
        // The page is laid out in interface pixels; the surface's are UiScale's factor larger.
        float scale = UiScale.inputScale();
        float x = (entry.bounds.x + entry.bounds.width / 2f) * scale, y = (entry.bounds.y + entry.bounds.height / 2f) * scale;
        long now = SystemClock.uptimeMillis();
        renderer.glView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger rests about 100 ms, as a tap does, while frames hand the press to the client.
        for (int i = 0; i < 5; i++) {
            renderer.onDrawFrame(GpuDriver.GL);
            Thread.sleep(20L);
        }
        renderer.glView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    TileEntry find(String key) {
        return World.tile(client, key);
    }

    JsonValue crash(String message) {
        for (JsonValue sent : service.logs("crash")) {
            if (sent.getString("stack_trace").contains(message)) return sent;
        }
        return null;
    }


    /**
     * A device-key check held as the game server's answer leaves it (the client's verification and
     * its saved credential), with a resume token of the caller's choosing.
     */
    void openChallenge(String name, String resumeToken, String challengeId) {
        client.username = name;
        client.verification.stage = VerificationState.CODE_ENTRY;
        client.verification.challenge = new DeviceKeyChallenge(UUID.fromString(challengeId), System.currentTimeMillis() + 60_000L);
        synchronized (CredentialStore.class) {
            CredentialStore.credentials.put(name, new SavedCredential(SavedCredential.DEVICE_KEY, resumeToken, System.currentTimeMillis() / 1000L + 600L));
        }
    }

    /** Keys a user types, as the keyboard hands them to the game's input processor. */
    static void type(String keys) {
        for (char c : keys.toCharArray()) FrameRenderer.session.keyTyped(c);
    }

    /** An account that has two-step verification on the game server, with its authenticator key. */
    byte[] twoStepAccount(String name) {
        byte[] key = (name + "'s authenticator").getBytes(StandardCharsets.UTF_8);
        world.server.accounts.put(name.toLowerCase(), "secret");
        world.server.authenticators.put(name.toLowerCase(), key);
        return key;
    }

    @Test
    public void theGameLoginOfATwoStepAccountOpensTheVerificationPageAndTheTypedCodeLogsIn() throws Exception {
        byte[] key = twoStepAccount("Kim");
        World.requestLogin(client, "Kim");
        await(() -> find("mfa-code") != null);
        assertEquals("Two-step verification", client.statusTitle);
        assertFalse(GameClient.loggedIn);

        // A letter is no digit of an authenticator code; backspace takes the last digit back.
        type("7x\b" + GameServer.code(key, System.currentTimeMillis() / 30_000L));
        await(() -> client.codeInput.length() == 6);
        tap("mfa-primary");
        await(() -> GameClient.loggedIn);
        assertFalse(client.isVerificationActive());
    }

    @Test
    public void aWrongTwoStepCodeIsRefusedAndARecoveryCodeLogsIn() throws Exception {
        byte[] key = twoStepAccount("Lou");
        world.server.recoveryCodes.put("lou", new java.util.HashSet<>(java.util.Set.of("ab12-cd34")));
        World.requestLogin(client, "Lou");
        await(() -> find("mfa-code") != null);

        int right = Integer.parseInt(GameServer.code(key, System.currentTimeMillis() / 30_000L));
        type(String.format("%06d\n", (right + 1) % 1_000_000));
        await(() -> "That code was not accepted.".equals(client.statusTitle));
        assertFalse(GameClient.loggedIn);
        assertTrue(client.verification.acceptsCode());
        assertEquals("", client.codeInput);

        // The page's mode button takes a website recovery code instead, letters and hyphens too.
        tap("mfa-mode");
        await(() -> client.recoveryCodeMode);
        type("ab12-cd34\n");
        await(() -> GameClient.loggedIn);
    }

    @Test
    public void theCreateAccountLinkOpensTheRegisterPageInTheBrowser() throws Exception {
        tap("register");
        await(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent browser = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://portal.example/register", browser.getDataString());
    }

    @Test
    public void theDeviceKeyCheckAsksTheWebsiteThenAndroidWhichOffersNoKey() throws Exception {
        String user = "Eve" + System.nanoTime() % 100000;
        String name = World.register(user, null);
        KeyPairGenerator keys = KeyPairGenerator.getInstance("EC");
        keys.initialize(new ECGenParameterSpec("secp256r1"));
        String publicKey = Base64.getUrlEncoder().withoutPadding().encodeToString(keys.generateKeyPair().getPublic().getEncoded());
        assertEquals(200, post(service, "/user/profile/passkeys", "{\"username\":\"" + user + "\",\"password\":\"secret123\",\"credential_id\":\"key1\",\"public_key\":\"" + publicKey + "\"}"));
        // The character has two-step verification on the game server: its game login opens the
        // verification page with the device-key check the game server opened with the website.
        twoStepAccount(name);
        World.requestLogin(client, name);
        await(() -> client.verification.challenge != null);
        UUID challengeId = client.verification.challenge.id;

        // A tap on the page's device-key button runs the check on the client's thread (the
        // launcher registered the key service).
        tap("mfa-device");
        await(() -> "Device key verification failed.".equals(client.statusTitle));
        assertTrue(find("mfa-code") != null && find("mfa-primary").disabled);
        // The website gave options; Android's credential manager has no provider on this device.
        assertEquals("No compatible device key is available on this Android device.", client.statusMessage);
        assertFalse(client.deviceKeyPending);

        // A challenge the website no longer knows ends the next check with the website's reason.
        openChallenge(name, "0".repeat(64), challengeId.toString());
        client.verification.deviceKeyCheckAt = 0L;
        client.statusTitle = "";
        client.pendingTasks.offer(new VerificationTask(0, client));
        await(() -> "Device key verification failed.".equals(client.statusTitle));
        assertEquals("This sign-in request is no longer valid.", client.statusMessage);

        // A check whose challenge is gone restarts the verification; Try Again logs in afresh with
        // the device-key token, which is no login ticket: the game server asks for the code again.
        client.verification.challenge = null;
        client.pendingTasks.offer(new VerificationTask(0, client));
        await(() -> "Verification session expired.".equals(client.statusTitle));
        tap("mfa-primary");
        await(() -> "Two-step verification".equals(client.statusTitle));
        assertTrue(client.verification.acceptsCode());
    }

    @Test
    public void theSignInButtonPairsTheDeviceAndAnUncaughtExceptionIsReportedAsACrash() throws Exception {
        String user = "Dee" + System.nanoTime() % 100000;
        World.register(user, null);
        // The device is signed in as a user does: the sign-in button, then the shown code (eight hex
        // digits in two groups) confirmed on the website.
        SessionManager manager = client.sessionManager;
        tap("signin");
        await(() -> manager.pendingSignIn != null);
        assertTrue(manager.formatCode().matches("[A-F0-9]{4} [A-F0-9]{4}"));
        assertEquals(200, post(service, "/client/sign-in", "{\"user_code\":\"" + manager.formatCode() + "\",\"username\":\"" + user + "\",\"password\":\"secret123\"}"));
        await(() -> manager.isSignedIn() && manager.charactersLoaded);
        assertEquals(user.toLowerCase() + "_ray", ((LoginName) manager.characters.get(0)).username);

        // The launcher installed the crash reporter: a thread that dies hands its crash to the session's log client.
        assertNotNull(GameClient.logClient);
        String message = "crash of " + user;
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        thread.join();
        await(() -> crash(message) != null);
        JsonValue crash = crash(message);
        assertEquals("java.lang.IllegalStateException", crash.getString("exception_class"));
        assertEquals(GameClient.logClient.sessionUuid, crash.getString("session_uuid"));
    }

    @Test
    public void aCharacterCardsPortraitIsBuiltFromItsKitsAndPlaysTheCardSequence() throws Exception {
        String user = "Pia" + System.nanoTime() % 100000;
        // Identity kits 0..6 (values 256..262) of the cache stand-in's config archive.
        World.register(user, "[256,257,258,259,260,261,262,0,0,0,0,0]");
        World.signIn(client.sessionManager, user);
        String key = user.toLowerCase() + "_ray";
        await(() -> client.loginForm.modelCache.get(key) != null && ((ModelSlot) client.loginForm.modelCache.get(key)).buffer != null);
        ModelSlot slot = (ModelSlot) client.loginForm.modelCache.get(key);
        assertTrue(slot.buffer.vertexCount > 0);
        // Sequence 9840's frames come from the cache stand-in's animation file; the card steps through them.
        int first = slot.widget.animationFrame;
        await(() -> slot.widget.animationFrame != first);
        assertTrue(AnimationCache.isModelLoaded(0) && AnimationCache.isModelLoaded(1));
    }

    @Test
    public void playOnACardLogsInWithAFreshTicketThatCountsOnce() throws Exception {
        String user = "Cal" + System.nanoTime() % 100000;
        World.register(user, null);
        SessionManager manager = World.signIn(client.sessionManager, user);
        // A "$web$" login for a character the account does not hold: the ticket's refusal shows on the form.
        client.username = "nobody_here";
        client.password = "$web$";
        GameClient.loginRequested = true;
        await(() -> client.loginFailed);
        assertEquals("Account service unavailable. Please try again.", client.loginMessageLine1);

        LoginName character = (LoginName) manager.characters.get(0);
        tap("play:" + character.id);
        await(() -> GameClient.loggedIn);
        // The ticket the login carried counts once; a "$web$" login with no ticket is refused.
        assertEquals(3, new ServerConnection().login(character.username, "$web$", "", false, manager.currentCharacter.ticket));
        assertEquals(3, new ServerConnection().login(character.username, "$web$", "", false, ""));
    }

    @Test
    public void aCardWhoseCharacterHasAGamePasswordAsksForItAndResumesTheAttempt() throws Exception {
        String user = "Gil" + System.nanoTime() % 100000;
        post(service, "/register", "{\"username\":\"" + user + "\",\"password\":\"secret123\"}");
        post(service, "/user/profile/in-game-accounts", "{\"username\":\"" + user + "\",\"password\":\"secret123\",\"game_username\":\"" + user + " Ray\",\"game_password\":\"hunter22\"}");
        SessionManager manager = World.signIn(client.sessionManager, user);
        LoginName character = (LoginName) manager.characters.get(0);
        tap("play:" + character.id);
        await(() -> manager.state == 5 && find("password") != null);
        assertEquals(character.username, client.loginForm.usernameText);
        assertFalse(GameClient.loggedIn);
        String attempt = manager.currentCharacter.attemptId;

        // A wrong game password is refused with the ticket it used; the right one logs in on the same attempt.
        tap("password");
        await(() -> client.loginForm.focusedField == 1);
        type("hunter2\n");
        await(() -> client.loginFailed);
        assertEquals("Invalid username or password.", client.loginMessageLine1);
        tap("password");
        await(() -> client.loginForm.focusedField == 1);
        type("hunter22\n");
        await(() -> GameClient.loggedIn);
        assertEquals(attempt, manager.currentCharacter.attemptId);
    }
}
