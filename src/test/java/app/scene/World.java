package app.scene;

import account.LayerTiles;
import account.SessionManager;
import account.TileEntry;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import app.input.ObmedexRuntime;
import app.journal.GameClient;
import app.launcher.ObmedexGlRenderer;
import com.alrevia.obmedex.client.android.AndroidLauncher;
import com.alrevia.obmedex.client.render.terrain.ShadowMap;
import standin.AccountService;
import standin.CacheServer;
import standin.GameServer;
import standin.GpuDriver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: the stand-in servers, the activity started as Android does, the GL thread's part
 * played on the caller's thread, and a login that puts the player in the world.
 */
public final class World implements AutoCloseable {
    public final CacheServer cache;
    public final GameServer server;
    public final ObmedexGlRenderer renderer;
    public final ActivityController<AndroidLauncher> activity;
    public final AndroidLauncher launcher;
    public final GameClient client;

    public World() throws Exception {
        stopStrayWorkers();
        System.setProperty("obmedex.launcher.attached", "true");
        ObmedexRuntime.baseDir = Files.createTempDirectory("obmedex").toFile();
        cache = CacheServer.start(0);
        server = GameServer.start(0);
        activity = Robolectric.buildActivity(AndroidLauncher.class).setup();
        launcher = activity.get();
        renderer = launcher.renderer;
        renderer.onSurfaceCreated(GpuDriver.GL, GpuDriver.CONFIG);
        renderer.onSurfaceChanged(GpuDriver.GL, 1280, 720);
        client = launcher.game.game;
        frames(() -> client.ready);
    }

    /** Logs in as a user does and draws frames until the scene is on show. */
    public World enter() throws Exception {
        requestLogin(client, "Ann");
        frames(() -> GameClient.loadStage == 2);
        return this;
    }

    /** Hands the client's worker a login, as the login form does once name and password are filled in. */
    public static void requestLogin(GameClient client, String username) {
        client.username = username;
        client.password = "secret";
        GameClient.loginRequested = true;
    }

    /** Draws frames, one every 16 ms, until the condition holds (20 s at most). */
    public void frames(BooleanSupplier until) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000L;
        while (!until.getAsBoolean() && System.currentTimeMillis() < deadline) {
            renderer.onDrawFrame(GpuDriver.GL);
            Thread.sleep(16L);
        }
    }

    public void frames(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            renderer.onDrawFrame(GpuDriver.GL);
            Thread.sleep(16L);
        }
    }

    /** Ends the activity as Android does (its GL thread stops), the client and the stand-ins. */
    @Override
    public void close() {
        activity.pause().stop().destroy();
        try {
            stopWorker(client);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // The shadow cascades are let go as the renderer's shutdown lets them go.
        ShadowMap.reset();
        server.stop();
        cache.stop();
    }

    /**
     * A new process starts logged out with one client: GameClient's login flags are static, and a
     * worker an earlier test left running would log this one out.
     */
    public static void stopStrayWorkers() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("Obmedex-client-worker")) {
                thread.interrupt();
                thread.join(5000L);
            }
        }
        GameClient.loggedIn = false;
        GameClient.loginRequested = false;
        GameClient.loadStage = 0;
    }

    /** What the account's website sends the account service: a JSON POST; its answer's status code. */
    public static int post(AccountService service, String path, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(service.url() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return connection.getResponseCode();
    }

    /** A web account (password secret123) and its one character, the user's name and " Ray", as the website makes them; null appearance is a default one. */
    public static String register(String user, String appearance) throws IOException {
        AccountService service = AccountService.shared();
        post(service, "/register", "{\"username\":\"" + user + "\",\"password\":\"secret123\"}");
        post(service, "/user/profile/in-game-accounts", "{\"username\":\"" + user + "\",\"password\":\"secret123\",\"game_username\":\"" + user
                + " Ray\",\"gender\":0,\"appearance\":" + (appearance == null ? "[3,4,5,6,7,8,9,10,11,12,13,14]" : appearance) + ",\"colors\":[1,2,3,4,5]}");
        return user + " Ray";
    }

    /** Signs the account client in to the web account (its pairing code confirmed on the website) and waits until its characters are listed. */
    public static SessionManager signIn(SessionManager manager, String user) throws Exception {
        tick(manager, () -> !manager.busy);
        // A session an earlier test left on disk is signed out first.
        if (manager.session != null) manager.disconnect();
        manager.restart();
        tick(manager, () -> manager.pendingSignIn != null);
        post(AccountService.shared(), "/client/sign-in", "{\"user_code\":\"" + manager.formatCode() + "\",\"username\":\"" + user + "\",\"password\":\"secret123\"}");
        tick(manager, () -> manager.isSignedIn() && manager.charactersLoaded);
        return manager;
    }

    /** Ticks the account client, as the client's worker does, until the condition holds (20 s at most). */
    static void tick(SessionManager manager, BooleanSupplier until) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000L;
        while (!until.getAsBoolean() && System.currentTimeMillis() < deadline) {
            manager.tick();
            Thread.sleep(10L);
        }
    }

    /** Starts the client's worker as the renderer's create does and waits until it is ready. */
    public static GameClient startWorker(GameClient client) throws InterruptedException {
        client.workerThread = new Thread(client, "Obmedex-client-worker");
        client.workerThread.start();
        waitFor(() -> client.ready);
        return client;
    }

    /** Stops the client's worker, waits for it to end and drops its game-server connection; the next client starts logged out. */
    public static void stopWorker(GameClient client) throws InterruptedException {
        client.stop();
        if (client.workerThread != null) client.workerThread.join(5000L);
        client.connection.close();
        GameClient.loggedIn = false;
        GameClient.loadStage = 0;
    }

    /** The login screen's tile of that key as last laid out, or null: the frames lay the page out, and none stands before the first. */
    public static TileEntry tile(GameClient client, String key) {
        LayerTiles page = client.loginForm == null ? null : client.loginForm.layerTiles();
        for (TileEntry entry : page == null ? List.<TileEntry>of() : page.entries) {
            if (entry.key.equals(key)) return entry;
        }
        return null;
    }

    /** A finger down and up on the middle of the login screen's tile, as Android hands it to the game's view (interface pixels times GameClient.scaled). */
    public static void touch(View view, TileEntry tile) {
        float x = (tile.bounds.x + tile.bounds.width / 2f) * (float) GameClient.scaled;
        float y = (tile.bounds.y + tile.bounds.height / 2f) * (float) GameClient.scaled;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Waits, 10 ms at a time, until the condition holds (20 s at most). */
    public static void waitFor(BooleanSupplier until) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000L;
        while (!until.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10L);
        }
    }
}
