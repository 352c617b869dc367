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
import com.badlogic.gdx.Input;

import account.LogClient;
import account.LoginScreen;
import account.SessionManager;
import account.SignInTicket;
import app.android.DeferredLogStream;
import app.asset.decode.MaritimeSoundPlayer;
import app.base.CredentialStore;
import app.base.DeviceKeyChallenge;
import app.base.SavedCredential;
import app.base.Frustum;
import app.base.Registry;
import app.base.VerificationState;
import app.cache.contiguous.ArchiveCodec;
import app.client.ClientHolder;
import app.encoding.SessionStore;
import app.input.FrameRenderer;
import app.input.ObmedexInputProcessor;
import app.input.ObmedexRuntime;
import app.input.SystemInfo;
import app.io.ByteReader;
import app.loader.Archive;
import app.loader.ListEntry;
import app.loader.OnDemandFetcher;
import app.model.MaritimeCodec;
import app.model.ShipWorld;
import app.net.AuthServiceClient;
import app.loop.SoftwareCanvas;
import app.loop.TextureRaster;
import app.render.Entity;
import app.render2.Camera;
import app.render2.CameraPath;
import app.render2.SceneObjectManager;
import app.scene.TileRequest;
import app.ui.Rect;
import definitions.TextureDefinition;
import app.scene.SceneBuilderJob;
import app.scene.MapRegionLoader;
import app.task.TaskRunnable;
import animation.AnimationCache;
import app.sprite.WidgetSprite;
import app.worldmap.WorldMap;
import animation.AnimationSequence;
import animation.SpotAnimDef;
import com.alrevia.obmedex.client.model.definition.IdentityKit2;
import com.alrevia.obmedex.client.model.definition.ItemDefinition;
import com.alrevia.obmedex.client.model.definition.LocDefinition;
import com.alrevia.obmedex.client.model.definition.NpcDefinition;
import config.BitVariable;
import floor.FloorDef;
import com.alrevia.obmedex.client.model.entity.Player;
import render.text.Font;
import terrain.cache.AssetStore;
import ui.hint.HoverHint;
import ui.tooltip.HarvestTooltip;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class GameClient implements Runnable {
    /** Version of this client build; ApkUpdater compares it with the advertised one. */
    public static final String clientVersion = "1.0";
    /** Revision of the login protocol that the account service is told in verification requests. */
    public static final int clientRevision = ServerConnection.REVISION;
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
    /** The scene build running on the loading queue; replacing or clearing it stops that build. */
    public static volatile SceneBuilderJob activeSceneJob;
    /** Guards the hand-over of activeSceneJob. */
    public static final Object activeSceneLock = new Object();
    /** The loader that places the shown scene's locs; the scene builder sets it next to activeScene. */
    public static volatile MapRegionLoader activeTerrainBuilder;
    /** The 8-tile chunk the scene is built around (the scene is the 104 x 104 tiles from baseX, baseY); a build for another is not applied. */
    public static volatile int mapRegionX, mapRegionY;
    /** The loc placements of the scene on show; the scene builder sets it next to activeScene. */
    public static volatile SceneObjectManager activePlacements;
    /** The scene is built from the cache's map files (an empty load queue then marks it built); the region screen shown. */
    public static boolean modular = true;
    public static int regionScreen;
    /** Special effects setting (0 none). */
    public static int specialEffectsLevel;
    /** Shadow (side) pass settings: a static area gets a cascade mask while frames remain or the level is 2 or more. */
    public static int sidePassFrames, sidePassLevel;
    /** The scene base shift not yet applied to the static areas (their base is baseX - sceneOffsetX). */
    public static int sceneOffsetX, sceneOffsetY;
    /** The terrain cull radius in tiles, and an override of it (0 none). */
    public static int cullRadius, cullRadiusOverride;
    /** Debug switches, off by default: log loc placements; dump the tiles into tileDump. */
    public static boolean debugObjects, dumpTiles;
    public static RandomAccessFile tileDump;
    /** The exponent of the perspective projection (screen = view * 2^projectionShift / depth); nothing changes it. */
    public static int projectionShift = 9;
    /** World map settings: paint terrain and tree glyphs; tint the dangerous areas red. */
    public static boolean upFlag, tpFlag;
    /** The colours (0xRRGGBB) of the 8 outline targets (hover tile ... ground-item outlines), white by default. */
    public static final int[] outlineColors = { 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF };
    /** Client ticks (20 ms each) run so far; the worker advances it once per tick. */
    public static volatile int tickCount;
    /** Frames drawn so far; the renderer advances it once per frame. */
    public static int frameTick;
    /** Frame time as a multiple of a 20 ms tick, clamped to 0.01..5; the renderer sets it every frame. */
    public static double frameScale = 1.0;
    /** Camera zoom step; above 1 the scene goes through the post-process pass. */
    public static int zoomLevel;
    /** Screen effects (flashes, tints) running; each needs the post-process pass. */
    public static int screenEffects;
    /** Strength of a running screen fade; 0 when none. */
    public static int screenFade;
    /** Whether the last drawn frame went through the post-process target. */
    public static volatile boolean postProcessActive;
    /** Set while the renderer draws a frame: models then submit and pick at once. */
    public static volatile boolean rendering;
    /** The brightness option, 1 (darkest) to 4 (brightest). */
    public static int brightnessSetting = 4;
    /** One-line summary of the presentation state for the renderer's frame profile log. */
    public static String presentationSummary = "";
    /** Set by the login form once username and password are filled in; the worker logs in. */
    public static volatile boolean loginRequested;
    /** The world map on show, or null. */
    public static volatile WorldMap worldMap;
    /** The player this client plays, once in the world. */
    public static Player localPlayer;
    /** Settings of the world map: labels of harvest spots, and the "You are here" marker. */
    public static boolean showHarvestTooltips = true;
    public static boolean showPlayerMarker = true;
    /** The game's code for the control key, which the input keeps as a held modifier. */
    public static final int modifierKey = 17;
    /** Input mode in which only a stylus's press and side button start gestures. */
    public static final int MODE_STYLUS = 1;
    /** Records pointer and typed-key events in the debug log. */
    public static boolean inputDebug = Boolean.getBoolean("obmedex.inputDebug");
    /** Turns off the login screen's clicks, as while a sign-in request runs. */
    public static volatile boolean clickDisabled;
    /** The map stage in which finished taps are dropped: while the region loads. */
    public static final int blockingState = 1;
    /** Asks for the game view to be drawn again. */
    public static volatile boolean needsRedraw;
    /** Asks for the chat box to be drawn again after its prompt or input changed. */
    public static volatile boolean chatRedrawNeeded;
    // World map draw offsets.
    public static int drawOffsetX, drawOffsetY;

    // Canvas size in virtual pixels, the mobile layout flag and the UI scale.
    public static int screenWidth = 765;
    public static int screenHeight = 503;
    public static boolean mobileLayout;
    public static double scaled = 1.0;
    /** The interfaces follow the canvas size; otherwise they keep the fixed 765x503 layout. */
    public static boolean resizableMode = true;
    /** True until the first create has run. */
    public static boolean firstRun = true;

    /** A modifier with S or Print Screen asks the renderer for a screenshot. */
    public static boolean screenshotHotkeyEnabled = true;
    /** Arrow keys move the camera and bound keys do their actions; key bindings apply. */
    public static boolean keyboardControls = true;
    public static boolean keyRemapEnabled = true;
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
    /** The UI scale the user chose; 0 while none is chosen (SoftwareCanvas keeps it). */
    public static float userUiScale;
    /** The sea scene: the ships and crews of the game server's maritime snapshots. */
    public static final ShipWorld shipWorld = new ShipWorld();
    /** The cache's animation base tables use compact ints (readCompactInt) instead of plain ints. */
    public static boolean compactEncoding;
    /** The cache's config entries use the newer opcode reader; its animation rotations are packed wider. */
    public static boolean newConfigFormat;
    public static boolean extendedRotations;
    /** Model bytes that replace the downloaded ones, by model id; empty unless something puts one. */
    public static final HashMap sourceOverrides = new HashMap();
    /** Model settings: blend between animation frames, the level of detail, and the shading mode (0 flat). */
    public static boolean alphaBlend;
    public static int lodLevel;
    public static int shadingMode;
    /** Hit marks on one entity stack instead of replacing each other. */
    public static boolean stackHitMarks;
    /** Held items use the other gender's placement offsets. */
    public static boolean offsetHeldItems;
    /**
     * The body colours (16-bit HSL: hue << 10 | saturation << 7 | lightness) an appearance picks by index, per part:
     * hair, torso, legs, feet, skin. Kit and item models are drawn in each row's first colour. Plain placeholder
     * shades: six evenly spaced hues a part.
     */
    public static final int[][] kitColorOptions = new int[5][6];
    static {
        for (int part = 0; part < kitColorOptions.length; part++) {
            for (int i = 0; i < kitColorOptions[part].length; i++) {
                kitColorOptions[part][i] = ((part * 13 + i * 10) % 64) << 10 | 4 << 7 | 64;
            }
        }
    }
    /** Ground detail (4 and up draws the overlays, 5 also blends and borders them) and floor colour blending (above 0 on). */
    public static int detailLevel = 5;
    public static int renderOption = 1;
    /** The roof cut: the tile it is centred on, the sun level, whether the player is indoors, roofs off, only close roofs. */
    public static int cutTileX, cutTileY;
    public static float sunLevel = 1.0F;
    public static boolean indoor, roofsOff, closeRoofsOnly;
    /** Sector streaming (several scenes loaded at once) is off; focusRender is the scene the camera is locked to. */
    public static boolean sectorMode;
    public static Camera focusRender;
    /** Picking and drawing: what the cursor hovers, the focused target and its plane (null none), no clip margin. */
    public static Object hoverTarget;
    public static Object focusTarget;
    public static int focusPlane;
    public static boolean largeView;
    /** Shared empty value array that model buffers start with. */
    public static final int[] EMPTY_VALUES = new int[0];

    // GL strings cached by the renderer; the GL-info option shows the renderer and version.
    public static String glRenderer = "";
    public static String glVendor = "";
    public static String glVersion = "";

    // Client settings, loaded by init and written by saveSettings.
    public static int fpsSetting = 60;
    public static int waterQuality = 2;
    /** Shadow cascades, 0 (no shadows) to 4, and the shadow map size in pixels (0 for the default). */
    public static int shadowCascades = 2;
    public static int shadowMapSize;
    /** Mipmapped texture filtering of the terrain atlases. */
    public static boolean mipmapsEnabled = true;
    /** Bloom level of the post-process pass; 0 turns bloom off. */
    public static int bloomQuality;
    /** FXAA level of the post-process pass, 0..4; each level is a quarter of full quality. */
    public static int fxaaLevel;
    public static int selectedMode;
    /** The FPS option: it opens the frame statistics overlay. */
    public static boolean persistentToggle;
    /** The Music option (login screen, saved with the settings). */
    public static boolean allowInput = true;
    /** The archive-2 file of the music track the game server named last (frame 7); -1 before any. */
    public int musicTrack = -1;
    /** The GL-info option, which shows the cached GL strings; unlike persistentToggle it is not saved. */
    public static boolean sessionToggle;

    /** Run flag shared by the client loops; the renderer clears it first when it shuts down. */
    public static volatile boolean running = true;

    public Thread workerThread;
    public volatile boolean workerRunning;
    /** Set once the loading stages are done; until then the renderer draws the loading screen. */
    public volatile boolean ready;
    /** The world around the player is ready to show (the sun and weather draw from then on). */
    public static volatile boolean worldReady;
    /** Scene settings: the sun and lighting, the camera rain, and the weather level (0 none). */
    public static boolean lightingEnabled = true;
    public static boolean rainEnabled;
    public static int weatherLevel;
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
    /** Events handed to the client thread as type and two arguments; tick handles them in order. */
    public final ConcurrentLinkedQueue<int[]> clientEvents = new ConcurrentLinkedQueue<>();
    /** Why the last scene build failed, as the exception's class name and message. */
    public volatile String lastBuildError;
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
    // Two-step verification of the login: its state, the status lines shown and the device-key check.
    public final VerificationState verification = new VerificationState();
    public String statusTitle = "";
    public String statusMessage = "";
    public boolean deviceKeyPending;
    public String deviceKeyError = "";
    /** The code being typed, and whether it is a website recovery code instead of an authenticator code. */
    public String codeInput = "";
    public boolean recoveryCodeMode;
    /** The password and remember choice of the login being verified, kept for a fresh verification. */
    public byte[] savedPassword;
    public boolean savedRemember;
    // Idle bookkeeping of the game session; DeferredTask kind 0 refreshes it.
    public volatile boolean sessionActive;
    public long idleDeadlineNanos;
    public long lastPingNanos;
    public int retryCount;
    public volatile boolean flushing;

    // Input state. The input tasks set it on the client thread and the renderer reads it.
    /** Whether the window has the input focus; a paused client has none. */
    public volatile boolean hasFocus = true;
    /** Held state of each key code, non-zero while the key is down. */
    public final int[] keyStates = new int[256];
    /** Direction buttons 1 to 4, held by bound keys or the on-screen controls. */
    public final boolean[] buttonsHeld = new boolean[5];
    /** Bound actions held down, by action key. */
    public final boolean[] actionsHeld = new boolean[256];
    /** Pointer position and the point a menu opens at. */
    public int mouseX, mouseY;
    public int cursorX, cursorY;
    /** Interfaces on show: the main one and its dialog (an NPC dialog); -1 when none. */
    public int openInterfaceId = -1;
    public int dialogInterfaceId = -1;
    /** Interfaces shown beside the main one: over the game view, over the sidebar, over the chat box; -1 when none. */
    public int overlayInterfaceId = -1;
    public int sidebarInterfaceId = -1;
    public int chatInterfaceId = -1;
    /** 1 while a full-screen view covers the game. */
    public int viewMode;
    /** The sidebar tab on show; -1 when none. */
    public int sidebarTab = -1;
    /** Sub-pages of main interface 37000, and the special screen of interface 15106. */
    public boolean subMenuOpen, optionsMenuOpen, specialScreenOpen;
    /** An action waits to be done by the first slot key, unless actions are locked. */
    public boolean actionPending, actionLocked;
    /** Select-all in the text being edited: the next paste replaces it. */
    public boolean selectAll;
    /** The friends list: names and their base-37 hashes. */
    public final String[] friendNames = new String[200];
    public final long[] friendNameHashes = new long[200];
    public int friendCount;
    /** Who sent the last private message, and the reply prompt's target. */
    public String lastPrivateSender;
    public long replyTargetHash;
    public String replyTargetName;
    /** What the open message prompt's text is for (3: a private message). */
    public int inputState;
    /** Typed-input dialog on show (an amount or a name); 0 when none. */
    public int inputDialogId;
    /** A prompt in the chat input area waits for typed text or a key, showing inputPrompt. */
    public boolean inputDialogOpen;
    public String inputPrompt = "";
    /** Set once the open prompt has taken its input. */
    public boolean inputActive;
    /** A message prompt (a private message or a name to add) is on show in the chat box. */
    public boolean promptVisible;
    /** A yes/no confirmation is on show. */
    public boolean confirmOpen;
    /** The chat box has the keyboard focus for normal chat. */
    public boolean chatFocused;
    /** Text typed so far: into the chat box, and into the open prompt or input dialog. */
    public String chatInput = "";
    public String pendingInput = "";
    /** Set when the player hid the soft keyboard; a text context that opens clears it. */
    public boolean keyboardDismissed;
    // The menu of the options under the pointer; option menuOptionCount - 1 is the one a plain click does.
    public volatile boolean menuOpen;
    public int menuOptionCount;
    public final int[] menuActions = new int[500];
    public final int[] menuArg0 = new int[500];
    public final int[] menuArg1 = new int[500];
    public final int[] menuArg2 = new int[500];
    public final String[] menuOptions = new String[500];
    /** The world map whose options the menu holds. */
    public WorldMap menuWorldMap;
    /** The account login screen; the worker puts it up when the loading stages are done. */
    public LoginScreen loginForm;
    /** The open input takes a secret (a PIN), so the soft keyboard hides what is typed. */
    public boolean passwordInput;
    /** Input modes on (MODE_STYLUS). */
    public int inputModes;
    /** Pointer input to the world is ignored, and the map is not dragged while dragLock is set. */
    public boolean inputBlocked;
    public int dragLock;
    /** A press being tracked: where it began, its button, and the paged list and pointer it was made on. */
    public int pressX, pressY;
    public int pressedButton;
    public boolean pressTracking;
    public float pressDuration;
    public PagedListLayout pressedLayout;
    public int pressedPointerId = -1;
    /** The item selected (used on something next), the item under the pointer, and the selection gesture (1 while touch selects); -1 for none. */
    public int selectedItemId = -1;
    public int hoveredItemId = -1;
    public int selectMode;
    // The touch under way: it moves an item (held from heldItemSlot), starts on a panel, scrolls or drags.
    public boolean touchActive;
    public boolean touchOnPanel;
    public boolean draggingItem;
    public boolean dragStarted;
    public int heldItemSlot = -1;
    /** The widget that has the focus for touch scrolling, or null. */
    public Widget focusedWidget;
    /** Wheel and pinch steps not yet applied to the scroll or zoom. */
    public int scrollDelta;
    /** The interface fonts (p11, p12, b12 and q8 in that order in fonts); the interface stage loads them. */
    public Font smallFont, regularFont, largeFont;
    public Font[] fonts;
    /** Hover hints drop their wrapped form while this is set. */
    public boolean suppressWrappedHints;
    /** Timed hover hints still fading out; drawn again until they expire. */
    public final ArrayList<HoverHint> fadingHints = new ArrayList<>();
    /** The tooltip frame's nine slices; no art for it ships: plain dark placeholders. */
    public WidgetSprite[] tooltipFrame = plainFrame(0x3A3128);

    /** Nine 4x4 slices of one solid colour, for a nine-slice frame that has no art. */
    public static WidgetSprite[] plainFrame(int rgb) {
        WidgetSprite[] frame = new WidgetSprite[9];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = new WidgetSprite(4, 4);
            Arrays.fill(frame[i].pixels, rgb);
        }
        return frame;
    }
    /** The players the game server reports, their count, and the local player's index in players (-1 none). */
    public Player[] players;
    public int playerCount;
    public int localPlayerIndex = -1;
    /** The collision maps of the scene's 4 levels; the scene builder sets them. */
    public Entity[] sceneEntities;
    /** The scene's loc layout and terrain bytes by level, x and y; the scene builder sets them with sceneEntities. */
    public int[][][] sceneObjectLayout;
    public byte[][][] sceneTerrainCache;
    /** Loc spawns and removals the game server sent, and those held back until the scene is built. */
    public final LinkedBlockingQueue<TileRequest> tileUpdates = new LinkedBlockingQueue<>();
    public final LinkedBlockingQueue<TileRequest> deferredTileUpdates = new LinkedBlockingQueue<>();
    /**
     * The region being loaded, until its scene build starts (null otherwise): the ids (x << 8 | y)
     * of the 64-tile regions the scene touches, their terrain and object file ids (-1 once in, or
     * when the cache has none) and the bytes that came.
     */
    public int[] regionIds, terrainFileIds, objectFileIds;
    public byte[][] terrainData, objectData;
    /** A region load clears the collision maps first. */
    public boolean clearClipOnLoad;
    /**
     * World map icons: the map-function icon per category id (null: the map draws its fallback
     * squares) and the markers, [0] being "You are here" (a null element is skipped).
     */
    public WidgetSprite[] mapIcons;
    public final WidgetSprite[] markerIcons = new WidgetSprite[1];
    /** The chat icons the server gave the player (by status id), once known; the one shown beside the name (-1 none); the journal rank. */
    public boolean chatIconsReady;
    public final BitSet ownedChatIcons = new BitSet();
    public int activeChatIcon = -1;
    public JournalStatus journalRank;
    /** Whether the account is a member's, which opens members' map options and zoom. */
    public boolean members;
    /** Tooltips to draw after the frame, in order; the world map adds its labels here. */
    public final ArrayList<HarvestTooltip> tooltips = new ArrayList<>();
    /** The journal and examine panel; its layout takes the presses while it is open. */
    public final JournalPanel journal = new JournalPanel();
    /** The paged list, whether it is on show, and the page that the list shows. */
    public PagedListLayout pagedList;
    public boolean listOpen;
    public int selectedPage;
    /** Layout of the on-screen controls of the screen on show; null when it has none. */
    public ScreenLayout screenLayout;
    /** The item drag waiting for its drop; a press on it is kept as a hold until the release drops it. */
    public Frustum pendingDrag;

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
     * The view radius in tiles for a draw distance level: twice a base set by the level, as the
     * terrain draws it, so level 4 or more gives 64, level 3 gives 48 and lower levels 32.
     */
    public static int viewRadius(int level) {
        return (level >= 4 ? 32 : level >= 3 ? 24 : 16) * 2;
    }

    /** The view radius in tiles at the current draw distance level, at most cap. */
    public static int maxBudget(int cap) {
        return Math.min(cap, viewRadius(drawDistanceLevel));
    }

    /** Starts a loader's worker; the thread is a daemon, so it never keeps the process alive. */
    public static void startLoader(Runnable loader, int kind) {
        Thread thread = new Thread(loader, "Obmedex-ondemand");
        thread.setDaemon(true);
        thread.start();
    }

    /** The first 16 bytes as hex, for log lines; "null" for null. */
    public static String previewBytes(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < bytes.length && i < 16; i++) {
            text.append(String.format(Locale.ROOT, "%02x", bytes[i] & 0xFF));
        }
        return text.toString();
    }

    public static int getDetailLevel() {
        return detailLevel;
    }

    /** No sector streamer exists in this client: one scene is loaded at a time. */
    public static boolean hasSectorStreamer() {
        return false;
    }

    /** The scenes loaded now: the one on show, if any. */
    public static Camera[] loadedStates() {
        Camera scene = activeScene;
        return scene == null ? new Camera[0] : new Camera[] { scene };
    }

    /**
     * Recolours a kit or body model to the appearance's colours: part p's first option becomes the chosen one (index 0
     * keeps it). head marks a chat-head model, which is recoloured the same way.
     */
    public static void recolor(ModelData model, int[] colours, boolean head) {
        for (int part = 0; part < colours.length && part < kitColorOptions.length; part++) {
            int[] options = kitColorOptions[part];
            if (colours[part] != 0 && colours[part] < options.length) {
                model.replaceTexture(options[0], options[colours[part]]);
            }
        }
    }

    /** A map region is loading: scene builds wait until it is in. */
    public static boolean isRegionLoading() {
        return loadStage == 1;
    }

    /** The loc id on a tile layer (0 wall, 1 wall decoration, 2 object, 3 ground decoration) of the scene on show. */
    public static int getObjectIdAt(int plane, int x, int y, int layer) {
        return SceneObjectManager.readTileValue(activeScene, layer, plane, x, y);
    }

    /** Removes the loc on a tile layer of the scene on show. */
    public static void removeObjectAt(int layer, int plane, int x, int y) {
        SceneObjectManager.applyRippleSpan(activeScene, layer, plane, x, y);
    }

    /** The total XP that reaches a skill level: a quarter of the summed floor(l + 300 * 2^(l / 7)) below it. */
    public static int xpForLevel(int level) {
        int points = 0;
        for (int l = 1; l < level; l++) {
            points += (int) Math.floor(l + 300 * Math.pow(2, l / 7.0D));
        }
        return points / 4;
    }

    /** The skill level (1 to 99) that an XP total reaches. */
    public static int levelForXp(int xp) {
        int level = 1;
        while (level < 99 && xpForLevel(level + 1) <= xp) {
            level++;
        }
        return level;
    }

    /**
     * Draws a nine-slice frame (frame[col * 3 + row], columns left to right) stretched over the box
     * at alpha; the corners are capped at half the box, so small boxes keep them apart.
     */
    public static void drawFrame(int x, int y, int width, int height, int alpha, WidgetSprite[] frame) {
        int cornerW = Math.min(frame[0].width, width / 2);
        int cornerH = Math.min(frame[0].height, height / 2);
        int[] xEdges = { x, x + cornerW, x + width - cornerW, x + width };
        int[] yEdges = { y, y + cornerH, y + height - cornerH, y + height };
        for (int col = 0; col < 3; col++) {
            for (int row = 0; row < 3; row++) {
                WidgetSprite sprite = frame[col * 3 + row];
                int outW = xEdges[col + 1] - xEdges[col];
                int outH = yEdges[row + 1] - yEdges[row];
                if (outW > 0 && outH > 0) {
                    sprite.drawTransformed(xEdges[col], yEdges[row], outW / (float) sprite.width,
                            outH / (float) sprite.height, 1.0F, 1.0F, alpha, 0, false, 0xFFFFFF);
                }
            }
        }
    }

    /** A stable 64-bit hash of a whole string (FNV-1a), e.g. a sprite key. */
    public static long computeKey(String text) {
        long hash = 0xcbf29ce484222325L;
        for (int i = 0; i < text.length(); i++) {
            hash = (hash ^ text.charAt(i)) * 0x100000001b3L;
        }
        return hash;
    }

    public static int getOutlineColor(int target) {
        return outlineColors[target];
    }

    /** The caption of the settings row beside the max-zoom slider. */
    public static String getMaxZoomLabel() {
        return "Max camera zoom";
    }

    /** A name filter's rule: the names match ignoring case and surrounding blanks. */
    public static boolean matches(String name, String query) {
        return name != null && query != null && name.trim().equalsIgnoreCase(query.trim());
    }

    /** A duration for the logs: milliseconds below a second, else seconds with two decimals. */
    public static String formatDuration(long ms) {
        return ms < 1000L ? ms + " ms" : String.format(Locale.ROOT, "%.2f s", ms / 1000.0D);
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
        MarkerState.loadFromFile();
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
        hasFocus = !paused;
    }

    /** Queues a client event for the client thread; event 125 reports a failed scene build. */
    public final void sendMessage(int type, int first, int second) {
        clientEvents.offer(new int[] { type, first, second });
    }

    /**
     * A client event: 125 shows the map build error; any other is an action for the game server (a
     * menu option, a key's command), sent while in the world as client frame 1 (type, first and
     * second, 4 bytes each). A lost connection shows at the next read of the server's frames.
     */
    public final void handleEvent(int type, int first, int second) {
        if (type == 125) {
            showProgress("Error building the map - " + lastBuildError, loadingPercent);
        } else if (loggedIn) {
            try {
                connection.sendFrame(1, java.nio.ByteBuffer.allocate(12).putInt(type).putInt(first).putInt(second).array());
            } catch (IOException e) {
                System.err.println("[GameClient] action " + type + " not sent: " + e.getMessage());
            }
        }
    }

    public final boolean isInState(int stage) {
        return loadStage == stage;
    }

    /** The login screen while it is on show, before the player is in the world; otherwise null. */
    public final LoginScreen activeLoginScreen() {
        return loggedIn ? null : loginForm;
    }

    public final boolean isPasswordInput() {
        return passwordInput && hasTextInput();
    }

    public static boolean isRendering() {
        return rendering;
    }

    /** The base light level of a brightness option: 0.9 for 1 down to 0.6 for 4 (a lower base draws brighter). */
    public static double resolveBrightness(int setting) {
        return 1.0 - 0.1 * setting;
    }

    /** Screen effects running that need the post-process pass. */
    public static int activeEffectCount() {
        return screenEffects;
    }

    public final boolean hasMode(int mode) {
        return (inputModes & mode) != 0;
    }

    /** The journal panel covers the screen while it is open. */
    public final boolean isOverOverlay(int x, int y) {
        return journal.isOpen();
    }

    /** The on-screen control under x, y, numbered as the screen layout's slots; 0 for none. */
    public final int hitTestLayer(int x, int y) {
        return screenLayout != null ? screenLayout.getSlotAt(x, y) : 0;
    }

    /** A press that the release finishes: the pointer goes there and the press is tracked. */
    public final void beginPress(int x, int y, int button) {
        mouseX = x;
        mouseY = y;
        pressX = x;
        pressY = y;
        pressedButton = button;
        pressTracking = true;
        pressDuration = 0.0F;
    }

    /**
     * A drag of the pointer to x, y from where it last was: the world map it was pressed on moves
     * with it, its view going against the drag on x.
     */
    public final void dragPointer(int x, int y) {
        WorldMap map = worldMap;
        if (map != null && map.isInsideMap(pressX, pressY)) {
            map.dragByInvertedX(x - mouseX, y - mouseY);
        }
    }

    /** Ends the press made on a paged list. */
    public final void releasePress() {
        pressedLayout = null;
        pressedPointerId = -1;
    }

    /** Closes the menu and stops tracking the press, as after a cancelled pointer. */
    public final void resetState() {
        menuOpen = false;
        menuOptionCount = 0;
        pressTracking = false;
    }

    public final void clearSelections() {
        selectedItemId = -1;
        hoveredItemId = -1;
        selectMode = 0;
    }

    /** Asks for the interfaces to be laid out again. */
    public final void refreshLayout() {
        layoutDirty = true;
    }

    public final void refreshView() {
        needsRedraw = true;
    }

    /** Ends the pointer interaction under way: the press and the scroll it gathered. */
    public final void resetInteraction() {
        pressTracking = false;
        releasePress();
        scrollDelta = 0;
    }

    /** A mouse click: the secondary button opens the menu of what is under the pointer, another button does its top option. */
    public final void dispatchClick(int x, int y, int button, boolean secondary) {
        if (isHoverable(x, y)) {
            hoverAt(x, y);
        }
        WorldMap map = worldMap;
        if (map != null && map.isInsideMap(x, y)) {
            map.handleClick(x, y, secondary ? 2 : 1);
        }
        click(x, y, button, secondary);
    }

    /** The chat box shows while the player is in the world. */
    public final boolean isChatOpen() {
        return loggedIn;
    }

    /** Typed text goes somewhere: an open prompt or dialog, or normal chat. */
    public final boolean acceptsTextInput() {
        return hasTextInput() || isNormalChat();
    }

    /** Replaces the text being edited, as typing and the soft keyboard's composing do. */
    public final void setCompositionText(String text) {
        if (hasTextInput()) {
            pendingInput = text;
        } else {
            chatInput = text;
        }
        chatRedrawNeeded = true;
    }

    /**
     * One typed key: keyState 8 deletes the last character and 10 submits; otherwise ch is
     * appended when printable (values from 0x110000 carry a character outside ASCII), up to 80.
     */
    public final synchronized void typeKey(int keyState, int ch, int unused) {
        // While the login screen shows it takes the keys (8 backspace, 9 tab, 10 enter, else the character).
        LoginScreen screen = activeLoginScreen();
        if (screen != null) {
            // The verification page takes the keys for its code while it shows.
            if (isVerificationActive()) {
                typeCode(ch);
            } else {
                screen.handleKeyPress(ch >= 0x110000 ? ch - 0x110000 : ch);
            }
            return;
        }
        WorldMap map = worldMap;
        if (map != null) {
            map.typeKey(keyState, ch >= 0x110000 ? ch - 0x110000 : ch);
            return;
        }
        String text = currentInputText();
        if (keyState == 8) {
            if (!text.isEmpty()) {
                setCompositionText(text.substring(0, text.length() - 1));
            }
        } else if (keyState == 10) {
            submitInput(text);
        } else {
            int c = ch >= 0x110000 ? ch - 0x110000 : ch;
            if (c >= 32 && c != 127 && text.length() < 80) {
                setCompositionText(text + new String(Character.toChars(c)));
            }
        }
    }

    /**
     * Submits text (typed, or confirmed on the soft keyboard): the open prompt or dialog takes it,
     * kept in pendingInput, and closes; normal chat shows a line of 1 to 80 characters under the
     * player's name and sends it to the game server as client frame 2 (the text ended by byte 10).
     * A line starting with :: is a command: ::reloadmap loads the region where the player stands again.
     */
    public final void submitInput(String text) {
        if (hasTextInput()) {
            resetInputDialogs();
            pendingInput = text;
            inputActive = true;
        } else if (isNormalChat() && !text.isEmpty() && text.length() <= 80) {
            if (text.equals("::reloadmap")) {
                showMessage("Reloading the map...");
                mapRegionX = -1;
                moveTo(baseX + localPlayer.historyX[0], baseY + localPlayer.historyY[0]);
            } else if (!text.startsWith("::")) {
                addChatMessage(2, text, username);
                try {
                    connection.sendFrame(2, (text + "\n").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
                } catch (IOException e) {
                    System.err.println("[GameClient] chat not sent: " + e.getMessage());
                }
            }
            chatInput = "";
            chatRedrawNeeded = true;
        }
    }

    public final boolean isPagedListShown() {
        return listOpen && pagedList != null;
    }

    /** Ends the world map's dump of every map file: the dumping map is closed. */
    public static void finishDumping() {
        WorldMap map = worldMap;
        if (map != null && map.isDumping()) {
            worldMap = null;
            map.close();
        }
    }

    public final boolean hasChatIcon(int statusId) {
        return statusId >= 0 && ownedChatIcons.get(statusId);
    }

    public final boolean isMembers() {
        return members;
    }

    public final void log(String text) {
        System.out.println(text);
    }

    /** The world map on show, or null. */
    public static WorldMap activeWorldMap() {
        return worldMap;
    }

    /**
     * Refreshes the held input after the key bindings changed: with release, every key, button and
     * action is let go, so nothing stays down under its old binding.
     */
    public static void refreshKeyState(boolean release, GameClient client) {
        if (release) {
            Arrays.fill(client.keyStates, 0);
            Arrays.fill(client.buttonsHeld, false);
            Arrays.fill(client.actionsHeld, false);
        }
        chatRedrawNeeded = true;
    }

    public final void pressButton(int button) {
        buttonsHeld[button] = true;
    }

    public final void releaseButton(int button) {
        buttonsHeld[button] = false;
    }

    public final void releaseKey(int keyCode) {
        keyStates[keyCode] = 0;
    }

    public final boolean isKeyHeld(int keyCode) {
        return keyStates[keyCode] != 0;
    }

    public final void setActionHeld(int actionKey, boolean held) {
        actionsHeld[actionKey] = held;
        // A camera action let go lets go of the direction button FrameRenderer holds for it.
        if (!held && actionKey >= 34 && actionKey <= 37) {
            releaseButton(new int[] {3, 4, 1, 2}[actionKey - 34]);
        }
    }

    /** Widget 5292 is the bank. */
    public final boolean isBankOpen() {
        return openInterfaceId == 5292;
    }

    public final boolean isNpcDialogOpen() {
        return dialogInterfaceId != -1;
    }

    public final boolean isConfirmOpen() {
        return confirmOpen;
    }

    public final boolean isStatsOverlayOpen() {
        return persistentToggle;
    }

    // The back key closes the topmost thing of each kind; with peek nothing closes, and the result
    // still tells whether the key would be taken.
    public final boolean backFromInterface(boolean peek) {
        if (openInterfaceId == -1) return false;
        if (!peek) openInterfaceId = -1;
        return true;
    }

    public final boolean backFromPopup(boolean peek) {
        if (!hasTextInput()) return false;
        if (!peek) resetInputDialogs();
        return true;
    }

    public final boolean backFromDialog(boolean peek) {
        if (dialogInterfaceId == -1) return false;
        if (!peek) dialogInterfaceId = -1;
        return true;
    }

    public final boolean backFromList(boolean peek) {
        if (!isPagedListShown()) return false;
        if (!peek) listOpen = false;
        return true;
    }

    public final boolean backFromPanel(boolean peek) {
        if (overlayInterfaceId == -1) return false;
        if (!peek) overlayInterfaceId = -1;
        return true;
    }

    /** Closes every interface and the full-screen view; with keepSidebar the sidebar's interface stays. */
    public final void closeInterfaces(boolean keepSidebar) {
        openInterfaceId = dialogInterfaceId = overlayInterfaceId = chatInterfaceId = -1;
        if (!keepSidebar) sidebarInterfaceId = -1;
        viewMode = 0;
        needsRedraw = true;
    }

    /** Shows sidebar tab tab; with toggle, the tab on show closes instead. */
    public final void openTab(int tab, boolean toggle) {
        sidebarTab = toggle && sidebarTab == tab ? -1 : tab;
        needsRedraw = true;
    }

    /** The input modes on (MODE_STYLUS) of the running client. */
    public static int getInputMode() {
        GameClient client = instance;
        return client != null ? client.inputModes : 0;
    }

    /** The item id in slot firstSlot + slot of a container widget (0 for none); its flags go in flags[0]. */
    public static int findSlotItem(int widgetId, int slot, int firstSlot, int[] flags) {
        Widget[] all = Widget.widgets;
        Widget w = all != null && widgetId >= 0 && widgetId < all.length ? all[widgetId] : null;
        int i = firstSlot + slot;
        if (w == null || w.itemIds == null || i < 0 || i >= w.itemIds.length) return 0;
        flags[0] = w.itemFlags != null && i < w.itemFlags.length ? w.itemFlags[i] : 0;
        return w.itemIds[i];
    }

    /** The "World map" key binding (action 100, M by default): opens the world map on the player, or closes it. */
    public final void performQuickAction() {
        WorldMap.toggle(this);
    }

    /** A key goes down: its key code is held until releaseKey (the modifier key, 17, among them). */
    public final void onKeyInput(int keyCode, int unusedX, int unusedY) {
        keyStates[keyCode] = 1;
    }

    /** Ends the editing: the open prompt or input dialog closes, or the chat box loses the focus. */
    public final void stopEditing() {
        if (hasTextInput()) resetInputDialogs();
        else chatFocused = false;
        selectAll = false;
    }

    /** Pastes text into the text being edited, in place of all of it after select-all, up to 80 characters as typed. */
    public final void pasteText(String text) {
        if (text == null) return;
        String joined = (selectAll ? "" : currentInputText()) + text.replace('\n', ' ');
        selectAll = false;
        setCompositionText(joined.length() > 80 ? joined.substring(0, 80) : joined);
    }

    /** Typed text in normal chat gives the chat box the focus. */
    public final void prepareTextInput() {
        if (isNormalChat()) chatFocused = true;
    }

    /** Arrow keys move the focus while a widget has it. */
    public final boolean hasFocusNavigation() {
        return focusedWidget != null;
    }

    /**
     * Moves the focus to the nearest sibling of the focused widget in direction 1 left, 2 right,
     * 3 up or 4 down; false when there is none that way.
     */
    public final boolean moveFocus(int direction) {
        Widget focus = focusedWidget;
        Widget[] all = Widget.widgets;
        if (focus == null || all == null || focus.parentId < 0 || focus.parentId >= all.length) return false;
        Widget parent = all[focus.parentId];
        if (parent == null || parent.childIdList == null) return false;
        int from = -1;
        for (int i = 0; i < parent.childIdList.length; i++) {
            if (parent.childIdList[i] == focus.id) from = i;
        }
        if (from < 0) return false;
        int best = -1;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < parent.childIdList.length; i++) {
            int id = parent.childIdList[i];
            if (i == from || id < 0 || id >= all.length || all[id] == null) continue;
            int dx = parent.childX[i] - parent.childX[from];
            int dy = parent.childY[i] - parent.childY[from];
            int ahead = direction == 1 ? -dx : direction == 2 ? dx : direction == 3 ? -dy : dy;
            if (ahead <= 0) continue;
            long distance = (long) dx * dx + (long) dy * dy;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = id;
            }
        }
        if (best < 0) return false;
        focusedWidget = all[best];
        needsRedraw = true;
        return true;
    }

    /** Typing goes to normal chat: logged in, with no prompt or input dialog open. */
    public final boolean isNormalChat() {
        return loggedIn && !inputDialogOpen && !promptVisible && inputDialogId == 0;
    }

    public final boolean isChatFocused() {
        return isNormalChat() && chatFocused;
    }

    /** A prompt or an input dialog takes the typed text. */
    public final boolean hasTextInput() {
        return inputDialogOpen || promptVisible || inputDialogId != 0;
    }

    /** Some text field has the focus, so a paste has somewhere to go. */
    public final boolean isEditFocused() {
        return hasTextInput() || isChatFocused();
    }

    /** The text being edited, which the soft keyboard starts from. */
    public final String currentInputText() {
        return hasTextInput() ? pendingInput : chatInput;
    }

    /** A hardware keyboard makes the soft keyboard unnecessary. */
    public final boolean isKeyboardSuppressed() {
        return Gdx.input != null && Gdx.input.isPeripheralAvailable(Input.Peripheral.HardwareKeyboard);
    }

    /** Closes the prompt and every input dialog, and drops the text typed into them. */
    public final void resetInputDialogs() {
        inputDialogOpen = false;
        inputPrompt = "";
        promptVisible = false;
        inputDialogId = 0;
        confirmOpen = false;
        pendingInput = "";
        chatRedrawNeeded = true;
    }

    /** The menu is kept shut while a prompt or an input dialog takes the input. */
    public final boolean isMenuBlocked() {
        return hasTextInput();
    }

    public final boolean isHoverable(int x, int y) {
        return x >= 0 && y >= 0 && x < screenWidth && y < screenHeight;
    }

    /** Moves the pointer to x, y; with no menu open, the options start again from Cancel. */
    public final void hoverAt(int x, int y) {
        mouseX = x;
        mouseY = y;
        if (!menuOpen) {
            menuOptionCount = 0;
            menuWorldMap = null;
            addMenuOption(1107, 0, 0, 0, "Cancel");
        }
    }

    /** Moves the pointer to the cursor point. */
    public final void applyCursor() {
        mouseX = cursorX;
        mouseY = cursorY;
    }

    /** Adds a menu option; options beyond the menu's room are dropped. */
    public final void addMenuOption(int action, int arg0, int arg1, int arg2, String text) {
        if (menuOptionCount >= menuOptions.length) {
            return;
        }
        menuActions[menuOptionCount] = action;
        menuArg0[menuOptionCount] = arg0;
        menuArg1[menuOptionCount] = arg1;
        menuArg2[menuOptionCount] = arg2;
        menuOptions[menuOptionCount] = text;
        menuOptionCount++;
    }

    /** The open menu's width, its title height and the height of each option row below it, in pixels. */
    public static final int MENU_WIDTH = 200, MENU_TITLE_HEIGHT = 20, MENU_ROW_HEIGHT = 16;

    /**
     * A click at x, y. With openMenu the menu opens there on its options (its top left corner at
     * the point), the top one first; a click while it is open picks the option row under the point
     * or just closes it; a plain click does the top option.
     */
    public final synchronized void click(int x, int y, int button, boolean openMenu) {
        mouseX = x;
        mouseY = y;
        if (openMenu && menuOptionCount > 1) {
            // The menu's place is set before it shows, so no reader sees it open at the old place.
            cursorX = x;
            cursorY = y;
            menuOpen = true;
            return;
        }
        if (menuOpen) {
            menuOpen = false;
            int row = (y - cursorY - MENU_TITLE_HEIGHT) / MENU_ROW_HEIGHT;
            if (x >= cursorX && x < cursorX + MENU_WIDTH && y - cursorY >= MENU_TITLE_HEIGHT && row < menuOptionCount) {
                doMenuAction(menuOptionCount - 1 - row);
            }
            return;
        }
        if (menuOptionCount > 0) {
            doMenuAction(menuOptionCount - 1);
        }
    }

    /** Does menu option i: Cancel (1107) does nothing, "Get coords" (1712) prints the tile, others go to the client thread. */
    public final void doMenuAction(int i) {
        int action = menuActions[i];
        if (action == 1712) {
            addChatMessage(0, "Coords: " + menuArg1[i] + " / " + menuArg2[i], "");
        } else if (action != 1107) {
            sendMessage(action, menuArg1[i], menuArg2[i]);
        }
    }

    /** The work done on the GL thread before a frame is drawn: a changed canvas lays the interfaces out again. */
    public final void prepareFrame() {
        if (layoutDirty) {
            layoutDirty = false;
            chatRedrawNeeded = true;
            SoftwareCanvas.setSurface(screenWidth, screenHeight);
        }
        // The sea scene pins this frame's snapshot before anything draws the sea.
        shipWorld.advanceSimulation();
        // While the scene is on show, the idle camera flythrough takes its step of this frame.
        if (isSceneVisible()) {
            cameraPath.update();
            // The entity pass: the players the game server reports and the NPCs in their slots submit their models.
            client.entity.Mob.renderAll(players, activeScene, plane);
            client.entity.Mob.renderAll(npcs, activeScene, plane);
            // The scenery pass: the walls, decorations and objects on the tiles within view submit their models.
            Camera scene = activeScene;
            if (scene != null) {
                scene.renderObjects(viewDistance);
            }
        }
        // The login screen lays out its page (the input tasks hit-test it) and queues its drawing;
        // the status line is the last game-login result.
        LoginScreen screen = activeLoginScreen();
        if (screen != null) {
            screen.buildPanel(screenWidth, screenHeight, mouseX, mouseY, frameScale, 48, largeFont, regularFont,
                    (loginMessageLine1 + " " + loginMessageLine2).trim());
        }
        // The open world map is composed over the scene; the tooltips queued this frame are drawn last.
        WorldMap map = worldMap;
        if (map != null) {
            map.setViewBounds(0, 0, screenWidth, screenHeight);
            map.update();
        }
        // The journal or examine panel, while open, covers the screen with its page and model preview.
        journal.render(screenWidth, screenHeight, 0, 0, largeFont, regularFont, smallFont);
        ArrayList<HarvestTooltip> queued = new ArrayList<>(tooltips);
        tooltips.clear();
        for (HarvestTooltip tooltip : queued) {
            tooltip.draw(this);
        }
        // Over everything, the stats overlay's figures and the GL strings while their options are on.
        ArrayList<String> lines = FrameRenderer.overlayLines(this);
        for (int i = 0; i < lines.size(); i++) smallFont.drawText(0xffff00, 16 + i * smallFont.lineHeight, 6, lines.get(i), true);
    }

    /** Gives up what the client holds on the GL side before the renderer shuts down: the open world map. */
    public final void releaseRenderResources() {
        WorldMap map = worldMap;
        worldMap = null;
        if (map != null) {
            map.close();
        }
    }

    /** How long a stale verification may be retried for with the saved password. */
    public static final long VERIFICATION_RETRY_MS = 300_000L;

    /** A device-key service is registered (the default handler has no device key to offer). */
    public final boolean hasDeviceKey() {
        return Registry.handler.isDone();
    }

    public final boolean isVerificationActive() {
        return verification.stage != 0;
    }

    public final void refreshVerificationScreen() {
        needsRedraw = true;
        ObmedexRuntime.notifyUiThread();
    }

    /** Verification stage 2: the login is sent again, with the credentials chosen for it. */
    public final void restartLogin() {
        loginFailed = false;
        statusTitle = "Logging in...";
        statusMessage = "Please wait.";
        loginRequested = true;
        refreshVerificationScreen();
    }

    /**
     * A verification that can no longer go on (stage 4): the name, saved password and remember
     * choice are kept, and "Try Again" asks for a fresh verification within VERIFICATION_RETRY_MS.
     */
    public final void restartVerification(String user, byte[] password, boolean remember, String title, String message) {
        username = user;
        savedPassword = password;
        savedRemember = remember;
        verification.stage = 4;
        verification.challenge = null;
        verification.deviceKeyCheckAt = 0L;
        verification.retryUntil = System.currentTimeMillis() + VERIFICATION_RETRY_MS;
        deviceKeyPending = false;
        codeInput = "";
        statusTitle = title;
        statusMessage = message;
        refreshVerificationScreen();
    }

    /** Ends the verification and shows the error on the login form of the account. */
    public final void showLoginError(String user, String title, String message) {
        verification.stage = 0;
        verification.challenge = null;
        verification.deviceKeyCheckAt = 0L;
        deviceKeyPending = false;
        username = user;
        loginMessageLine1 = title;
        loginMessageLine2 = message;
        loginFailed = true;
        refreshVerificationScreen();
    }

    /**
     * The end of a device-key check that did not log in (1 canceled, 2 no device key, 3 expired,
     * 4 website unreachable, 5 rejected): the check is over and the status shows why. A result for
     * another account or an older challenge is dropped.
     */
    public final void onDeviceKeyResult(int code, String user, UUID challengeId) {
        DeviceKeyChallenge challenge = verification.challenge;
        if (!username.equals(user) || challenge == null || !challenge.id.equals(challengeId)) {
            return;
        }
        deviceKeyPending = false;
        verification.deviceKeyCheckAt = 0L;
        statusTitle = code == 1 ? "Device key check canceled." : "Device key verification failed.";
        statusMessage = deviceKeyError.isEmpty() ? "Use your authenticator or a recovery code." : deviceKeyError;
        ObmedexRuntime.notifyUiThread();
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
        // Missing texture files (archive 4) are requested through the same fetcher.
        TextureDefinition.fetcher = onDemandFetcher;
        // The shade table the software raster, the minimap and the model faces read.
        TextureRaster.updatePalette();
        AssetStore.instance = new AssetStore(onDemandFetcher, archiveSlots);
        showProgress("Downloading the version list", 20);
        Archive versionList = new Archive(AssetStore.instance.download(0, 5));
        onDemandFetcher.init(versionList, this);
        ModelData.initTables(onDemandFetcher);
        AssetStore.instance.countFiles();
        showProgress("Loading config", 30);
        Archive config = new Archive(AssetStore.instance.download(0, 2));
        FloorDef.loadUnderlays(config);
        FloorDef.loadOverlays(config);
        IdentityKit2.load(config);
        ItemDefinition.load(config);
        NpcDefinition.load(config);
        LocDefinition.load(config);
        AnimationSequence.load(config);
        SpotAnimDef.load(config);
        BitVariable.load(config);
        showProgress("Loading interfaces", 40);
        smallFont = Font.load("p11");
        regularFont = Font.load("p12");
        largeFont = Font.load("b12");
        fonts = new Font[] { smallFont, regularFont, largeFont, Font.load("q8") };
        try {
            Widget.bootWidgets(fonts);
        } catch (IllegalStateException e) {
            // A failed boot publishes nothing and leaves the widgets on hand in place, so the
            // client goes on to the login screen without the archive's interfaces.
            System.out.println("[GameClient] interfaces not installed: " + e.getMessage()
                    + (e.getCause() != null ? " (" + e.getCause().getMessage() + ")" : ""));
        }
        showProgress("Loading account sessions", 50);
        sessionManager = new SessionManager(new AuthServiceClient(14), new SessionStore(0), SystemInfo.installationId,
                new AuthServiceClient(1, this));
        loginForm = new LoginScreen(sessionManager, new ClientHolder(this));
        showProgress("Opening login screen", 100);
        loginScreen = 0;
        ready = true;
    }

    /**
     * Logs in to the game server with the login form's name and password, and the code typed on the
     * verification page while it takes one: an accepted login puts the client in the world with the
     * map region loading; an account with two-step verification gets the verification page; a
     * refusal shows why on the form. The login carries a ticket: the device-key or remember token a
     * verification chose, or, for a login through the website session (the password "$web$", or the
     * game password its ticket asked for), a fresh one from the account service; a ticket that needs
     * the character's game password keeps the attempt and asks for it in the form's password field.
     */
    public final void login() {
        loginRequested = false;
        String code = verification.acceptsCode() ? codeInput : "";
        String ticket = loginTicket != null ? loginTicket : loginSession != null ? loginSession : "";
        if (loginSecret != null) {
            // A fresh verification's copy of the saved password is the password this login sends.
            password = new String(loginSecret, java.nio.charset.StandardCharsets.ISO_8859_1);
        }
        if (password.equals("$web$") || sessionManager != null && sessionManager.characterCache.containsKey(SessionManager.normalizeKey(username))) {
            SignInTicket signIn;
            try {
                signIn = sessionManager.fetchCharacter(username, loginForm.currentWorldId());
            } catch (IOException e) {
                loginMessageLine1 = SessionManager.userMessage(e);
                loginMessageLine2 = "";
                loginFailed = true;
                return;
            }
            ticket = signIn.ticket;
            if (signIn.passwordRequired && password.equals("$web$")) {
                sessionManager.cacheCurrentCharacter(username);
                synchronized (loginForm) {
                    loginForm.usernameText = username;
                    sessionManager.state = 5;
                }
                loginMessageLine1 = "Enter this character's game password.";
                loginMessageLine2 = "";
                return;
            }
        }
        try {
            int answer = connection.login(username, password, code, recoveryCodeMode, ticket);
            if (answer == 4) {
                askForCode(!code.isEmpty());
                return;
            }
            verification.stage = 0;
            codeInput = "";
            if (answer == 2) {
                plane = connection.plane;
                members = connection.members;
                loggedIn = true;
                localPlayerIndex = connection.playerIndex;
                players = new Player[2048];
                playerCount = players.length;
                localPlayer = players[localPlayerIndex] = new Player();
                mapRegionX = -1;
                moveTo(connection.tileX, connection.tileY);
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
            verification.stage = 0;
            loginMessageLine1 = "Error connecting to server.";
            loginMessageLine2 = "";
            loginFailed = true;
        }
    }

    /**
     * The game server's answer 4, the account has two-step verification: the verification page
     * takes a code (stage 3), the password and remember choice are kept for a fresh verification,
     * and a code the server refused is cleared for the next try.
     */
    public final void askForCode(boolean refused) {
        if (!verification.acceptsCode()) {
            verification.stage = VerificationState.CODE_ENTRY;
            verification.challenge = null;
            savedPassword = password.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
            savedRemember = loginSecretReady;
            recoveryCodeMode = false;
        }
        // The device-key check the game server opened with the website: its challenge, and the
        // token that resumes it, held as the account's device-key credential.
        if (connection.challengeId != null) {
            verification.challenge = new DeviceKeyChallenge(UUID.fromString(connection.challengeId), connection.challengeExpiresAt * 1000L);
            synchronized (CredentialStore.class) {
                CredentialStore.credentials.put(username, new SavedCredential(SavedCredential.DEVICE_KEY, connection.resumeToken, connection.challengeExpiresAt));
            }
        }
        codeInput = "";
        verification.lastInputAt = 0L;
        statusTitle = refused ? "That code was not accepted." : "Two-step verification";
        statusMessage = recoveryCodeMode ? "Each recovery code works once and is removed after use."
                : "Enter the current 6-digit authenticator code.";
        refreshVerificationScreen();
    }

    /**
     * A key typed while the verification page takes a code: 8 deletes, 10 submits, and a digit is
     * added, up to the 6 of an authenticator code (a recovery code also takes letters and hyphens).
     * Nothing changes while the login is sent or a device-key check runs.
     */
    public final void typeCode(int key) {
        if (loginRequested || deviceKeyPending || !verification.acceptsCode()) {
            return;
        }
        if (key == 10) {
            submitVerificationCode();
            return;
        }
        String code = codeInput;
        if (key == 8 && !code.isEmpty()) {
            code = code.substring(0, code.length() - 1);
        } else if (recoveryCodeMode ? key < 128 && Character.isLetterOrDigit(key) || key == '-'
                : code.length() < 6 && key >= '0' && key <= '9') {
            code += (char) key;
        } else {
            return;
        }
        codeInput = code;
        verification.lastInputAt = code.isEmpty() ? 0L : System.currentTimeMillis();
        refreshVerificationScreen();
    }

    /**
     * Handles the frames the game server sent: 1 the player's plane and tile, 2 a maritime snapshot
     * (a bad record is reported and the world stays as it was), 3 a page of skill unlocks, 4 the
     * local player's appearance, 5 the NPCs near the player, 6 the other players near the player, 7
     * the music track to play, 8 another player's chat line. A lost connection ends the session.
     */
    public final void readFrames() {
        try {
            ByteReader frame;
            while ((frame = connection.readPacket()) != null) {
                int opcode = frame.readUnsignedByte();
                if (opcode == 1) {
                    plane = frame.readUnsignedByte();
                    moveTo(frame.readUnsignedShort(), frame.readUnsignedShort());
                } else if (opcode == 2) {
                    try {
                        MaritimeCodec.decodeMaritime(frame, frame.payload.length - 1, shipWorld);
                    } catch (IllegalArgumentException e) {
                        System.err.println("[GameClient] maritime snapshot rejected: " + e.getMessage());
                    }
                } else if (opcode == 3) {
                    // A page of skill unlocks, shown on the journal's unlocks page once that page is built.
                    MarkerPage page = MarkerPage.parse(frame.readString(), true, true, true);
                    if (page != null && Widget.widgets != null && Widget.widgets.length > 64000 && Widget.widgets[64000] != null) {
                        SkillUnlockPage.updatePage(Widget.widgets, page.label, page.page, page.pageCount, page.total,
                                page.entries, page.regionId, page.mode, page.selectedMin, page.selectedMax);
                    }
                } else if (opcode == 4) {
                    // The local player's appearance record; a bad record is reported and the old one stays.
                    try {
                        localPlayer.decodeAppearance(new ByteReader(Arrays.copyOfRange(frame.payload, 1, frame.payload.length)));
                    } catch (RuntimeException e) {
                        System.err.println("[GameClient] appearance rejected: " + e.getMessage());
                    }
                } else if (opcode == 5) {
                    // The NPCs near the player: each listed slot holds that NPC on its tile; the others are emptied.
                    try {
                        com.alrevia.obmedex.client.model.entity.NPC.readNpcs(frame, npcs, baseX, baseY);
                    } catch (RuntimeException e) {
                        System.err.println("[GameClient] npc list rejected: " + e.getMessage());
                    }
                } else if (opcode == 6) {
                    // The other players near the player: each listed index holds that player on its tile; the others are emptied.
                    try {
                        Player.readPlayers(frame, players, localPlayerIndex, baseX, baseY);
                    } catch (RuntimeException e) {
                        System.err.println("[GameClient] player list rejected: " + e.getMessage());
                    }
                } else if (opcode == 7) {
                    // The music track to play: its archive-2 file is asked of the fetcher (processOnDemandQueue plays it).
                    musicTrack = frame.readUnsignedShort();
                    onDemandFetcher.request(2, musicTrack, false, true);
                } else if (opcode == 8) {
                    // Another player's chat line: the speaker's name, then the text.
                    String name = frame.readString();
                    addChatMessage(2, frame.readString(), name);
                }
            }
        } catch (IOException e) {
            loggedIn = false;
            loginMessageLine1 = "Connection lost.";
            loginMessageLine2 = "";
            connection.close();
        }
    }

    /**
     * Puts the local player on a world tile. The scene is the 104 x 104 tiles (13 chunks) around the
     * 8-tile chunk the player stood on when it was loaded; a tile in another chunk (the login clears
     * the chunk) loads the region around it: the terrain and object files of each 64-tile region the
     * scene touches are asked of the on-demand fetcher, and processOnDemandQueue builds the scene.
     */
    public final void moveTo(int tileX, int tileY) {
        if (tileX >> 3 != mapRegionX || tileY >> 3 != mapRegionY) {
            synchronized (activeSceneLock) {
                SceneBuilderJob running = activeSceneJob;
                activeSceneJob = null;
                if (running != null) {
                    running.requestCancel();
                }
            }
            mapRegionX = tileX >> 3;
            mapRegionY = tileY >> 3;
            baseX = (mapRegionX - 6) * 8;
            baseY = (mapRegionY - 6) * 8;
            int firstX = (mapRegionX - 6) / 8, lastX = (mapRegionX + 6) / 8;
            int firstY = (mapRegionY - 6) / 8, lastY = (mapRegionY + 6) / 8;
            int count = (lastX - firstX + 1) * (lastY - firstY + 1);
            int[] ids = new int[count];
            terrainFileIds = new int[count];
            objectFileIds = new int[count];
            terrainData = new byte[count][];
            objectData = new byte[count][];
            int i = 0;
            for (int x = firstX; x <= lastX; x++) {
                for (int y = firstY; y <= lastY; y++, i++) {
                    ids[i] = (x << 8) + y;
                    terrainFileIds[i] = onDemandFetcher.lookupFileIndex(0, y, x);
                    objectFileIds[i] = onDemandFetcher.lookupFileIndex(1, y, x);
                    onDemandFetcher.request(3, terrainFileIds[i], false, true);
                    onDemandFetcher.request(3, objectFileIds[i], false, true);
                }
            }
            regionIds = ids;
            processingMap = true;
            mapLoaded = false;
            loadStage = 1;
        }
        localPlayer.updatePositionInternal(tileX - baseX, tileY - baseY, true, false);
        // The world camera looks at the player's tile.
        Camera.focusTileX = tileX - baseX;
        Camera.focusTileZ = tileY - baseY;
        Camera.activePlane = plane;
    }

    /**
     * Takes the fetcher's finished files: models go to ModelData, animations to AnimationCache, a
     * music track to the music player while the Music option is on, map files to the region being
     * loaded (a file that failed leaves its region empty) and to the world map, textures to
     * TextureReader. Once every map file is in, the scene is built on the game executor; once the build is
     * ready it is put on show and the region is loaded.
     */
    public final void processOnDemandQueue() {
        ListEntry entry;
        while (onDemandFetcher != null && (entry = onDemandFetcher.pollReady()) != null) {
            if (entry.archiveId == 0) {
                ModelData.storeModelData(entry.fileId, entry.data);
            } else if (entry.archiveId == 1 && entry.data != null) {
                AnimationCache.load(entry.fileId, entry.data);
            } else if (entry.archiveId == 2 && entry.data != null && allowInput) {
                // A music track, played while the Music option is on, on the executor that plays the sounds.
                System.out.println("[GameClient] music track " + entry.fileId + " fetched, " + entry.data.length + " bytes");
                SystemInfo.gameExecutor.submit(new app.scene.TaskRunnable(5, entry.data));
            } else if (entry.archiveId == 3) {
                for (int i = 0; regionIds != null && i < regionIds.length; i++) {
                    if (terrainFileIds[i] == entry.fileId) {
                        terrainData[i] = entry.data;
                        terrainFileIds[i] = -1;
                    }
                    if (objectFileIds[i] == entry.fileId) {
                        objectData[i] = entry.data;
                        objectFileIds[i] = -1;
                    }
                }
                WorldMap map = worldMap;
                if (map != null) {
                    map.onChunkLoaded(entry);
                }
            } else if (entry.archiveId == 4) {
                app.bitmap.TextureReader.load(entry.fileId, entry.data);
            }
        }
        if (regionIds != null && activeSceneJob == null) {
            for (int i = 0; i < regionIds.length; i++) {
                if (terrainFileIds[i] != -1 || objectFileIds[i] != -1) {
                    return;
                }
            }
            buildScene();
        }
        SceneBuilderJob job = activeSceneJob;
        if (job != null && job.tryApply(this)) {
            activeSceneJob = null;
            processingMap = false;
            mapLoaded = true;
            worldReady = true;
            loadStage = 2;
        }
    }

    /**
     * Builds the loaded region's scene on the game executor (TaskRunnable kind 7 steps the job until
     * it is ready); the job takes the region's files, so a failed build is not started again.
     */
    public final void buildScene() {
        int[][][] heights = new int[4][105][105];
        byte[][][] flags = new byte[4][104][104];
        Entity[] maps = { new Entity(), new Entity(), new Entity(), new Entity() };
        Camera scene = new Camera(heights, flags, baseX, baseY, true, false, false);
        SceneObjectManager placements = new SceneObjectManager(flags, heights);
        SceneBuilderJob job = new SceneBuilderJob(this);
        job.regionX = mapRegionX;
        job.regionY = mapRegionY;
        job.baseX = baseX;
        job.baseY = baseY;
        job.heightMap = regionIds;
        job.terrainData = terrainData;
        job.objectData = objectData;
        job.entities = maps;
        job.scene = scene;
        job.visualPlacements = placements;
        job.terrainBuilder = new MapRegionLoader(placements, scene, maps);
        job.objectLayout = heights;
        job.terrainCache = flags;
        regionIds = null;
        synchronized (activeSceneLock) {
            activeSceneJob = job;
        }
        SystemInfo.gameExecutor.execute(new TaskRunnable(this, job, 7));
    }

    /**
     * Runs the input tasks that the input processor queued, in order, then hands it at most one
     * finished tap; its dispatching flag is cleared afterwards, so the next tick can take another.
     */
    public final void processInput() {
        ObmedexInputProcessor input = FrameRenderer.session;
        if (input == null) {
            return;
        }
        synchronized (input) {
            Object task;
            while ((task = input.eventQueue.poll()) != null) {
                // A failing task is printed and the rest still run.
                try {
                    ((Runnable) task).run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            try {
                input.tryDispatchNext();
            } finally {
                input.dispatching = false;
            }
        }
    }

    /**
     * One client tick: a requested login, the game server's frames, the fetched files, the input, the
     * tasks handed to this thread, the markers when changed, then the account sessions.
     */
    public final void tick() {
        tickCount++;
        if (loginRequested) {
            login();
        }
        if (loggedIn) {
            readFrames();
        }
        processOnDemandQueue();
        // The scene on show places what its build left pending (models that came late, tile updates).
        SceneObjectManager placements = activePlacements;
        if (loadStage == 2 && placements != null && activeScene != null) {
            placements.drainPlacementQueue(this, activeScene, sceneEntities, false);
        }
        processInput();
        // Wheel, pinch and drag steps that nothing under the pointer took zoom the world camera out (positive) or in.
        if (scrollDelta != 0) {
            Camera.cameraZoom = Math.max(0, Camera.cameraZoom + scrollDelta);
            scrollDelta = 0;
            applyCamera();
        }
        // Held direction buttons turn the world camera (2048ths of a turn): 1 left, 2 right, 3 up, 4 down;
        // the pitch keeps to the range the flythrough paths use.
        if (buttonsHeld[1] != buttonsHeld[2] || buttonsHeld[3] != buttonsHeld[4]) {
            if (buttonsHeld[1] != buttonsHeld[2]) {
                Camera.yaw = Camera.yaw + (buttonsHeld[1] ? -24 : 24) & 2047;
            }
            if (buttonsHeld[3] != buttonsHeld[4]) {
                Camera.pitch = clamp(Camera.pitch + (buttonsHeld[3] ? 12 : -12), 128, 383);
            }
            applyCamera();
        }
        int[] event;
        while ((event = clientEvents.poll()) != null) {
            handleEvent(event[0], event[1], event[2]);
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
        synchronized (MarkerState.class) {
            if (MarkerState.dirty) {
                MarkerState.save();
            }
        }
        // The sea scene's ambient loops and bell follow the focused ship while the player is in the world and the
        // client has focus; the client has no volume setting, so they play at full volume.
        MaritimeSoundPlayer.update(shipWorld, 1.0F, loggedIn && hasFocus);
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
            // The worker's end stops the sea scene's sounds; no later tick will.
            MaritimeSoundPlayer.stopAll();
        }
    }

    /** SceneBuilderJob's clear phase: lets go of what the cursor picked in the scene being replaced; that scene stays on show until tryApply. */
    public final void resetScene() {
        hoverTarget = null;
        focusTarget = null;
    }

    /** Set while a view transition runs; a tap release ends it (TaskRunner kind 1). */
    public boolean transitionActive;
    /** Progress 0..1 of the running transition. */
    public float transitionProgress;

    /** The name of a skill id, "" for an id no training category names. */
    public static String skillName(int skill) {
        java.util.List<TrainingCategory> entries = getEntries(skill);
        return entries.isEmpty() ? "" : entries.get(0).title;
    }

    /** The training categories of a skill id; a skill no category names has none. */
    public static java.util.List<TrainingCategory> getEntries(int skill) {
        java.util.List<TrainingCategory> entries = new ArrayList<>();
        for (TrainingCategory category : TrainingCategory.values()) {
            if (category.skillId == skill) {
                entries.add(category);
            }
        }
        return entries;
    }

    /** The login request in flight and when it was sent (0 for none); a fresh verification cancels it. */
    public android.os.CancellationSignal loginRequest;
    public long loginRequestedAt;

    /** The verification screen's submit: the typed code goes with a fresh login. */
    public final void submitVerificationCode() {
        if (codeInput.isEmpty()) {
            return;
        }
        statusTitle = "Verifying...";
        statusMessage = "Please wait.";
        loginRequestedAt = System.currentTimeMillis();
        loginRequested = true;
        refreshVerificationScreen();
    }

    /** The config (varp) values the server sets; animations and scenery read them. */
    public final int[] configValues = new int[4000];
    /** View distance in tiles (10 gives a 96 px culling radius), and how entities are culled (cullingMode 1 culls). */
    public static int viewDistance = 10;
    public static boolean fastCulling, strictCulling;
    public static int cullingMode = 1;

    /** A scene built by this client is on show (told in the baked-animation fallback log). */
    public static boolean isNativeScene() {
        return activeScene != null;
    }

    /** Entities animate from baked GPU animations once the baked cache is up and the GPU path is not turned off. */
    public static boolean useBakedAnimations() {
        return app.mesh.BakedAnimationCache.initialized && !app.mesh.BakedAnimationCache.gpuDisabled
                && !app.mesh.BakedAnimationCache.cpuFallback;
    }

    /** The client's ambient of model lighting: 64, the base ItemDefinition and LocDefinition light their models with. */
    public static int getLightAmbient() {
        return 64;
    }

    // ---- Pointer input (app/input: PointerUp, PointerAction, ViewMoveTask, TileUpdateTask, WheelZoom, DrawTask) ----

    /** The paged list's menu stays open after a tap on its latch cell (PointerUp cell 2) until canClose lets it go. */
    public boolean menuLatched;
    /** The world camera's yaw and zoom (Camera.yaw, Camera.cameraZoom) kept when the list menu latched. */
    public int savedYaw, savedZoom;
    /** While set, taps on the paged list's cells are not acted on. */
    public boolean layoutFrozen;
    /** The paged list's side panel is open (cells 1 and 12 open it, 4 closes it). */
    public boolean panelOpen;
    /** Which of the list's two views is shown (cells 5 and 6); a switch goes back to page 0. */
    public boolean toggleState;
    /** The entry picked on the paged list: an id from its items, or a name from its alternate items. */
    public int selectedId = -1;
    public String selectedName;

    /** The type of the paged list on show, -1 with none; a release acts only on a list of this type. */
    public final int currentType() {
        return isPagedListShown() ? pagedList.type : -1;
    }

    /** The pointer that pressed the paged list moved or was let go at x, y: the mouse follows it. */
    public final void dispatchWidget(int pointer, int x, int y) {
        if (pointer == pressedPointerId) {
            mouseX = x;
            mouseY = y;
        }
    }

    /** The latched list menu may let go while no prompt or input dialog takes the input. */
    public final boolean canClose() {
        return !hasTextInput();
    }

    /** The world camera was moved back to the saved yaw and zoom: the scene is drawn again. */
    public static void applyCamera() {
        needsRedraw = true;
    }

    /** Hover state that PointerAction (action 3) works out on every pointer move. */
    public Widget hoveredWidget;
    public Widget placementWidget;
    public boolean hoverHighlighted, hoverPressed, hoverPinned;
    public int hoverTargetId = -1;
    public int hoverState;
    public boolean previewingPlacement, alternatePlacement, placementBusy, placementLocked;
    public int lastPlacedItemId = -1;

    /** No hover while the menu is open or a drag holds the pointer. */
    public final boolean isHoverSuppressed() {
        return menuOpen || dragLock != 0;
    }

    public final boolean canHoverAt(int x, int y) {
        return isHoverable(x, y) && !isOverOverlay(x, y);
    }

    /** Hover at x, y: the menu's options start again, and the widget under the point becomes the hover target. */
    public final void updateHover(int x, int y) {
        hoverAt(x, y);
        Widget widget = widgetAt(x, y);
        if (widget != null) {
            hoverTargetId = widget.id;
        }
    }

    /** The container widget the held item was picked up from, or null. */
    public final Widget heldWidget() {
        return heldItemSlot >= 0 ? heldContainer : null;
    }

    public Widget heldContainer;

    public static Widget widgetById(int id) {
        Widget[] all = Widget.widgets;
        return all != null && id >= 0 && id < all.length ? all[id] : null;
    }

    /** Where the last widgetAt found its widget: the widget's top-left corner on the screen. */
    public int hitX, hitY;

    /**
     * The deepest shown widget under x, y, looked for in the open interface, the dialog, the
     * overlay, the sidebar and the chat interface in that order; each root is drawn at the screen's
     * top-left and its children at childX, childY less the parent's scroll position.
     */
    public final Widget widgetAt(int x, int y) {
        int[] roots = { openInterfaceId, dialogInterfaceId, overlayInterfaceId, sidebarInterfaceId, chatInterfaceId };
        for (int root : roots) {
            Widget widget = widgetById(root);
            Widget hit = widget != null ? hitWidget(widget, 0, 0, x, y, 0) : null;
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    private Widget hitWidget(Widget widget, int left, int top, int x, int y, int depth) {
        if (widget.isHidden || depth > 32 || x < left || y < top || x >= left + widget.width || y >= top + widget.height) {
            return null;
        }
        if (widget.childIdList != null && widget.childX != null && widget.childY != null) {
            for (int i = widget.childIdList.length - 1; i >= 0; i--) {
                Widget child = widgetById(widget.childIdList[i]);
                if (child != null && child != widget && i < widget.childX.length && i < widget.childY.length) {
                    Widget hit = hitWidget(child, left + widget.childX[i], top + widget.childY[i] - widget.scrollPosition, x, y, depth + 1);
                    if (hit != null) {
                        return hit;
                    }
                }
            }
        }
        hitX = left;
        hitY = top;
        return widget;
    }

    /** A touch over an interface, but not over an item container (those take item drags). */
    public final boolean isOverPanel(int x, int y) {
        Widget widget = widgetAt(x, y);
        return widget != null && widget.itemIds == null;
    }

    /** Something under x, y scrolls: the widget there or one of its parents is taller inside than on screen. */
    public final boolean isOverScrollable(int x, int y) {
        Widget widget = widgetAt(x, y);
        for (int depth = 0; widget != null && depth < 32; depth++) {
            if (widget.scrollHeight > widget.height) {
                return true;
            }
            widget = widget.parentId != widget.id ? widgetById(widget.parentId) : null;
        }
        return false;
    }

    /**
     * The item slot under x, y of an item container (width columns by height rows of 32 px items,
     * itemSpacingX and itemSpacingY apart). In select mode 1 with nothing held, the item there is
     * picked up: heldItemSlot and selectedItemId name it. With an item held, the slot under the point
     * is the one hovered.
     */
    public final void selectAt(int x, int y) {
        mouseX = x;
        mouseY = y;
        Widget widget = widgetAt(x, y);
        if (widget == null || widget.itemIds == null || widget.width <= 0) {
            return;
        }
        int column = (x - hitX) / (32 + widget.itemSpacingX);
        int row = (y - hitY) / (32 + widget.itemSpacingY);
        int slot = row * widget.width + column;
        if (column >= widget.width || slot < 0 || slot >= widget.itemIds.length || widget.itemIds[slot] <= 0) {
            return;
        }
        if (heldItemSlot >= 0) {
            hoveredItemId = widget.itemIds[slot];
        } else if (selectMode == 1) {
            heldItemSlot = slot;
            heldContainer = widget;
            selectedItemId = widget.itemIds[slot];
        }
    }

    /**
     * Ends the press of a touch that became a drag: it no longer counts as a tap. code 0 means the
     * interface took the touch, 2 that it goes on as a plain pointer drag.
     */
    public final void releasePointer(int x, int y, int code) {
        pressTracking = false;
        mouseX = x;
        mouseY = y;
    }

    /** Placement preview (selected item 37000 over a 4 x 4 grid): no code in the tree lays out that grid. */
    public static boolean isPlaceable(Widget widget) {
        return widget != null && widget.itemIds != null;
    }

    public final void prepareGrid() {
    }

    public final int[] gridOrigin(int columns, int rows, Widget widget) {
        return new int[] { hitX, hitY };
    }

    public static boolean fitsAt(int originX, int originY, int x, int y, Widget widget) {
        return false;
    }

    public static Widget cellAt(int originX, int originY, int x, int y, Widget widget) {
        return null;
    }

    /** The touch scrolled something, so its release is no tap. */
    public boolean scrolled;
    public boolean widgetDragStarted, widgetScrolling;
    /** The open list's scroll offset, in pixels. */
    public int listScroll;
    /** The widget a touch scrolls (see ViewMoveTask), and the interface it belongs to. */
    public Widget scrollWidget;
    public int scrollInterfaceId = -1;

    public final int listItemCount() {
        return isPagedListShown() ? pagedList.count : 0;
    }

    /** The open list's rows are 22 px high. */
    public static int listContentHeight(int itemCount) {
        return itemCount * 22;
    }

    /** The list shows below a 129 px head (see PagedListLayout). */
    public static int listViewportHeight(int screenHeight) {
        return Math.max(0, screenHeight - 129);
    }

    public final int topInterfaceId() {
        return openInterfaceId;
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static boolean isScrollableInterface(int id) {
        return id != -1;
    }

    /** The drop dialog of a pending drag (pendingDrag; its Rect is the area dragged from). */
    public Rect dragArea;
    public Widget dropTarget;
    public int droppedVersion;
    public long dropTime;

    public final boolean isAreaVisible(Rect area) {
        return area != null && area.x < screenWidth && area.y < screenHeight && area.right() > 0 && area.bottom() > 0;
    }

    /** The drop dialog's option optionId (62648 + the row) for the drag of the given version goes to the client thread. */
    public final void sendDrop(int optionId, int version, Rect area) {
        sendMessage(optionId, version, 0);
    }

    public final void cancelDrag() {
        pendingDrag = null;
        dropTarget = null;
    }

    /** A popup on show takes the wheel. */
    public Object popupState;
    public int dragOffset;

    /** A widget was scrolled (by the wheel or a touch drag): it is drawn again. */
    public final void refreshScrollbar() {
        needsRedraw = true;
    }

    /**
     * A touch on an on-screen control of layout (ScreenLayout): phase 1 presses or moves, 2 lets
     * go, 0 and 3 end the gesture. Letting go over a control clicks there, as a mouse click on a
     * layer does (PointerUp).
     */
    public final void handlePointer(ScreenLayout layout, int pointer, int x, int y, int phase) {
        mouseX = x;
        mouseY = y;
        if (phase == 2 && pointer == 0 && layout.getSlotAt(x, y) != 0) {
            dispatchClick(x, y, 0, false);
        } else if (phase == 0 || phase == 3) {
            resetInteraction();
        }
    }
    /** World tile lookups are skipped while input is blocked. */
    public static boolean isInputBlocked() {
        GameClient client = instance;
        return client != null && client.inputBlocked;
    }

    /** With it, an edge-culled area outside a pinned light zone is hidden (SceneNode); off by default. */
    public static boolean useZoneClip;

    /** The idle camera flythrough (CameraPath): frames since its last jump, and the tile it looks at. */
    public static int frameCount;
    public int locationX, locationY;
    public final CameraPath cameraPath = new CameraPath(this);

    public final void setLocation(int x, int y) {
        locationX = x;
        locationY = y;
    }

    /** The scene is drawn again (the flythrough moved); the argument is the reason's code. */
    public final void requestRedraw(int reason) {
        needsRedraw = true;
    }
    /** The interface roots FrameRenderer prepares the models of on the first frame with an inventory panel. */
    public Widget mainPanel, sidePanel, inventoryPanel, overlayPanel;
    /** Cache fetches go to the fetch executor (false: on the calling thread); pinned model loads take the priority counter. */
    public static boolean asyncFetch = true;
    public static boolean prioritizeModels;
    /** Frame profiling and its level (2 applies the per-frame upload budget of RenderStats). */
    public static boolean isProfiling;
    public static int profileLevel;

    /** The NPCs in the client's NPC slots, null for an empty slot. */
    public final com.alrevia.obmedex.client.model.entity.NPC[] npcs = new com.alrevia.obmedex.client.model.entity.NPC[16384];

    public static com.alrevia.obmedex.client.model.entity.NPC getNpcBySlot(int slot) {
        GameClient client = instance;
        return client != null && slot >= 0 && slot < client.npcs.length ? client.npcs[slot] : null;
    }

    /** The player at a server index, null when none. */
    public static Player entityAt(int index) {
        GameClient client = instance;
        Player[] all = client != null ? client.players : null;
        return all != null && index >= 0 && index < all.length ? all[index] : null;
    }

    /** Seeds the client's private config values (ids 2100 on) from the widget archive's runtime; run once the widgets boot. */
    public static void applyRuntimeSettings(app.launcher.SpriteRegistry seed) {
        int[] values = (int[]) seed.data;
        GameClient client = instance;
        if (client != null && values != null) {
            System.arraycopy(values, 0, client.configValues, 2100, Math.min(values.length, client.configValues.length - 2100));
        }
    }

    /** Bumped for each catalog load; a load stores its result only while its version is still this one. */
    public long catalogGeneration;
    /** The last catalog loaded (or the fallback of a failed load: no levels, only version and time). */
    public SkillSnapshot worldCatalog;

    /**
     * Parses a catalog body, a JSON object whose "levels" array holds the six level slots (a number
     * for a valid slot, null for one without a value), into a snapshot stamped version, started at now.
     */
    public static SkillSnapshot parseWorldCatalog(String json, long version, long now) {
        if (json == null || json.length() > 32768) {
            return null;
        }
        app.buffer.JsonNode levels = new app.buffer.JsonParser().parse(json).get("levels");
        int[] values = new int[6];
        boolean[] valid = new boolean[6];
        for (int i = 0; levels != null && i < 6 && i < levels.size; i++) {
            app.buffer.JsonNode slot = levels.element(i);
            valid[i] = slot != null && slot.type == app.buffer.JsonNode.LONG;
            values[i] = valid[i] ? (int) slot.longValue : 0;
        }
        return new SkillSnapshot(version, now, values, valid);
    }
    /** The client's build flags (none set in this build). */
    public static final int FLAGS = 0;

    /** The map's entry for a map-function category: its icon, else its fallback name; null for a category it does not know. */
    public Object findLocDef(int categoryId) {
        if (categoryId < 0) {
            return null;
        }
        WidgetSprite[] icons = mapIcons;
        if (icons != null && categoryId < icons.length && icons[categoryId] != null) {
            return icons[categoryId];
        }
        String[] names = app.worldmap.WorldMapSection.featureNames;
        return categoryId < names.length ? names[categoryId] : null;
    }

    /** Draws a tile's wall as a light line on its side of the tile's 4x4 block in a 512x512 map image. */
    public void addTileLayer(Camera camera, int[] pixels, int y, int x, int level, boolean walls, boolean diagonals) {
        if (camera == null || level < 0 || level >= camera.tiles.length) {
            return;
        }
        world.TerrainTile tile = camera.tiles[level][x][y];
        if (tile == null || tile.wall == null) {
            return;
        }
        int type = tile.wall.config & 63, face = tile.wall.config >> 6 & 3;
        int px = x * 4 + 48, py = (103 - y) * 4 + 48, colour = 0xEEEEEE;
        if (walls && (type == 0 || type == 2)) {
            drawWallSide(pixels, px, py, face, colour);
            if (type == 2) {
                drawWallSide(pixels, px, py, face + 1 & 3, colour);
            }
        } else if (walls && type == 3) {
            // A corner post: face 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left.
            int cx = face == 1 || face == 2 ? px + 3 : px, cy = face >= 2 ? py + 3 : py;
            pixels[cy * 512 + cx] = colour;
        } else if (diagonals && type == 9) {
            for (int i = 0; i < 4; i++) {
                pixels[(py + (face == 0 || face == 2 ? 3 - i : i)) * 512 + px + i] = colour;
            }
        }
    }

    private static void drawWallSide(int[] pixels, int px, int py, int face, int colour) {
        for (int i = 0; i < 4; i++) {
            int cx = face == 0 ? px : face == 2 ? px + 3 : px + i;
            int cy = face == 1 ? py : face == 3 ? py + 3 : py + i;
            pixels[cy * 512 + cx] = colour;
        }
    }
    /** Side panels, footers and centring are mirrored (ScreenLayout); off in this build. */
    public static boolean rightToLeft;
    /** The settings screen's rows of paired -/+ controls (ids 58 + 2r and 59 + 2r, before the footer's 64). */
    public static final int[] settingRows = new int[3];

    /** The alert bit of a layout's status flags (bit 2 is the advice banner's). */
    public static int alertLevel(int statusFlags) {
        return statusFlags & 1;
    }

    /** A dialog of one column shows its two buttons stacked. */
    public static boolean isSimpleDialog(app.ui.DialogLayout dialog) {
        return dialog == null || dialog.columnCount <= 1;
    }

    /** The item screen (18) shows its action buttons while it holds an item. */
    public static boolean hasItemActions(int layoutMode, app.model.ItemState state) {
        return state != null && state.id >= 0 && state.count > 0;
    }
}
