/*
 * The game client. One instance runs its logic on the "Obmedex-client-worker" thread that the GL
 * renderer starts: the worker goes through the loading stages, reporting each through
 * loadingText and loadingPercent for the loading screen, and ends them on the login screen, after
 * which it ticks until the renderer shuts down. The statics hold what the launcher, the renderer
 * and the loading screen read without an instance: the version, the logging set-up, the client
 * settings with their load and save, the canvas size and the login and map state.
 */
package app.journal;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.badlogic.gdx.Gdx;

import account.LogClient;
import account.SessionManager;
import app.android.DeferredLogStream;
import app.cache.contiguous.ArchiveCodec;
import app.encoding.SessionStore;
import app.input.SystemInfo;
import app.loader.Archive;
import app.loader.OnDemandFetcher;
import app.net.AuthServiceClient;
import app.render2.Camera;
import terrain.cache.AssetStore;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class GameClient implements Runnable {
    /** Version of this client build; ApkUpdater compares it with the advertised one. */
    public static final String clientVersion = "1.0";
    /** Revision of the login protocol that the account service is told in verification requests. */
    public static final int clientRevision = 1;
    /** Version reported to the user; AndroidLauncher sets it from clientVersion at start. */
    public static String productVersion = clientVersion;
    /** The client built last; published by the constructor. */
    public static volatile GameClient instance;

    /** Log client of the signed-in session; account.SessionManager creates and starts it. */
    public static volatile LogClient logClient;
    /** Lets the device monitor attach performance segments to logClient. */
    public static volatile boolean telemetryEnabled = true;
    public static volatile boolean tracing = Boolean.getBoolean("obmedex.trace");
    /** Debug builds check an inactive session for idleness (DeferredTask kind 0). */
    public static boolean debugBuild;
    /** Set once initLogging has put the console capture in place. */
    public static boolean consoleCaptured;

    // Loading screen: progress 0..100 and the status line that LoadingStatus parses.
    public static volatile int loadingPercent;
    public static volatile String loadingText = "Getting ready";
    /** Map loading stage: 0 none, 1 loading the region, 2 loaded. */
    public static volatile int loadStage;
    public static volatile boolean mapLoaded;
    public static volatile boolean loggedIn;
    /** Tile position of the loaded region's corner, and the plane the player is on. */
    public static int baseX, baseY, plane;
    /** Set while a map region is being processed into the scene. */
    public static volatile boolean processingMap;
    /** The scene on show; a scene builder swaps its finished scene in here. */
    public static volatile Camera activeScene;
    /** Frames drawn so far; the renderer advances it once per frame. */
    public static int frameTick;
    /** Frame time as a multiple of a 20 ms tick, clamped to 0.01..5; the renderer sets it every frame. */
    public static double frameScale = 1.0;
    /** Camera zoom step; above 1 the scene goes through the post-process pass. */
    public static int zoomLevel;
    /** Strength of a running screen fade; 0 when none. */
    public static int screenFade;
    /** Whether the last drawn frame went through the post-process target. */
    public static volatile boolean postProcessActive;
    /** One-line summary of the presentation state for the renderer's frame profile log. */
    public static String presentationSummary = "";
    /** Set by the login form once username and password are filled in; the worker logs in. */
    public static volatile boolean loginRequested;
    // World map draw offsets.
    public static int drawOffsetX, drawOffsetY;

    // Canvas size in virtual pixels, the mobile layout flag and the UI scale.
    public static int screenWidth = 765;
    public static int screenHeight = 503;
    public static boolean mobileLayout;
    public static double scaled = 1.0;
    /** True until the first create has run. */
    public static boolean firstRun = true;

    /** Extra contrast of distance-field text, in percent; the 2D renderer applies it. */
    public static int textContrast;
    /** View position in fine world units (128 per tile); DistanceKey orders tiles by it. */
    public static int viewX, viewY;
    /** Fetches cache files in the background; created by the worker's cache stage. */
    public static OnDemandFetcher onDemandFetcher;
    /** Map prefetch on or off. */
    public static boolean prefetchEnabled = true;
    /** A slow network lengthens the fetcher's timeouts and pauses its page work. */
    public static boolean slowNetwork;
    public static boolean verboseLogging;
    /** Scene construction session in progress; the fetcher's page work waits while it is set. */
    public static Object activeSession;
    public static int animationMarker;
    /** Draw distance setting; 4 and more draw the widest radius. */
    public static int drawDistanceLevel = 3;
    /** Shared empty value array that model buffers start with. */
    public static final int[] EMPTY_VALUES = new int[0];

    // GL strings cached by the renderer for diagnostics.
    public static String glRenderer = "";
    public static String glVendor = "";
    public static String glVersion = "";

    // Client settings, loaded by init and written by saveSettings.
    public static int fpsSetting = 60;
    public static int waterQuality = 2;
    /** Bloom level of the post-process pass; 0 turns bloom off. */
    public static int bloomQuality;
    /** FXAA level of the post-process pass, 0..4; each level is a quarter of full quality. */
    public static int fxaaLevel;
    public static int selectedMode;
    public static boolean persistentToggle;
    public static boolean allowInput = true;
    /** Like persistentToggle, but lasts only for this session. */
    public static boolean sessionToggle;

    /** Run flag shared by the client loops; the renderer clears it first when it shuts down. */
    public static volatile boolean running = true;

    public Thread workerThread;
    public volatile boolean workerRunning;
    /** Set once the loading stages are done; until then the renderer draws the loading screen. */
    public volatile boolean ready;
    public volatile boolean worldReady;
    /** Login screen page; -1 until the worker reaches the login screen. */
    public volatile int loginScreen = -1;
    public volatile boolean paused;
    /** Tells the client to lay out its interfaces again for a new canvas size. */
    public volatile boolean layoutDirty;
    /** Work handed to the client thread; the worker runs it in order on every tick. */
    public final ConcurrentLinkedQueue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    /** The opened cache stores by index; 10 to 22 are used. */
    public ArchiveCodec[] archiveSlots;
    /** Account sessions of the login screen; created by the worker before the login screen. */
    public SessionManager sessionManager;
    /** Game mode asked for while the client runs; applyPendingMode makes it the selected one. */
    public int pendingMode;
    /** Action asked for from the login screen; 0 when none. */
    public int requestedAction;

    // Login form state.
    public String username = "";
    public String password = "";
    public String loginMessageLine1 = "";
    public String loginMessageLine2 = "";
    public boolean loginFailed;
    public byte[] loginSecret;
    public boolean loginSecretReady;
    /** Remember token and device-key token of the account being logged in; VerificationTask fills one. */
    public String loginSession;
    public String loginTicket;
    public final ServerConnection connection = new ServerConnection();
    // Idle bookkeeping of the game session; DeferredTask kind 0 refreshes it.
    public volatile boolean sessionActive;
    public long idleDeadlineNanos;
    public long lastPingNanos;
    public int retryCount;
    public volatile boolean flushing;

    // Chat box lines, newest first: type (0 for a game message), text and sender name.
    public final int[] chatTypes = new int[100];
    public final String[] chatMessages = new String[100];
    public final String[] chatNames = new String[100];

    // Frame statistics of the stats overlay; the renderer zeroes them when the overlay closes.
    public long statsStartMs;
    public final ArrayList<Long> statsSamples = new ArrayList<>();
    public int statsFrames;
    public long statsUploadNanos;
    public long statsWorkNanos;
    public long statsFrameNanos;
    public double statsDeltaSum;
    public int statsShadowDraws;
    public int statsTextDrawCalls;
    public int statsDrawCalls;

    public GameClient() {
        instance = this;
    }

    /**
     * Sends stdout and stderr through ConsoleLogStream, which forwards each line to the active log
     * client as well as to the console.
     */
    public static synchronized void initLogging() throws IOException {
        if (consoleCaptured) {
            return;
        }
        System.setOut(new PrintStream(new ConsoleLogStream(System.out, "INFO"), true, "UTF-8"));
        System.setErr(new PrintStream(new ConsoleLogStream(System.err, "ERROR"), true, "UTF-8"));
        consoleCaptured = true;
    }

    /** Copies stdout and stderr into the launcher's buffered log as well. */
    public static void redirectOutput(DeferredLogStream log) {
        System.setOut(new PrintStream(new TeeOutputStream(System.out, log), true));
        System.setErr(new PrintStream(new TeeOutputStream(System.err, log), true));
    }

    public static String displayVersion() {
        return "v" + productVersion;
    }

    /**
     * The launcher's exit action (account.ActionTask runs it once per activity): the client leaves
     * the game server, keeps its settings and stops, and the app exits.
     */
    public static void onLauncherReady(int reason) {
        System.out.println("[GameClient] exit from launcher reason=" + reason + " version=" + displayVersion());
        GameClient client = instance;
        if (client != null) {
            client.closeConnection();
            client.stop();
        }
        saveSettings();
        if (Gdx.app != null) {
            Gdx.app.exit();
        }
    }

    /**
     * Makes sure console lines reach the log client about to be created: the console capture of
     * initLogging is installed once per process.
     */
    public static void prepareLogClient() {
        try {
            initLogging();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Closes the log client of the session, if any, and forgets it. */
    public static void clearLogClient() {
        LogClient client = logClient;
        logClient = null;
        if (client != null) {
            client.close();
        }
    }

    /**
     * The view radius in tiles, at most cap: twice a base set by the draw distance level, as the
     * terrain draws it, so level 4 or more gives 64, level 3 gives 48 and lower levels 32.
     */
    public static int maxBudget(int cap) {
        int level = drawDistanceLevel;
        return Math.min(cap, (level >= 4 ? 32 : level >= 3 ? 24 : 16) * 2);
    }

    /** Starts a loader's worker; the thread is a daemon, so it never keeps the process alive. */
    public static void startLoader(Runnable loader, int kind) {
        Thread thread = new Thread(loader, "Obmedex-ondemand");
        thread.setDaemon(true);
        thread.start();
    }

    /** Physical screen size in pixels, width first. */
    public static int[] screenSize() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return new int[] { metrics.widthPixels, metrics.heightPixels };
    }

    public static File settingsFile() {
        return new File(SystemInfo.getGameCacheDir() + "settings.dat");
    }

    /**
     * Loads the client settings. The file is a fixed sequence without tags, so fields are only
     * appended; a file that ends early leaves the remaining fields at their defaults.
     */
    public static void init() {
        File file = settingsFile();
        if (!file.exists()) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            fpsSetting = in.readUnsignedByte();
            waterQuality = in.readUnsignedByte();
            selectedMode = in.readUnsignedByte();
            persistentToggle = in.readBoolean();
            allowInput = in.readBoolean();
        } catch (EOFException ignored) {
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Modes outside 0..2 fall back to 0, as when one is selected.
        if (selectedMode > 2) {
            selectedMode = 0;
        }
    }

    public static synchronized void saveSettings() {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(settingsFile()))) {
            out.writeByte(fpsSetting);
            out.writeByte(waterQuality);
            out.writeByte(selectedMode);
            out.writeBoolean(persistentToggle);
            out.writeBoolean(allowInput);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Selects a game mode without a live client, and keeps it with the settings. */
    public static void setPendingMode(int mode) {
        selectedMode = mode;
        saveSettings();
    }

    /** The world loading screen shows while logged in until the map region is loaded. */
    public static boolean isLoadingScreenVisible() {
        return loggedIn && loadStage == 1;
    }

    public static boolean isSceneVisible() {
        return loggedIn && loadStage == 2;
    }

    /** Stops the worker when the renderer shuts down, and keeps the settings. */
    public static void onRendererShutdown(int code) {
        GameClient client = instance;
        System.out.println("[GameClient] renderer shutdown code=" + code);
        if (client != null) {
            client.stop();
        }
        saveSettings();
    }

    public final void showProgress(String text, int percent) {
        loadingText = text;
        loadingPercent = percent;
        System.out.println("[GameClient] " + percent + "% " + text);
    }

    public final void applyPendingMode() {
        setPendingMode(pendingMode);
    }

    /** Opens the page in the device's browser through libGDX's Net; without a platform nothing opens. */
    public final void openUrl(String url) {
        if (Gdx.net != null) {
            Gdx.net.openURI(url);
        }
    }

    /** Adds a line to the chat box; the oldest of the hundred lines drops off. */
    public final synchronized void addChatMessage(int type, String text, String name) {
        System.arraycopy(chatTypes, 0, chatTypes, 1, chatTypes.length - 1);
        System.arraycopy(chatMessages, 0, chatMessages, 1, chatMessages.length - 1);
        System.arraycopy(chatNames, 0, chatNames, 1, chatNames.length - 1);
        chatTypes[0] = type;
        chatMessages[0] = text;
        chatNames[0] = name;
    }

    /** A game message in the chat box. */
    public final void showMessage(String text) {
        addChatMessage(0, text, "");
    }

    public final void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** Drops the game-server connection once the idle deadline of an inactive session has passed. */
    public final void checkIdle() {
        if (idleDeadlineNanos != 0L && System.nanoTime() - idleDeadlineNanos > 0L) {
            closeConnection();
        }
    }

    public final void closeConnection() {
        connection.close();
    }

    public final synchronized void stop() {
        workerRunning = false;
        Thread worker = workerThread;
        if (worker != null && worker != Thread.currentThread()) {
            worker.interrupt();
        }
    }

    /**
     * Runs the loading stages and ends on the login screen. A stage that fails for I/O throws, and
     * run starts the stages again.
     */
    public final void startUp() throws IOException {
        showProgress("Getting ready", 0);
        SystemInfo.ensureDirectories();
        showProgress("Opening the cache", 10);
        // The stores stay open across a retry of the stages.
        if (archiveSlots == null) {
            archiveSlots = SystemInfo.openCacheFiles(new File(SystemInfo.getGameCacheDir()));
        }
        onDemandFetcher = new OnDemandFetcher();
        AssetStore.instance = new AssetStore(onDemandFetcher, archiveSlots);
        showProgress("Downloading the version list", 20);
        Archive versionList = new Archive(AssetStore.instance.download(0, 5));
        onDemandFetcher.init(versionList, this);
        AssetStore.instance.countFiles();
        showProgress("Loading account sessions", 50);
        sessionManager = new SessionManager(new AuthServiceClient(14), new SessionStore(0), SystemInfo.installationId,
                new AuthServiceClient(1, this));
        showProgress("Opening login screen", 100);
        loginScreen = 0;
        ready = true;
    }

    /**
     * Logs in to the game server with the login form's name and password: an accepted login puts
     * the client in the world with the map region loading; a refusal shows why on the form.
     */
    public final void login() {
        loginRequested = false;
        try {
            int answer = connection.login(username, password);
            if (answer == 2) {
                plane = connection.plane;
                loggedIn = true;
                loadStage = 1;
            } else if (answer == 3) {
                loginMessageLine1 = "Invalid username or password.";
                loginMessageLine2 = "";
                loginFailed = true;
            } else {
                loginMessageLine1 = "Unexpected server response";
                loginMessageLine2 = "Please try again.";
                loginFailed = true;
            }
        } catch (IOException e) {
            loginMessageLine1 = "Error connecting to server.";
            loginMessageLine2 = "";
            loginFailed = true;
        }
    }

    /** One client tick: a requested login, the tasks handed to this thread, then the account sessions. */
    public final void tick() {
        if (loginRequested) {
            login();
        }
        Runnable task;
        while ((task = pendingTasks.poll()) != null) {
            // A failing task is printed and the rest still run.
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        sessionManager.tick();
    }

    @Override
    public final void run() {
        synchronized (this) {
            if (workerRunning) {
                return;
            }
            workerRunning = true;
        }
        try {
            // A stage that fails for I/O is reported on the loading screen and the stages start
            // again after 5 s.
            while (true) {
                try {
                    startUp();
                    break;
                } catch (IOException e) {
                    showProgress("Error connecting to cache server - " + e.getMessage(), loadingPercent);
                    Thread.sleep(5000L);
                }
            }
            // The client ticks every 20 ms until stopped; a paused client only sleeps.
            while (workerRunning && running) {
                if (!paused) {
                    tick();
                }
                Thread.sleep(20L);
            }
        } catch (InterruptedException e) {
            // stop interrupts the sleep; the loop ends below.
        } catch (RuntimeException e) {
            showProgress("Error loading - " + e, loadingPercent);
            throw e;
        } finally {
            workerRunning = false;
        }
    }
}
