/*
 * Connects the game client to the libGDX render thread. onCreate checks for an OpenGL 3.0 context
 * and reads saved settings from opengl.dat in the cache folder. It then sizes the UI and starts
 * the GameClient worker thread, so that this thread only renders. renderFrame draws one frame. It
 * handles held keys and the soft keyboard, then draws either the GL loading screen or the scene
 * passes (to the screen or through SceneScaleFbo), then two interface passes, then a pending
 * screenshot. Static profiling sums are shared across frames, and fullShutdown frees what onCreate
 * and the frames built, doing work only on its first call.
 */
package app.keyinput;

import android.opengl.GLES20;

import com.badlogic.gdx.graphics.g2d.Gdx2DPixmap;
import com.alrevia.obmedex.client.render.terrain.EventBus;
import com.alrevia.obmedex.client.render.terrain.GlTexture;
import com.alrevia.obmedex.client.render.terrain.InterfacePrimitiveRenderer;
import com.alrevia.obmedex.client.render.terrain.MeshSlot;
import com.alrevia.obmedex.client.render.terrain.ModelLoaderPool;
import com.alrevia.obmedex.client.render.terrain.ModelMeshCache;
import com.alrevia.obmedex.client.render.terrain.SceneScaleFbo;
import com.alrevia.obmedex.client.render.terrain.StaticAreaMesh;
import com.alrevia.obmedex.client.render.terrain.SunLighting;
import com.alrevia.obmedex.client.render.terrain.SunPosition;
import com.alrevia.obmedex.client.render.terrain.TerrainArea;
import com.alrevia.obmedex.client.render.terrain.TerrainAtlas;
import com.alrevia.obmedex.client.render.terrain.TerrainChunkAsync;
import com.alrevia.obmedex.client.render.terrain.TerrainChunkBuilder;
import com.alrevia.obmedex.client.render.terrain.TerrainMaterialTable;
import com.alrevia.obmedex.client.render.terrain.TerrainMeshDescriptor;
import com.alrevia.obmedex.client.render.terrain.TerrainModelRenderer;
import com.alrevia.obmedex.client.render.terrain.TerrainRenderer;
import com.alrevia.obmedex.client.render.terrain.TerrainUtil;
import com.alrevia.obmedex.client.render.terrain.ViewportState;
import com.alrevia.obmedex.client.render.terrain.WaterRenderer;

import app.animation.baked.BakedAnimationCache;
import app.animation.baked.TerrainTexturePool;
import app.loop.GameLoop;
import canvas.GlyphFont;
import app.loop.SoftwareCanvas;
import app.loop.TextureRaster;
import app.client.GameClient;
import app.client.MarkerState;
import client.Model;
import client.SettingsApplyTask;
import app.client.WidgetDefinition;
import effects.OverlayLayer;
import keybindings.KeyBindings;
import app.lighting.LightGrid;
import mesh.MeshHolder;
import app.runtime2.SeasonHelper;
import threadcache.ThreadLocalHolder;
import app.render.ObjectManager;
import world.SceneCamera;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

/**
 * Drives the client from the libGDX render thread: startup and settings
 * loading, per-frame rendering, screenshots and full shutdown.
 */
public final class ObmedexGdxBridge extends SignLink {

   /**
    * Created in onCreate together with the GameClient. renderFrame reads it each frame for key
    * polling and soft keyboard handling, and checks it for null first.
    */
   public static ObmedexInputProcessor imeHandler;
   /**
    * Any thread may set this to ask for a screenshot; volatile makes the write visible to the
    * render thread. saveScreenshot clears it before capturing, so one request leads to exactly one
    * attempt.
    */
   public static volatile boolean screenshotRequested;
   /**
    * Holds the bridge from the end of the GL check in onCreate until fullShutdown sets it back to
    * null, just before finishShutdown.
    */
   public static volatile ObmedexGdxBridge instance;
   /**
    * The prof* sums only grow on frames that expect the in-world scene. renderFrame turns them
    * into averages and sets them back to zero each time profFrameCount reaches 128.
    */
   public static long profFirstPassNanos;
   public static long profSecondPassNanos;
   public static long profPresentNanos;
   public static long profPrepNanos;
   public static long profUpdateNanos;
   public static long profTotalNanos;
   public static int profFrameCount;
   /**
    * True where SeasonHelper is not ready, or when the obmedex.deepFrameTrace system property is
    * true. It gates the 500-frame heartbeat and the 128-frame average report. The per-frame deep
    * trace reads the property again by itself and also needs SeasonHelper to be ready.
    */
   public static final boolean deepFrameTrace = !SeasonHelper.isReady() || Boolean.getBoolean("obmedex.deepFrameTrace");
   public int frameSerial;
   /**
    * Paired with keyboardPending: renderFrame clears that flag once more than 250 ms have passed
    * since this stamp, then renews the stamp.
    */
   public long lastKeyboardMillis;
   public boolean shutdownDone;
   public GameClient game;
   public j0.a_2 camera;
   public LoadingScreenRenderer loadingScreen;
   public long lastFrameTimeNanos;
   public long lastTraceMillis;
   public int firstFramesTraced;
   public boolean keyboardPending;
   public int queuedFrames;
   public final d0.e_2 camera2 = new d0.e_2();
   public final InterfacePrimitiveRenderer terrainPass = new InterfacePrimitiveRenderer();
   /**
    * Starts at -1 and then holds the scaled size that camera2 was last set up for. renderFrame
    * rebuilds camera2 whenever the current scaled size differs.
    */
   public int viewportWidth = -1;
   public int viewportHeight = -1;
   public final SceneScaleFbo sceneRenderer = new SceneScaleFbo();
   public long renderFrameCount = 0L;
   /**
    * No target that renderFrame computes lies outside 1 to 1000, so this starting value can never
    * match, and the first frame always logs its target.
    */
   public int lastTargetFps = Integer.MIN_VALUE;
   /**
    * Becomes true once the fonts are prewarmed. It stays false on every frame until the client's
    * boldFont exists.
    */
   public boolean prewarmed = false;
   /**
    * Counts frames drawn by renderLoadingScreen; only the first one is logged.
    */
   public long loadingFrames = 0L;
   /**
    * Passed to GameClient.finishShutdown at the end of fullShutdown. It stays -1 unless other code
    * assigns it.
    */
   public int exitStatus = -1;
   public final String[] launchArgs;

   public ObmedexGdxBridge(String[] launchArgs) {
      this.launchArgs = launchArgs;
   }

   /**
    * Chooses the size handed to SoftwareCanvas.updateScale and logs the choice with its source. A
    * failed display mode query only prints the error and leaves the display size at 0x0, which the
    * cases below then handle.
    */
   public static void applyUiScale() {
      int displayHeight = 0;
      int displayWidth = 0;
      try {
         Z.j_2 displayMode = i0.g_2.c.b();
         displayWidth = displayMode.b;
         displayHeight = displayMode.c;
      } catch (Throwable err) {
         err.printStackTrace();
      }

      Z.k_2 graphics = i0.g_2.c;
      int backBufferWidth = graphics.b_2;
      int backBufferHeight = graphics.c;
      int height;
      String source;
      int width;
      // When the back buffer fits inside the display mode, the display mode wins: a display of
      // 1920x1080 with a back buffer of 1280x720 gives 1920x1080 from "displayMode". Otherwise
      // each axis takes the larger value: a display of 1920x1080 with a back buffer of 2560x1440
      // gives 2560x1440 from "displayMode+backBuffer".
      if (backBufferWidth <= displayWidth && backBufferHeight <= displayHeight) {
         height = displayHeight;
         source = "displayMode";
         width = displayWidth;
      } else {
         width = Math.max(displayWidth, backBufferWidth);
         height = Math.max(displayHeight, backBufferHeight);
         source = "displayMode+backBuffer";
      }

      // Reached only when the choice above is not positive, such as a failed query (0x0) with a
      // 0x0 back buffer. Each axis then becomes at least 1, giving 1x1 from "windowFallback".
      if (width <= 0 || height <= 0) {
         width = Math.max(1, backBufferWidth);
         height = Math.max(1, backBufferHeight);
         source = "windowFallback";
      }

      // The same SeasonHelper.isReady() check also forces 3D rendering and lowers the pre-login
      // frame rate cap elsewhere in this class.
      boolean android = SeasonHelper.isReady();
      SoftwareCanvas.updateScale(width, height, android);
      System.out.println("[ObmedexGdxBridge] UiScale authoritative (create) \u2014 Client.scaled=" + GameClient.scaled
            + " android=" + android + " source=" + source + " displayMode=" + displayWidth + "x" + displayHeight
            + " backBuffer=" + backBufferWidth + "x" + backBufferHeight
            + " window=" + backBufferWidth + "x" + backBufferHeight);
   }

   /**
    * Runs startup in a fixed order. First the GL check, render defaults and saved settings; then
    * SignLink and cache setup, preferences, window settings and UI scale; then the GameClient and
    * its worker thread; last, the input processor and the captured GL strings. When the GL
    * requirement is not met it throws IllegalStateException before anything else is touched.
    */
   public final void onCreate() {
      // The render code needs an OpenGL 3.0 / OpenGL ES 3.0 context.
      Z.k_2 appGraph = i0.g_2.c;
      e0.f_2 glVersion = appGraph.g;
      // If the version object, the major-version test or either of the two other required objects
      // fails, startup is aborted. The message prints "unknown" when there is no version object at
      // all.
      if (glVersion == null || glVersion.a < 3 || appGraph.f == null || i0.g_2.j == null) {
         throw new IllegalStateException("Obmedex requires OpenGL 3.0 or OpenGL ES 3.0; found "
               + (glVersion == null ? "unknown" : (String) glVersion.c));
      }
      System.out.println("[ObmedexGdxBridge] graphics floor accepted: " + B1.k_2.w(glVersion.b) + " " + (String) glVersion.c);

      // Set only after the GL check passes, so a startup that throws leaves instance unchanged.
      instance = this;

      GameClient.colorMode = 0;

      ViewportState.applyDefaults();

      // These are defaults applied before the settings are read. The shadow, fog, lighting and
      // reflection flags are overwritten later whenever the file holds stored values for them.
      GameClient.resetRenderFlags();
      GameClient.shadowsEnabled = true;
      GameClient.fogEnabled = true;
      GameClient.lightingEnabled = true;
      GameClient.reflectionsEnabled = true;
      GameClient.setRenderDistance(GameClient.renderDistance);
      MarkerState.init();

      // opengl.dat is a fixed-order binary record: each value is read in sequence, so its position
      // in the file is what identifies it. When the file does not exist, nothing below runs,
      // including the newUser defaults and the final applyAudio.
      String opensDat = SignLink.getCachePath() + "opengl.dat";
      File opengl = new File(opensDat);
      if (opengl.exists()) {
         File settingsMarker = new File(SignLink.getCachePath() + "set");
         // newUser is decided before reading, from whether the "set" marker exists. When the
         // marker is absent, the defaults further down overwrite what the file held, and the
         // marker is then created.
         boolean newUser = !settingsMarker.exists();
         try (RandomAccessFile openGLSettings = new RandomAccessFile(opensDat, "rw")) {
            // The reads from here through colorMode have no guard of their own. An EOFException or
            // any other IOException in them jumps to the outer catch, which prints it and skips
            // every later field, settingsLoaded included.
            ViewportState.enabled = openGLSettings.readBoolean();
            TextureRaster.defaultEnabled = openGLSettings.readBoolean();
            ObjectManager.visible = openGLSettings.readBoolean();
            // Read and thrown away so the following fields stay at their positions; every bare
            // read below does the same.
            openGLSettings.readBoolean();
            GameClient.showFps = openGLSettings.readBoolean();
            TextureRaster.highDetail = openGLSettings.readBoolean();
            GameClient.showPing = openGLSettings.readBoolean();
            GameClient.roofsHidden = openGLSettings.readBoolean();
            GameClient.brightness = openGLSettings.readUnsignedByte();
            GameClient.fpsLimit = openGLSettings.readByte();
            // readByte is signed, so the stored range is -128 to 127 and only 127 reaches this
            // branch, which turns it into 1000. A positive int stored near the end of the file
            // replaces this value later.
            if (GameClient.fpsLimit >= 127) {
               GameClient.fpsLimit = 1000;
            }

            GameClient.autoRetaliate = openGLSettings.readBoolean();
            openGLSettings.readBoolean();
            GameClient.mouseCameraEnabled = openGLSettings.readBoolean();
            GameClient.shiftClickDrop = openGLSettings.readBoolean();
            GameClient.middleClickCamera = openGLSettings.readBoolean();
            GameClient.render3d = openGLSettings.readBoolean();
            if (SeasonHelper.isReady()) {
               GameClient.render3d = true;
            }

            GameClient.showGroundItems = openGLSettings.readBoolean();
            GameClient.highQuality = openGLSettings.readBoolean();
            // Derived from highQuality: true gives 0 and false gives 2. A quality byte stored near
            // the end of the file replaces it.
            GameClient.qualityMode = GameClient.highQuality ? 0 : 2;
            openGLSettings.readBoolean();
            GameClient.zoomLevel = openGLSettings.readByte();
            // The raw byte is only kept until GameClient sanitizes it.
            GameClient.zoomLevel = GameClient.sanitizedZoomLevel();
            GameClient.showHitsplats = openGLSettings.readBoolean();
            GameClient.showHealthBars = openGLSettings.readBoolean();
            GameClient.showNames = openGLSettings.readBoolean();
            GameClient.showTooltips = openGLSettings.readBoolean();
            GameClient.chatFilter = openGLSettings.readBoolean();
            openGLSettings.readBoolean();
            // Reached only when every unguarded read before it has succeeded.
            GameClient.settingsLoaded = true;
            GameClient.showXpDrops = openGLSettings.readBoolean();
            openGLSettings.readBoolean();
            GameClient.orbsMode = openGLSettings.readBoolean() ? 1 : 0;
            openGLSettings.readBoolean();
            GameClient.leftClickAttack = openGLSettings.readBoolean();
            GameClient.showItemNames = openGLSettings.readBoolean();
            GameClient.colorMode = openGLSettings.readByte();

            // Later entries may be missing from older files; each falls back to its current value.
            try {
               GameClient.soundEnabled = openGLSettings.readBoolean();
            } catch (Exception ignored) {
            }

            try {
               GameClient.musicEnabled = openGLSettings.readBoolean();
            } catch (Exception ignored) {
            }

            try {
               GameClient.ambientEnabled = openGLSettings.readBoolean();
            } catch (Exception ignored) {
            }

            try {
               // readUnsignedByte returns 0 to 255, and the clamp keeps 0 to 100, so a stored 180
               // becomes 100.
               GameClient.masterVolume = Math.max(0, Math.min(100, openGLSettings.readUnsignedByte()));
            } catch (Exception ignored) {
            }

            try {
               GameClient.cameraSpeed = GameClient.clampCameraSpeed(openGLSettings.readFloat());
            } catch (Exception ignored) {
            }

            try {
               // Clamped to 0 through 4, so a stored 7 becomes 4.
               GameClient.antiAliasing = Math.max(0, Math.min(4, openGLSettings.readUnsignedByte()));
            } catch (Exception ignored) {
            }

            try {
               GameClient.setTextureFilter(openGLSettings.readUnsignedByte());
            } catch (Exception ignored) {
            }

            try {
               // Stored with an offset of one and clamped to -1 through 4: a stored 0 gives -1, 3
               // gives 2, and anything above 5 gives 4.
               GameClient.anisotropy = Math.max(-1, Math.min(4, openGLSettings.readUnsignedByte() - 1));
            } catch (Exception ignored) {
            }

            try {
               GameClient.fontSize = GameClient.sanitizeFontSize(openGLSettings.readByte());
            } catch (Exception ignored) {
            }

            try {
               // Quality is clamped to 1 through 5, and the resolution is derived from it. An
               // explicit resolution stored further on replaces the derived one.
               GameClient.shadowQuality = Math.max(1, Math.min(5, openGLSettings.readUnsignedByte()));
               GameClient.shadowResolution = GameClient.shadowResolutionFor(GameClient.shadowQuality);
            } catch (Exception ignored) {
            }

            // Read both audio levels before applying them.
            int musicLevel = GameClient.musicLevel;
            int soundLevel = GameClient.soundLevel;
            // Each flag records whether its byte was actually read, so a missing level never
            // reaches an apply call.
            boolean audioHadAssetsRestored = false;
            try {
               musicLevel = Math.max(0, Math.min(4, openGLSettings.readUnsignedByte()));
               audioHadAssetsRestored = true;
            } catch (Exception ignored) {
            }

            boolean soundLevelRestored = false;
            try {
               soundLevel = Math.max(0, Math.min(4, openGLSettings.readUnsignedByte()));
               soundLevelRestored = true;
            } catch (Exception ignored) {
            }

            // A restored sound level goes through applySoundLevel; otherwise applyAudio runs with
            // the current levels. A restored music level is applied afterwards, followed by
            // another applyAudio. Example: a file holding the music byte but not the sound byte
            // runs applyAudio, then applyMusicLevel, then applyAudio again.
            if (soundLevelRestored) {
               GameClient.applySoundLevel(soundLevel, null);
            } else {
               GameClient.applyAudio();
            }

            if (audioHadAssetsRestored) {
               GameClient.applyMusicLevel(musicLevel, null);
               GameClient.applyAudio();
            }

            try {
               GameClient.hideChatEffects = openGLSettings.readBoolean();
            } catch (Exception ignored) {
            }

            // Remembered so that the cameraSmoothing entry near the end can fall back to
            // smoothCamera when that entry is missing.
            boolean smoothCameraLoaded;
            try {
               GameClient.smoothCamera = openGLSettings.readBoolean();
               smoothCameraLoaded = true;
            } catch (Exception ignored) {
               smoothCameraLoaded = false;
            }

            try {
               GameClient.setWindowMode(openGLSettings.readUnsignedByte(), null);
            } catch (Exception ignored) {
            }

            try {
               // A RuntimeException while creating or passing on the SettingsApplyTask is
               // swallowed separately. The vsync value stays read, and the remaining fields are
               // still read.
               GameClient.vsync = openGLSettings.readBoolean();

               try {
                  Z.d_2 application = i0.g_2.b;
                  if (application != null) {
                     application.b(new SettingsApplyTask());
                  }
               } catch (RuntimeException ignored) {
               }
            } catch (Exception ignored) {
            }

            try {
               // The signed byte goes straight to setRenderDistance and replaces the default
               // applied at the start of onCreate.
               GameClient.setRenderDistance(openGLSettings.readByte());
            } catch (Exception ignored) {
            }

            try {
               GameClient.uiOpacity = Math.max(0, Math.min(100, openGLSettings.readUnsignedByte()));
            } catch (Exception ignored) {
            }

            try {
               GameClient.setUiScaleOption(openGLSettings.readUnsignedByte());
            } catch (Exception ignored) {
            }

            try {
               GameClient.setChatScale(openGLSettings.readUnsignedByte());
            } catch (Exception ignored) {
            }

            try {
               GameClient.transparentChat = openGLSettings.readBoolean();
            } catch (Exception ignored) {
            }

            try {
               GameClient.setTransparentSidePanel(openGLSettings.readBoolean());
            } catch (Exception ignored) {
            }

            try {
               GameClient.showMinimapTooltip = openGLSettings.readBoolean();
            } catch (Exception ignored) {
            }

            try {
               GameClient.showOverheadText = openGLSettings.readBoolean();
            } catch (Exception ignored) {
            }

            try {
               GameClient.chatOpacity = Math.max(0, Math.min(100, openGLSettings.readUnsignedByte()));
            } catch (Exception ignored) {
            }

            try {
               GameClient.cursorSize = Math.max(1, Math.min(3, openGLSettings.readUnsignedByte()));
            } catch (Exception ignored) {
            }

            try {
               GameClient.setMinimapZoom(openGLSettings.readUnsignedByte(), null);
            } catch (Exception ignored) {
            }

            try {
               GameClient.setViewDistance(openGLSettings.readUnsignedByte(), null);
            } catch (Exception ignored) {
            }

            try {
               GameClient.showGridOverlay = openGLSettings.readBoolean();
            } catch (Exception ignored) {
            }

            try {
               GameClient.fullscreen = openGLSettings.readBoolean();
            } catch (Exception ignored) {
            }

            try {
               GameClient.chatRequiresFocus = openGLSettings.readBoolean();
            } catch (Exception ignored) {
            }

            try {
               GameClient.showPrayerGlow = openGLSettings.readBoolean();
            } catch (Exception ignored) {
            }

            try {
               GameClient.showRunEnergy = openGLSettings.readBoolean();
            } catch (Exception ignored) {
            }

            try {
               GameClient.showSpecBar = openGLSettings.readBoolean();
            } catch (Exception ignored) {
            }

            try {
               GameClient.privateChatFilter = openGLSettings.readBoolean();
            } catch (Exception ignored) {
               // When the file ends before this entry, the private filter copies the public
               // chatFilter value instead of keeping its own.
               GameClient.privateChatFilter = GameClient.chatFilter;
            }

            try {
               GameClient.showLoot = openGLSettings.readBoolean();
            } catch (Exception ignored) {
            }

            try {
               // Both volumes are signed bytes passed through GameClient.clampVolume.
               GameClient.effectsVolume = GameClient.clampVolume(openGLSettings.readByte());
            } catch (Exception ignored) {
            }

            try {
               GameClient.areaVolume = GameClient.clampVolume(openGLSettings.readByte());
            } catch (Exception ignored) {
            }

            try {
               GameClient.showClock = openGLSettings.readBoolean();
            } catch (Exception ignored) {
            }

            try {
               GameClient.showCoordinates = openGLSettings.readBoolean();
            } catch (Exception ignored) {
            }

            try {
               GameClient.showFpsGraph = openGLSettings.readBoolean();
            } catch (Exception ignored) {
            }

            try {
               GameClient.setSkyDetail(openGLSettings.readUnsignedByte(), null);
            } catch (Exception ignored) {
            }

            try {
               GameClient.setWaterDetail(openGLSettings.readUnsignedByte(), null);
            } catch (Exception ignored) {
            }

            try {
               GameClient.setTerrainDetail(openGLSettings.readUnsignedByte(), null);
            } catch (Exception ignored) {
            }

            try {
               // Discarded to keep the following entries at their positions.
               openGLSettings.readBoolean();
            } catch (Exception ignored) {
            }

            try {
               GameClient.showSplash = openGLSettings.readBoolean();
            } catch (Exception ignored) {
            }

            try {
               GameClient.bloomEnabled = openGLSettings.readBoolean();
            } catch (Exception ignored) {
            }

            try {
               GameClient.followCamera = openGLSettings.readBoolean();
            } catch (Exception ignored) {
            }

            try {
               // When this entry is present, it sets both cameraSmoothing and smoothCamera. When
               // it is missing, cameraSmoothing copies smoothCamera, which holds the earlier
               // stored value if that was read and its previous value otherwise.
               GameClient.cameraSmoothing = openGLSettings.readBoolean();
               GameClient.smoothCamera = GameClient.cameraSmoothing;
            } catch (Exception ignored) {
               if (smoothCameraLoaded) {
                  GameClient.cameraSmoothing = GameClient.smoothCamera;
               } else {
                  GameClient.cameraSmoothing = GameClient.smoothCamera;
               }
            }

            try {
               // Any non-zero byte becomes 1 and zero stays 0.
               GameClient.mouseButtons = openGLSettings.readUnsignedByte() != 0 ? 1 : 0;
            } catch (Exception ignored) {
            }

            try {
               openGLSettings.readUnsignedByte();
            } catch (Exception ignored) {
            }

            // touchMode is not stored; every load sets it to 0.
            GameClient.touchMode = 0;

            try {
               GameClient.stretchedMode = openGLSettings.readBoolean();
            } catch (Exception ignored) {
            }

            try {
               openGLSettings.readBoolean();
            } catch (Exception ignored) {
            }

            try {
               // Only a positive int replaces the byte-based fpsLimit, so a limit such as 240,
               // which a signed byte cannot hold, survives a restart. Zero or a negative value
               // keeps the earlier limit.
               int storedFpsLimit = openGLSettings.readInt();
               if (storedFpsLimit > 0) {
                  GameClient.fpsLimit = storedFpsLimit;
               }
            } catch (Exception ignored) {
            }

            try {
               // Sanitized, stored and applied straight away, overriding the value derived from
               // shadowQuality above.
               GameClient.shadowResolution = GameClient.sanitizeShadowResolution(openGLSettings.readInt());
               GameClient.applyShadowResolution(GameClient.shadowResolution);
            } catch (Exception ignored) {
            }

            try {
               GameClient.showWeather = openGLSettings.readBoolean();
            } catch (Exception ignored) {
            }

            try {
               TextureRaster.debugMode = openGLSettings.readBoolean();
            } catch (Exception ignored) {
            }

            try {
               GameClient.showRain = openGLSettings.readBoolean();
            } catch (Exception ignored) {
            }

            try {
               GameClient.showSnow = openGLSettings.readBoolean();
            } catch (Exception ignored) {
            }

            try {
               GameClient.showFogEffects = openGLSettings.readBoolean();
            } catch (Exception ignored) {
            }

            try {
               GameClient.showParticles = openGLSettings.readBoolean();
            } catch (Exception ignored) {
            }

            try {
               GameClient.showDynamicLights = openGLSettings.readBoolean();
            } catch (Exception ignored) {
            }

            try {
               GameClient.showAmbientOcclusion = openGLSettings.readBoolean();
            } catch (Exception ignored) {
            }

            try {
               GameClient.shadowsEnabled = openGLSettings.readBoolean();
            } catch (Exception ignored) {
            }

            try {
               GameClient.fogEnabled = openGLSettings.readBoolean();
            } catch (Exception ignored) {
            }

            try {
               GameClient.lightingEnabled = openGLSettings.readBoolean();
            } catch (Exception ignored) {
            }

            try {
               GameClient.reflectionsEnabled = openGLSettings.readBoolean();
            } catch (Exception ignored) {
            }

            // From here on only EOFException is caught. Running out of data sets the stated
            // default, while any other IOException goes to the outer catch.
            try {
               int storedQualityMode = openGLSettings.readUnsignedByte();
               // readUnsignedByte never returns a negative number, so only values above 2 fall
               // back to 0: a stored 3 becomes 0 and a stored 1 stays 1.
               GameClient.qualityMode = storedQualityMode < 0 || storedQualityMode > 2 ? 0 : storedQualityMode;
            } catch (EOFException ignored) {
            }

            // Three panel flags follow. A flag missing from the file becomes true, and once one
            // read hits the end, the rest do as well.
            for (int panel = 0; panel < 3; panel++) {
               boolean[] panelVisibility = GameClient.panelVisibility;
               try {
                  panelVisibility[panel] = openGLSettings.readBoolean();
               } catch (EOFException ignored) {
                  panelVisibility[panel] = true;
               }
            }

            // compactHud is the last entry. When it is missing it is forced to false rather than
            // left as it was.
            try {
               GameClient.compactHud = openGLSettings.readBoolean();
            } catch (EOFException ignored) {
               GameClient.compactHud = false;
            }

            openGLSettings.close();
         } catch (IOException err) {
            err.printStackTrace();
         }

         // Applied after reading, so these first-launch defaults win over whatever the file
         // stored. If creating the marker fails, newUser is true again on the next launch and the
         // same defaults are applied again.
         if (newUser) {
            ObjectManager.visible = true;
            GameClient.zoomLevel = 5;
            GameClient.brightness = 50;
            GameClient.fpsLimit = 60;
            GameClient.colorMode = 0;
            GameClient.chatFilter = true;
            GameClient.privateChatFilter = true;
            GameClient.effectsVolume = 20;
            GameClient.areaVolume = 20;

            try {
               if (settingsMarker.createNewFile()) {
                  System.out.println("Successfully set fresh client settings");
               }
            } catch (IOException err) {
               err.printStackTrace();
            }
         }

         // A dump needs both the settings-load trace flag and the file to still exist.
         if (GameClient.isTraceEnabled("settings-load") && opengl.exists()) {
            GameClient.dumpSettings();
         }

         // Runs once more after every field, including the newUser volumes, has been set.
         GameClient.applyAudio();
      }

      try {
         InetAddress.getLoopbackAddress();
         // A failure in the loopback lookup or in SignLink.init is printed, and startup carries
         // on.
         SignLink.init();
      } catch (Exception err) {
         err.printStackTrace();
      }

      // Reading the table makes sure the terrain renderer class is initialised here.
      int[] colorTable = TerrainRenderer.colorTable;
      // Initialised at most once; its own initialized flag guards the call.
      if (!BakedAnimationCache.initialized) {
         BakedAnimationCache.initialize();
      }
      GameClient.loadPreferences();

      // Where SeasonHelper is ready, 3D rendering is forced and window settings are left alone.
      // Elsewhere, window settings are applied only when fullscreen is off.
      if (SeasonHelper.isReady()) {
         GameClient.render3d = true;
      } else if (!GameClient.fullscreen) {
         GameClient.applyWindowSettings(null);
      }

      // Called after preferences and window settings are applied and before the GameClient is
      // created.
      applyUiScale();

      // fullscreen ends up false on both branches, whatever value was stored.
      if (GameClient.fullscreen) {
         if (SeasonHelper.isReady()) {
            GameClient.fullscreen = false;
         } else {
            GameClient.fullscreen = false;
         }
      }

      String[] args = this.launchArgs;
      if (args.length > 5) {
         String username = args[3];
         String password = args[4];
         String lastUser = args[5];
      }

      // The client runs its logic on its own worker thread; this thread only renders.
      this.game = new GameClient();
      int clientWidth = GameClient.clientWidth;
      int clientHeight = GameClient.clientHeight;
      GameClient.clientWidth = clientWidth;
      GameClient.clientHeight = clientHeight;
      // The worker is created and started only when workerStarted is false. The check is made
      // while holding the GameClient's monitor.
      synchronized (this.game) {
         if (!this.game.workerStarted) {
            this.game.workerThread = new Thread(this.game, "Obmedex-client-worker");
            this.game.workerThread.start();
         }
      }

      // Touching the holder initialises its class on this thread.
      ThreadLocal threadLocal = ThreadLocalHolder.current;
      // camera gets a fresh object with d set to 1.0. It is separate from camera2, which
      // renderFrame sets up from the scaled surface size for the interface passes.
      d0.e_2 viewportCamera = new d0.e_2();
      j0.a_2 screenViewport = new j0.a_2();
      Object vectorConstant = f0.h_2.e;
      screenViewport.d = 1.0F;
      screenViewport.a = viewportCamera;
      this.camera = screenViewport;
      // The same processor is kept in imeHandler, which renderFrame reads each frame for key and
      // soft keyboard handling.
      ObmedexInputProcessor inputProcessor = imeHandler = new ObmedexInputProcessor(this.game);
      i0.g_2.e.g(inputProcessor);

      // Cache the GL strings for later display.
      try {
         String capturedRenderer = GLES20.glGetString(GLES20.GL_RENDERER);
         String capturedVendor = GLES20.glGetString(GLES20.GL_VENDOR);
         String capturedVersion = GLES20.glGetString(GLES20.GL_VERSION);
         // A null string keeps whatever value GameClient already held. Any throwable during the
         // capture is only printed.
         if (capturedRenderer != null) GameClient.glRenderer = capturedRenderer;
         if (capturedVendor != null) GameClient.glVendor = capturedVendor;
         if (capturedVersion != null) GameClient.glVersion = capturedVersion;
         System.out.println("[ObmedexGdxBridge] GL cached \u2014 renderer='" + GameClient.glRenderer + "' vendor='"
               + GameClient.glVendor + "' version='" + GameClient.glVersion + "'");
      } catch (Throwable capErr) {
         capErr.printStackTrace();
      }

      System.out.println("[ObmedexGdxBridge] create() complete \u2014 " + GameClient.clientWidth + "x"
            + GameClient.clientHeight + " \u2014 worker thread spawned, input bridge wired.");
   }

   /** Releases all game-owned GPU resources and clears the renderer caches. */
   public final void fullShutdown() {
      // shutdownDone turns every call after the first into a no-op.
      if (this.shutdownDone) {
         return;
      }
      this.shutdownDone = true;

      // The game loop flag is dropped and the client is shut down before any GPU object is freed.
      GameLoop.running = false;

      GameClient client = this.game;
      if (client != null) {
         client.shutdown();
      }

      // shuttingDown stays set for the whole teardown and is cleared near the end. While it is
      // set, renderFrame's static build step only counts a skip instead of submitting work.
      EventBus.shuttingDown = true;
      EventBus.shutdownReason = "full-shutdown";

      TerrainRenderer.shutdown();

      EventBus.cancelPending();

      // Under queueLock, the upload and release queues are emptied and get fresh batches of 256
      // and 8 slots, and the byte count and busy flag are reset.
      synchronized (EventBus.queueLock) {
         EventBus.uploadQueue.clear();
         EventBus.uploadBatch = new ArrayList<>(256);
         EventBus.pendingReleases.clear();
         EventBus.releaseBatch = new ArrayList<>(8);
         EventBus.queuedBytes = 0;
         EventBus.queueBusy = false;
      }

      // While holding textureLock, the fallback texture and every texture in each array of
      // textureArrays are deleted, and then the map is cleared.
      synchronized (EventBus.textureLock) {
         EventBus.deleteTexture(EventBus.fallbackTexture);
         EventBus.fallbackTexture = null;
         EventBus.clearTextureCache();
         for (d0.i_2[] textures : (Collection<d0.i_2[]>) EventBus.textureArrays.values()) {
            for (d0.i_2 texture : textures) {
               EventBus.deleteTexture(texture);
            }
         }
         EventBus.textureArrays.clear();
      }

      synchronized (EventBus.poolLock) {
         for (TerrainTexturePool pool : (ArrayList<TerrainTexturePool>) EventBus.texturePools) {
            // Pools that were never allocated are skipped. Allocated pools free both texture ids
            // and both pixel buffers and are put back to the unallocated state, and then the list
            // is cleared.
            if (!pool.allocated) {
               continue;
            }
            EventBus.deleteGlObject(6, pool.textureId);
            EventBus.deleteGlObject(6, pool.secondaryTextureId);
            TerrainTexturePool.release(pool.pixels);
            TerrainTexturePool.release(pool.secondaryPixels);
            pool.pixels = null;
            pool.secondaryPixels = null;
            pool.allocated = false;
            pool.textureId = 0;
            pool.secondaryTextureId = 0;
         }
         EventBus.texturePools.clear();
      }

      // The overlay's texture and mesh are released only when present, and its remaining fields
      // are emptied.
      OverlayLayer overlay = TerrainRenderer.overlayLayer;
      overlay.batch.b = 0;
      d0.d_2 overlayTexture = overlay.texture;
      if (overlayTexture != null) {
         EventBus.disposeTexture(overlayTexture);
         overlay.texture = null;
      }

      e0.j_2 overlayMesh = overlay.mesh;
      if (overlayMesh != null) {
         overlayMesh.p();
         overlay.mesh = null;
      }

      overlay.source = null;
      overlay.pending.b();
      overlay.indices = new int[0];
      overlay.name = "";
      overlay.loaded = false;

      // Queued draws and their vertex, index and draw counts are zeroed before the mesh slots are
      // dropped.
      TerrainRenderer.drawQueue.clear();
      TerrainRenderer.pendingBatch.b = 0;
      TerrainRenderer.queuedDrawCount = 0;
      TerrainRenderer.queuedVertexCount = 0;
      TerrainRenderer.queuedIndexCount = 0;
      TerrainRenderer.visibleSlots.clear();

      // Each slot's texture goes through releaseTexture before the list is cleared. lastLodLevel
      // is set back to Integer.MIN_VALUE, and the shadow texture is released only when present.
      ArrayList meshSlots = TerrainRenderer.meshSlots;
      for (MeshSlot slot : (ArrayList<MeshSlot>) meshSlots) {
         EventBus.releaseTexture(slot.texture);
      }
      meshSlots.clear();
      TerrainRenderer.meshSlotCount = 0;
      TerrainRenderer.lastLodLevel = Integer.MIN_VALUE;
      d0.d_2 shadowTexture = TerrainRenderer.shadowTexture;
      if (shadowTexture != null) {
         EventBus.releaseTexture(shadowTexture);
      }
      TerrainRenderer.shadowTexture = null;
      TerrainRenderer.shadowTextureSize = 0;

      // Every atlas pool, the model atlas and the item atlas are reset.
      for (TerrainAtlas atlas : EventBus.atlasPools) {
         atlas.reset();
      }
      EventBus.modelAtlas.reset();
      EventBus.itemAtlas.reset();

      TerrainMaterialTable.clear();

      TerrainUtil.reset();

      // Under the LightGrid lock, the light buffer is deleted only when its id is non-zero, and
      // the grid is then marked disposed.
      LightGrid lights = LightGrid.INSTANCE;
      synchronized (lights) {
         int bufferId = lights.bufferId;
         if (bufferId != 0) {
            EventBus.deleteGlObject(0, bufferId);
            lights.bufferId = 0;
         }
         lights.disposed = true;
      }

      // The async chunk state, the model mesh cache and the pending static uploads are shut down,
      // reset and flushed, all with the "full-shutdown" reason.
      EventBus.chunkAsync.shutdown("full-shutdown");
      ModelMeshCache.reset("full-shutdown");
      ModelMeshCache.flush();

      StaticAreaMesh.processUploads();

      // Every index of glSlots is released.
      for (int slot = 0; slot < EventBus.glSlots.length; slot++) {
         EventBus.releaseSlot(slot);
      }

      // The reset and shutdown flags are cleared last, so a reset queued before shutdown is not
      // acted on by the next renderFrame.
      EventBus.resetAllPending = false;
      EventBus.resetAllReason = null;
      EventBus.resetModelsPending = false;
      EventBus.resetModelsReason = null;
      EventBus.shuttingDown = false;
      EventBus.shutdownReason = null;

      SunLighting.reset();

      // The loading screen's font is dropped along with the screen itself. A later
      // renderLoadingScreen creates a fresh one.
      LoadingScreenRenderer screen = this.loadingScreen;
      if (screen != null) {
         screen.textLayer.font = null;
         this.loadingScreen = null;
      }

      this.terrainPass.dispose();

      // The scene FBO drops its buffers, its color and depth textures and both quad meshes, each
      // only when present, and is marked neither ready nor bound.
      SceneScaleFbo fbo = this.sceneRenderer;
      fbo.releaseBuffers();
      d0.d_2 colorTexture = fbo.colorTexture;
      if (colorTexture != null) {
         EventBus.disposeTexture(colorTexture);
         fbo.colorTexture = null;
      }

      GlTexture depthTexture = fbo.depthTexture;
      if (depthTexture != null) {
         depthTexture.dispose();
         fbo.depthTexture = null;
      }

      MeshHolder primaryQuad = fbo.primaryQuad;
      e0.j_2 primaryMesh = primaryQuad.mesh;
      if (primaryMesh != null) {
         primaryMesh.p();
         primaryQuad.mesh = null;
      }

      MeshHolder secondaryQuad = fbo.secondaryQuad;
      e0.j_2 secondaryMesh = secondaryQuad.mesh;
      if (secondaryMesh != null) {
         secondaryMesh.p();
         secondaryQuad.mesh = null;
      }

      fbo.ready = false;
      fbo.bound = false;

      // instance is cleared before finishShutdown receives exitStatus.
      instance = null;

      GameClient.finishShutdown(this.exitStatus);
   }

   /** Takes a pending screenshot, if one was requested. */
   public final void saveScreenshot() {
      // The flag is cleared before the capture, so a capture that throws is printed and reported
      // through pushMessage once, not retried on every frame.
      if (!screenshotRequested) {
         return;
      }
      screenshotRequested = false;
      try {
         takeScreenshot();
      } catch (Throwable err) {
         System.err.println("[ObmedexGdxBridge] taking screenshot failed:");
         err.printStackTrace();
         if (this.game != null) {
            this.game.pushMessage("Unable to take screenshot.");
         }
      }
   }

   /**
    * Prints one [FRAMEPROF-GL-DEEP] line. It holds the frame's phase timings, converted from
    * nanoseconds to milliseconds, static-area and model-cache counts, and the state strings from
    * SunLighting, TerrainRenderer and WaterRenderer. renderFrame's deep trace is the only caller.
    */
   public final void logFrameProfile(String reason, long frameNanos, boolean sceneVisible, boolean renderedToOffscreen,
         boolean loadingScreenShown, int skyColor, long clearNanos, long bridgeNanos, long fboBeginNanos,
         long terrainNanos, long obmedexNanos, long waterNanos, long drainNanos, long outlineNanos,
         long compositeNanos, long hudNanos, long ifaceNanos) {
      // Counted under StaticAreaMesh.lock. An area counts as ready when it has descriptors, has a
      // mesh (its own, or one found in meshes by its key), its builder was not skipped, and that
      // mesh reports needsRebuild for the builder.
      int activeStaticAreas = StaticAreaMesh.compiledCount();
      int readyStaticAreas;
      synchronized (StaticAreaMesh.lock) {
         i0.v_2 iterator = StaticAreaMesh.areas.h();
         readyStaticAreas = 0;
         while (iterator.hasNext()) {
            TerrainArea area = (TerrainArea) iterator.next();
            if (area == null || area.descriptors.isEmpty()) {
               continue;
            }
            StaticAreaMesh mesh = area.mesh;
            if (mesh == null) {
               mesh = (StaticAreaMesh) StaticAreaMesh.meshes.c(area.key);
            }
            if (mesh == null) {
               continue;
            }
            // Built with false here, whereas renderFrame's submit path uses true. A prebuilt
            // builder is taken as it is; otherwise every non-null descriptor is added.
            TerrainChunkBuilder builder = new TerrainChunkBuilder(area, false);
            if (!builder.prebuilt) {
               for (int index = 0; index < area.descriptors.size(); index++) {
                  TerrainMeshDescriptor desc = (TerrainMeshDescriptor) area.descriptors.get(index);
                  if (desc != null) {
                     builder.add(desc);
                  }
               }
            }
            if (!builder.skipped && mesh.needsRebuild(builder)) {
               readyStaticAreas++;
            }
         }
      }

      int pendingStaticAreas = StaticAreaMesh.pendingCount();
      int cachedStaticAreas = StaticAreaMesh.cachedCount();
      int modelCacheSize = ModelMeshCache.cacheSize();
      int modelMisses = ModelMeshCache.missCount();
      TerrainChunkAsync chunkAsync = EventBus.chunkAsync;
      // Lighting timings are in nanoseconds and are divided by 1E06 for milliseconds, so 2,500,000
      // ns prints as 2.5.
      String terrainState = String.format(Locale.US,
            "total=%.1f rebuild=%s reason=%s shader=%.1f collectTex=%.1f atlas=%.1f floorBlend=%.1f buildFloor=%.1f meshUpload=%.1f dynUpload=%.1f projection=%.1f shadow=%.1f shadowDraws=%d draw=%.1f verts=%d staticBlocked=%d texIds=%d floorBlend=%s planes=%d..%d window=%d..%d,%d..%d androidFast=%s a2c=%s shadowsReady=%s",
            SunLighting.totalNanos / 1E06,
            SunLighting.rebuilt,
            SunLighting.rebuildReason,
            SunLighting.shaderNanos / 1E06,
            SunLighting.collectTexNanos / 1E06,
            SunLighting.atlasNanos / 1E06,
            SunLighting.floorBlendNanos / 1E06,
            SunLighting.buildFloorNanos / 1E06,
            SunLighting.meshUploadNanos / 1E06,
            SunLighting.dynUploadNanos / 1E06,
            SunLighting.projectionNanos / 1E06,
            SunLighting.shadowNanos / 1E06,
            SunLighting.shadowDraws,
            SunLighting.drawNanos / 1E06,
            chunkAsync.vertexCount,
            0,
            SunLighting.textureIdCount,
            chunkAsync.floorBlendEnabled,
            SunLighting.minPlane,
            SunLighting.maxPlane,
            SunLighting.windowMinX,
            SunLighting.windowMaxX,
            SunLighting.windowMinY,
            SunLighting.windowMaxY,
            SunLighting.androidFast,
            Boolean.FALSE,
            SunLighting.shadowsReady());
      String obmedexState = TerrainRenderer.describeState();
      String waterState = WaterRenderer.describeState();

      // Yaw and pitch are masked with 0x7ff, which keeps the printed values in 0 to 2047. The sky
      // colour keeps its low 24 bits for a six-digit hex value.
      System.out.println(String.format(Locale.US,
            "[FRAMEPROF-GL-DEEP] reason=%s frame=%d fps=%d total=%.1fms native=%s fbo=%s loading=%s sceneScale=%s/%.2f sky=#%06x base=(%d,%d) plane=%d cam=(%d,%d,%d) yaw=%d pitch=%d loadStage=%d processMap=%s | clear=%.1f bridge=%.1f fboBegin=%.1f terrain=%.1f obmedex=%.1f translucent=%.1f water=%.1f terrainDrain=%.1f outline=%.1f composite=%.1f hud=%.1f iface=%.1f | static cache=%d active=%d ready=%d pending=%d modelCache=%d modelMiss=%d | presentation{%s} | terrain{%s} | obmedex{%s} | water{%s}",
            reason,
            this.renderFrameCount,
            i0.g_2.c.m,
            frameNanos / 1E06,
            sceneVisible,
            renderedToOffscreen,
            loadingScreenShown,
            Boolean.TRUE,
            ViewportState.sceneScale,
            skyColor & 0xffffff,
            GameClient.baseX,
            GameClient.baseY,
            GameClient.plane,
            SceneCamera.cameraX,
            SceneCamera.cameraY,
            SceneCamera.cameraZ,
            SceneCamera.yaw & 0x7ff,
            SceneCamera.pitch & 0x7ff,
            GameClient.loadStage,
            GameClient.processMap,
            clearNanos / 1E06,
            bridgeNanos / 1E06,
            fboBeginNanos / 1E06,
            terrainNanos / 1E06,
            obmedexNanos / 1E06,
            0L / 1E06,
            waterNanos / 1E06,
            drainNanos / 1E06,
            outlineNanos / 1E06,
            compositeNanos / 1E06,
            hudNanos / 1E06,
            ifaceNanos / 1E06,
            cachedStaticAreas,
            activeStaticAreas,
            readyStaticAreas,
            pendingStaticAreas,
            modelCacheSize,
            modelMisses,
            GameClient.presentationStatus,
            terrainState,
            obmedexState,
            waterState));
   }

   /** Sleeps as needed to hold the foreground frame-rate target. */
   public final void limitFrameRate() {
      // No sleep happens here; the stored stamp is cleared, so the next call starts a fresh
      // measurement.
      if (i0.g_2.b == null) {
         this.lastFrameTimeNanos = 0L;
         return;
      }

      int configuredFps = GameClient.fpsLimit;
      boolean inGame = GameClient.loggedIn;
      int fpsLimit;
      // Uses the same target as renderFrame: a positive limit capped at 1000, otherwise 60. Before
      // login it is capped again, at 30 where SeasonHelper is ready and at 60 elsewhere. Example:
      // a limit of 144 before login gives 60 where SeasonHelper is not ready.
      if (configuredFps > 0) {
         fpsLimit = Math.min(configuredFps, 1000);
      } else {
         fpsLimit = 60;
      }
      if (!inGame) {
         fpsLimit = Math.min(fpsLimit, SeasonHelper.isReady() ? 30 : 60);
      }

      long nowNanos = System.nanoTime();
      long lastFrame = this.lastFrameTimeNanos;
      // The first call has no previous frame, so it only records a stamp. At 60 fps the budget is
      // 16,666,666 ns; with 10 ms already gone, remaining is 6,666,666 ns, so the sleep is 6 ms
      // plus 666,666 ns.
      if (lastFrame != 0L) {
         long remaining = 1000000000L / fpsLimit - (nowNanos - lastFrame);
         if (remaining > 0L) {
            try {
               Thread.sleep(remaining / 1000000L, (int) (remaining % 1000000L));
            } catch (InterruptedException ex) {
               // An interrupt ends the sleep early, and the interrupt status is set again for the
               // caller.
               Thread.currentThread().interrupt();
            }
         }
      }
      // The stamp is taken after sleeping, so the next budget is measured from the wake-up.
      this.lastFrameTimeNanos = System.nanoTime();
   }

   /** Renders one frame: input, scene passes, interface passes and profiling. */
   public final void renderFrame() {
      long frameStart = System.nanoTime();
      Z.k_2 graphics = i0.g_2.c;
      // The viewport is set to the whole back buffer before any clear or draw.
      ViewportState.setViewport(0, 0, graphics.b_2, graphics.c);

      int configuredFps = GameClient.fpsLimit;
      boolean loggedIn = GameClient.loggedIn;
      int targetFps;
      if (configuredFps > 0) {
         targetFps = Math.min(configuredFps, 1000);
      } else {
         targetFps = 60;
      }
      if (!loggedIn) {
         targetFps = Math.min(targetFps, SeasonHelper.isReady() ? 30 : 60);
      }
      // Logs only when the target changes. Every computed target lies in 1 to 1000, so the
      // Integer.MIN_VALUE start makes the first frame log.
      if (targetFps != this.lastTargetFps && i0.g_2.c != null) {
         this.lastTargetFps = targetFps;
         System.out.println("[ObmedexGraphicsPolicy] foregroundFps=" + targetFps + " configured=" + GameClient.fpsLimit
               + " loggedIn=" + GameClient.loggedIn);
      }

      TerrainRenderer.frameTick++;
      // The step is 50 times i0.g_2.c.j, clamped to 0.01 through 5: 0.02 gives 1.0, while 0.2
      // gives 10 and is cut to 5.
      TerrainRenderer.animationStep = TerrainRenderer.clamp(i0.g_2.c.j * 50.0F, 0.01F, 5.0F);

      // keyboardPending is cleared once more than 250 ms have passed since lastKeyboardMillis, and
      // the stamp is renewed.
      if (this.keyboardPending && System.currentTimeMillis() - this.lastKeyboardMillis > 250L) {
         this.keyboardPending = false;
         this.lastKeyboardMillis = System.currentTimeMillis();
      }

      ObmedexInputProcessor input = imeHandler;
      if (input != null) {
         GameClient client = input.client;
         if (client != null) {
            // Without focus, every binding is released and directions 1 to 4 are let go, so
            // nothing stays held while focus is away.
            if (!client.hasFocus) {
               KeyBindings.releaseAll(client);
               for (int direction = 1; direction <= 4; direction++) {
                  client.releaseDirection(direction);
               }
            } else {
               // With focus, the bindings are polled. Only where SeasonHelper is ready, pressed
               // key codes 34, 35, 36 and 37 press directions 3, 4, 1 and 2; for example, a
               // pressed 36 presses direction 1.
               KeyBindings.poll();
               for (int index = 0; index < KeyBindings.count; index++) {
                  if (KeyBindings.pressed[index]) {
                     int keyCode = KeyBindings.keyCodes[index];
                     if (keyCode >= 34 && keyCode <= 37 && SeasonHelper.isReady()) {
                        int direction;
                        switch (keyCode) {
                           case 34:
                              direction = 3;
                              break;
                           case 35:
                              direction = 4;
                              break;
                           case 36:
                              direction = 1;
                              break;
                           case 37:
                              direction = 2;
                              break;
                           default:
                              direction = 0;
                              break;
                        }
                        if (direction > 0) {
                           client.pressDirection(direction);
                        }
                     }
                  }
               }
               // While a widget takes text input, all four directions and key codes 37 to 40 are
               // released. Otherwise, with the processor enabled, pollArrowKey links codes 21, 22,
               // 19 and 20 to directions 1 to 4.
               if (client.isWidgetInputActive()) {
                  for (int direction = 1; direction <= 4; direction++) {
                     client.releaseDirection(direction);
                  }
                  client.releaseKey(37);
                  client.releaseKey(39);
                  client.releaseKey(38);
                  client.releaseKey(40);
               } else if (input.enabled) {
                  input.pollArrowKey(21, 1);
                  input.pollArrowKey(22, 2);
                  input.pollArrowKey(19, 3);
                  input.pollArrowKey(20, 4);
               }
            }
         }

         // Show or hide the soft keyboard to follow the client's text input state.
         ObmedexInputProcessor ime = imeHandler;
         if (ime.enabled) {
            GameClient imeClient = ime.client;
            if (imeClient != null) {
               boolean loginFocus;
               // loginFocus can only be true before login, off login screen 1, with a login form
               // present. It then follows the dialog's text focus when the dialog is open, and the
               // form's focus otherwise.
               if (!GameClient.loggedIn && imeClient.loginScreen != 1 && imeClient.loginForm != null) {
                  if (imeClient.loginDialog.isOpen()) {
                     loginFocus = imeClient.loginDialog.isTextFocused();
                  } else {
                     loginFocus = imeClient.loginForm.isFocused();
                  }
               } else {
                  loginFocus = false;
               }

               GameClient promptClient = ime.client;
               boolean messagePrompt = promptClient.messagePromptOpen;
               // An open message prompt, an open prompt, a non-zero inputDialogType or active
               // widget input each counts as a prompt.
               boolean promptActive = messagePrompt || promptClient.promptOpen || promptClient.inputDialogType != 0
                     || promptClient.isWidgetInputActive();
               boolean chatFocused = ime.client.isChatFocused();
               // With debugLogging on, every 50th pass through here prints a heartbeat.
               if (ObmedexInputProcessor.debugLogging && ++ime.heartbeatCount % 50 == 0) {
                  System.out.println("[ObmedexIME] heartbeat loginFocus=" + loginFocus + " prompt=" + ime.client.promptOpen
                        + " inputDialog=" + ime.client.inputDialogType + " chat=" + chatFocused + " visible="
                        + SoftKeyboard.visible);
               }

               if (promptActive) {
                  GameClient shownClient = ime.client;
                  shownClient.chatTyping = false;
                  ime.promptFlag = messagePrompt;
                  // chatTyping is cleared on every prompt frame. The keyboard is shown again when
                  // it is not shown yet or when the dialog type has changed, so moving between
                  // dialogs reloads the starting text.
                  if (!ime.keyboardShown || ime.shownDialogType != shownClient.inputDialogType) {
                     ime.keyboardShown = true;
                     ime.shownDialogType = shownClient.inputDialogType;
                     System.out.println("[ObmedexIME] prompt open -> show keyboard");
                     GameClient textClient = ime.client;
                     // Starting text before login is the login dialog text when that has text
                     // focus, or the form text when the dialog is closed. After login with no
                     // message prompt, it is the active widget line, or promptInput for an open
                     // prompt or dialog type 4, or dialogInput for types 1, 2, 5 and 6. Otherwise
                     // it is the chat input, when that is visible and, if chatRequiresFocus is
                     // set, focused. All other cases keep the empty text.
                     String text = "";
                     if (!GameClient.loggedIn && textClient.loginForm != null) {
                        if (textClient.loginDialog.isTextFocused()) {
                           text = textClient.loginDialogText;
                        } else if (!textClient.loginDialog.isOpen()) {
                           text = textClient.loginForm.getText();
                        }
                     } else if (!textClient.messagePromptOpen) {
                        if (textClient.isWidgetInputActive()) {
                           WidgetDefinition widget = textClient.getActiveInputWidget();
                           if (widget != null) {
                              int line = GameClient.clamp(widget.activeLine, 0, widget.lines.length - 1);
                              StringBuilder[] lines = widget.lines;
                              if (lines[line] == null) {
                                 lines[line] = new StringBuilder();
                              }
                              text = widget.lines[line].toString();
                           }
                        } else if (!textClient.promptOpen) {
                           int dialogType = textClient.inputDialogType;
                           if (dialogType != 4) {
                              if (dialogType != 1 && dialogType != 2 && dialogType != 5 && dialogType != 6) {
                                 if (textClient.isChatInputVisible()
                                       && (!GameClient.chatRequiresFocus || textClient.isChatFocused())) {
                                    text = textClient.chatInput;
                                 }
                              } else {
                                 text = textClient.dialogInput;
                              }
                           } else {
                              text = textClient.promptInput;
                           }
                        } else {
                           text = textClient.promptInput;
                        }
                     }
                     SoftKeyboard.show(text, false);
                  }
               } else {
                  // When a prompt closes, the keyboard is hidden once and the shown state goes
                  // back to -1. Separately, a keyboard that is still visible with neither login
                  // nor chat focused is hidden too.
                  if (ime.keyboardShown) {
                     ime.keyboardShown = false;
                     ime.shownDialogType = -1;
                     ime.promptFlag = false;
                     System.out.println("[ObmedexIME] prompt closed -> hide keyboard");
                     SoftKeyboard.hide();
                  }

                  if (!loginFocus && !chatFocused && SoftKeyboard.visible) {
                     System.out.println("[ObmedexIME] left focused text context -> hide keyboard");
                     SoftKeyboard.hide();
                  }
               }
            }
         }
      }

      // Without a client, the frame is only cleared to black.
      if (this.game == null) {
         GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
         GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
         return;
      }
      // Runs before the loading check, so loading frames start a water frame as well.
      WaterRenderer.beginFrame();
      // Until the client has finished loading only the GL loading screen is drawn.
      if (!this.game.loadingComplete) {
         GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
         GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
         renderLoadingScreen();
         // A screenshot requested during loading captures the loading screen.
         saveScreenshot();
         return;
      }

      long bridgeStart = System.nanoTime();
      // The client's bridge step runs before the clear and is timed on its own.
      this.game.renderBridge();
      long bridgeNanos = System.nanoTime() - bridgeStart;

      // The sky clear is used both in the world after login and on the login scene. The login
      // scene uses a fixed colour; any other case takes SunLighting's current sky colour.
      boolean postLoginExpectsSceneAtlas = GameClient.loggedIn && GameClient.isInWorld();
      boolean loginScene = GameClient.isLoginSceneActive();
      boolean clearMustShowScene = postLoginExpectsSceneAtlas || loginScene;
      int skyColor;
      if (loginScene) {
         skyColor = 8900331;
      } else {
         SunLighting.updateSkyColor();
         skyColor = SunLighting.skyColor;
      }

      // The scene clears to the sky colour; everything else clears to black.
      long clearStart = System.nanoTime();
      if (clearMustShowScene) {
         // The packed colour is split into bytes and scaled to 0..1: 0x336699 gives red 0x33/255 =
         // 0.2, green 0.4 and blue 0.6.
         GLES20.glClearColor((skyColor >> 16 & 0xff) / 255.0F, (skyColor >> 8 & 0xff) / 255.0F,
               (skyColor & 0xff) / 255.0F, 1.0F);
      } else {
         GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
      }
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
      long clearNanos = System.nanoTime() - clearStart;

      // Frames that return at the loading check never reach this increment. A new frame number
      // resets the atlas upload count once per frame.
      long frameNumber = this.renderFrameCount + 1L;
      this.renderFrameCount = frameNumber;
      if (TerrainAtlas.frameId != frameNumber) {
         TerrainAtlas.frameId = frameNumber;
         TerrainAtlas.frameTick = TerrainRenderer.frameTick;
         TerrainAtlas.uploadsThisFrame = 0;
      }

      // Heartbeat every 500 render() calls.
      if (deepFrameTrace && this.renderFrameCount % 500L == 1L) {
         System.out.println("[ObmedexGdxBridge] heartbeat render#" + this.renderFrameCount);
      }

      // Only the loading screen is drawn when OBMEDEX_LOADGL_FORCE is set, while the
      // client has nothing to show yet, or when logged in without a scene.
      boolean forceLoadGlScene = System.getenv("OBMEDEX_LOADGL_FORCE") != null;
      GameClient renderClient = this.game;
      boolean skipScene;
      if (renderClient == null) {
         skipScene = false;
      } else if (!forceLoadGlScene && (GameClient.loggedIn || GameClient.titleSceneReady || renderClient.sceneLoaded)) {
         skipScene = GameClient.loggedIn && !clearMustShowScene;
      } else {
         skipScene = true;
      }
      if (skipScene) {
         renderLoadingScreen();
         saveScreenshot();
         return;
      }

      // Prewarm the client fonts once, as soon as they exist.
      if (!this.prewarmed) {
         GameClient prewarmClient = this.game;
         // Prewarming waits for boldFont to exist; fancyFont is prewarmed only when present.
         if (prewarmClient.boldFont != null) {
            this.prewarmed = true;
            prewarmClient.smallFont.prewarm();
            this.game.regularFont.prewarm();
            this.game.boldFont.prewarm();
            GlyphFont fancyFont = this.game.fancyFont;
            if (fancyFont != null) {
               fancyFont.prewarm();
            }
         }
      }

      if (clearMustShowScene) {
         int tick = TerrainRenderer.frameTick;
         // A pending full reset also uses up any pending model reset, because every pool is reset
         // anyway. It also empties the chunk texture and blend id lists and marks them dirty. A
         // model-only reset is handled only when no full reset is pending.
         if (EventBus.resetAllPending) {
            String worldAtlasReason = EventBus.resetAllReason;
            EventBus.resetAllPending = false;
            EventBus.resetAllReason = null;
            EventBus.resetModelsPending = false;
            EventBus.resetModelsReason = null;
            for (TerrainAtlas atlas : EventBus.atlasPools) {
               atlas.reset();
            }
            EventBus.modelAtlas.reset();
            EventBus.itemAtlas.reset();
            TerrainChunkAsync asyncState = EventBus.chunkAsync;
            asyncState.textureIds = new int[0];
            asyncState.blendIds = new int[0];
            asyncState.dirty = true;
            SunLighting.reset();
            System.out.println("[TerrainAtlas] reset allPools reason=".concat(worldAtlasReason == null ? "unknown" : worldAtlasReason));
         } else if (EventBus.resetModelsPending) {
            String modelAtlasReason = EventBus.resetModelsReason;
            EventBus.resetModelsPending = false;
            EventBus.resetModelsReason = null;
            // With model texture auditing on and the "model-textures" reason, the atlases are
            // audited and the model textures rebuilt, for at most four resets. A RuntimeException
            // in the audit is logged, and the reset still happens.
            if (EventBus.modelTextureAudit && "model-textures".equals(modelAtlasReason)) {
               int auditCount = EventBus.modelAuditCount;
               if (auditCount < 4) {
                  EventBus.modelAuditCount = auditCount + 1;
                  try {
                     System.out.println("[ModelTextureAudit] begin reset=" + EventBus.modelAuditCount + " texturesNow="
                           + TextureRaster.highDetail);
                     EventBus.atlasPools[3].audit(modelAtlasReason);
                     EventBus.modelAtlas.audit(modelAtlasReason);
                     EventBus.itemAtlas.audit(modelAtlasReason);
                     TerrainRenderer.rebuildModelTextures();
                  } catch (RuntimeException err) {
                     System.out.println("[ModelTextureAudit] failed error=" + err);
                  }
               }
            }
            EventBus.modelAtlas.reset();
            EventBus.itemAtlas.reset();
            SunLighting.reset();
            System.out.println("[TerrainAtlas] reset modelPools reason=".concat(modelAtlasReason == null ? "unknown" : modelAtlasReason));
         }
         // Per-frame upkeep runs in this order: the chunk async update for this tick, the model
         // mesh flush, the static upload processing and the model loader drain.
         ModelLoaderPool modelPool = EventBus.modelLoaders;
         EventBus.chunkAsync.update(tick);
         ModelMeshCache.flush();
         StaticAreaMesh.processUploads();
         modelPool.drain();
         // New static builds start only with a current region and fewer pending builds than
         // maxInFlight. During shutdown the attempt is only counted, and nothing is queued while a
         // region is loading.
         if (GameClient.currentRegion != null && StaticAreaMesh.pendingCount() < StaticAreaMesh.maxInFlight) {
            i0.m_2 indexes = TerrainRenderer.pendingIndices;
            G.d_2 vertexBuffer = new G.d_2(3);
            if (EventBus.shuttingDown) {
               StaticAreaMesh.skippedDuringShutdown++;
            } else if (!GameClient.isRegionLoading()) {
               float drawDist = StaticAreaMesh.farDistance();
               int queued;
               // The queue length is read once, so a frame polls at most that many builds. A key
               // whose area is gone, is empty or yields no triangles is dropped, and the next key
               // is polled in the same pass.
               synchronized (StaticAreaMesh.lock) {
                  queued = StaticAreaMesh.buildQueue.size();
               }
               for (int i = 0; i < queued; i++) {
                  TerrainChunkBuilder builder;
                  synchronized (StaticAreaMesh.lock) {
                     // Checked under the lock on each iteration, so starting builds stops as soon
                     // as in-flight work reaches maxInFlight.
                     if (StaticAreaMesh.inFlight.b >= StaticAreaMesh.maxInFlight) {
                        break;
                     }
                     while (true) {
                        Long key = (Long) StaticAreaMesh.buildQueue.poll();
                        if (key == null) {
                           builder = null;
                           break;
                        }
                        TerrainArea area = (TerrainArea) StaticAreaMesh.areas.c(key);
                        if (area == null || area.descriptors.isEmpty()) {
                           continue;
                        }
                        builder = new TerrainChunkBuilder(area, true);
                        if (!builder.prebuilt) {
                           for (int index = 0; index < area.descriptors.size(); index++) {
                              TerrainMeshDescriptor desc = (TerrainMeshDescriptor) area.descriptors.get(index);
                              if (desc != null) {
                                 Model model = desc.model;
                                 // Only models with vertices and faces are added. If none are,
                                 // triangleCount stays 0 and the area is passed over.
                                 if (model != null && model.vertexCount > 0 && model.faceCount > 0) {
                                    builder.add(desc);
                                 }
                              }
                           }
                        }
                        if (builder.triangleCount > 0) {
                           break;
                        }
                     }
                  }
                  if (builder == null) {
                     break;
                  }
                  // Submitted outside the lock. A builder whose distance exceeds farDistance() is
                  // flagged as far.
                  StaticAreaMesh.submit(builder, indexes, builder.distance > drawDist, vertexBuffer, true, false, false);
               }
            }
            i0.m_2 pendingIndices = TerrainRenderer.pendingIndices;
            // Texture indexes gathered by the submits are collected and uploaded into the model
            // atlas.
            if (pendingIndices.a > 0) {
               int[] textureIds = TerrainRenderer.collectTextures(pendingIndices, false);
               TerrainRenderer.uploadTextures(EventBus.modelAtlas, textureIds);
               pendingIndices.b();
            }
         }
         GameClient lightingClient = this.game;
         // rendering is true only while SunLighting.render runs. The finally clears it and calls
         // EventBus.endFrame even when the render throws.
         SunLighting.rendering = true;
         try {
            SunLighting.render(lightingClient);
         } finally {
            SunLighting.rendering = false;
            EventBus.endFrame();
         }

         TerrainRenderer.updateLights(this.game);
         WaterRenderer.update(this.game);
      }

      long fboStart = System.nanoTime();
      float sceneScale = ViewportState.sceneScale;
      // The offscreen target is used only for the scene, and only when something needs it: a scale
      // below 0.999, anti-aliasing above 1, an active sun position, weather or overlay effects.
      // begin is called last, so it only runs in those cases; if it returns false, the scene draws
      // straight to the screen. Example: sceneScale 0.75 with begin succeeding renders offscreen.
      boolean renderedToOffscreen = clearMustShowScene
            && (sceneScale < 0.999F || GameClient.antiAliasing > 1 || SunPosition.activeCount() > 0
                  || GameClient.activeWeather > 0 || GameClient.overlayEffectCount() > 0)
            && this.sceneRenderer.begin(skyColor, sceneScale);
      long fboBeginNanos = System.nanoTime() - fboStart;

      // Mirrors the choice while the scene passes run. The outer finally clears it even when
      // presenting throws.
      GameClient.sceneFboActive = renderedToOffscreen;
      long terrainNanos = 0L;
      long obmedexNanos = 0L;
      long waterNanos = 0L;
      long drainNanos = 0L;
      long outlineNanos = 0L;
      long compositeNanos = 0L;
      try {
         if (clearMustShowScene) {
            // A failing scene pass is logged and the frame goes on.
            try {
               long terrainStart = System.nanoTime();
               SunLighting.render(this.game);
               long terrainEnd = System.nanoTime();
               TerrainRenderer.renderScene(this.game);
               long sceneEnd = System.nanoTime();
               WaterRenderer.render(this.game);
               long waterEnd = System.nanoTime();
               TerrainRenderer.renderInterfaces(this.game);
               long interfacesEnd = System.nanoTime();
               EventBus.modelLoaders.drain();
               long drainEnd = System.nanoTime();
               // The bound flag keeps this step from repeating while the FBO stays bound.
               if (renderedToOffscreen) {
                  SceneScaleFbo fbo = this.sceneRenderer;
                  if (fbo.ready && !fbo.bound) {
                     e0.a_2 frameBuffer = fbo.frameBuffer;
                     if (frameBuffer != null) {
                        frameBuffer.f();
                        fbo.bound = true;
                     }
                  }
               }

               // The offscreen pass needs the scene FBO, a pass to draw and a successful
               // beginOffscreen. The finally sets offscreenDrawn to the pass result, or to false
               // without an offscreen buffer, even when the pass throws.
               if (renderedToOffscreen && TerrainRenderer.hasOffscreenPass() && this.sceneRenderer.beginOffscreen()) {
                  boolean drawn = false;
                  try {
                     drawn = TerrainRenderer.renderOffscreenPass();
                  } finally {
                     SceneScaleFbo fbo = this.sceneRenderer;
                     e0.a_2 offscreenBuffer = fbo.offscreenBuffer;
                     if (offscreenBuffer == null) {
                        fbo.offscreenDrawn = false;
                     } else {
                        offscreenBuffer.f();
                        fbo.offscreenDrawn = drawn;
                     }
                  }
               }

               long passEnd = System.nanoTime();
               terrainNanos = terrainEnd - terrainStart;
               // The obmedex time covers both the scene pass and the interface pass. For example,
               // with terrainEnd=2, sceneEnd=5, waterEnd=6 and interfacesEnd=9 (ms), this gives 3
               // + 3 = 6 ms. outlineNanos covers everything after the loader drain, including the
               // offscreen pass.
               obmedexNanos = interfacesEnd - waterEnd + (sceneEnd - terrainEnd);
               waterNanos = waterEnd - sceneEnd;
               drainNanos = drainEnd - interfacesEnd;
               outlineNanos = passEnd - drainEnd;
               // Only in-world frames feed the averages. The present figure covers everything from
               // the end of the scene pass through the offscreen pass, water included.
               if (postLoginExpectsSceneAtlas) {
                  profFirstPassNanos += terrainNanos;
                  profSecondPassNanos += obmedexNanos;
                  profPresentNanos += passEnd - sceneEnd;
               }
            } catch (Throwable err) {
               err.printStackTrace();
            }
         }
         // Presenting still happens when a scene pass threw, because that error was caught above.
         if (renderedToOffscreen) {
            long compositeStart = System.nanoTime();
            this.sceneRenderer.present();
            compositeNanos = System.nanoTime() - compositeStart;
         }
      } finally {
         GameClient.sceneFboActive = false;
      }

      if (clearMustShowScene) {
         long uploadSequence;
         // Under statsLock, stats are collected and the upload sequence is read. The static mesh
         // sequence then only moves forward through Math.max, and the per-frame counters start
         // again from fresh four-entry arrays.
         synchronized (EventBus.statsLock) {
            EventBus.collectStats();
            uploadSequence = EventBus.uploadSequence;
         }
         EventBus.drawCounts = new int[4];
         EventBus.vertexCounts = new int[4];
         EventBus.textureCounts = new int[4];
         synchronized (StaticAreaMesh.lock) {
            StaticAreaMesh.uploadSequence = Math.max(StaticAreaMesh.uploadSequence, uploadSequence);
            StaticAreaMesh.completed = new ArrayList<>(0);
            // Under the static lock, every area's per-frame state is reset and completed entries
            // are pruned.
            i0.v_2 iterator = StaticAreaMesh.areas.h();
            while (iterator.hasNext()) {
               TerrainArea area = (TerrainArea) iterator.next();
               if (area != null) {
                  area.resetFrame();
               }
            }
            StaticAreaMesh.pruneCompleted();
         }
      }

      // Re-aim the interface camera whenever the scaled surface size changes.
      int scaledWidth = SoftwareCanvas.scaleDimension(i0.g_2.c.b_2);
      int scaledHeight = SoftwareCanvas.scaleDimension(i0.g_2.c.c);
      if (this.viewportWidth != scaledWidth || this.viewportHeight != scaledHeight) {
         d0.e_2 uiCamera = this.camera2;
         float width = scaledWidth;
         float height = scaledHeight;
         f0.h_2 direction = uiCamera.b;
         uiCamera.c.i(0.0F, 1.0F, 0.0F);
         direction.i(0.0F, 0.0F, -1.0F);
         float zoom = uiCamera.m;
         // Positions the camera at half the zoomed size: zoom 1 at 1280x720 gives (640, 360, 0).
         uiCamera.a.i(zoom * width / 2.0F, zoom * height / 2.0F, 0.0F);
         uiCamera.j = width;
         uiCamera.k = height;
         uiCamera.a();
         this.viewportWidth = scaledWidth;
         this.viewportHeight = scaledHeight;
      }

      long hudStart = System.nanoTime();
      // The interface passes start from a known GL state: no culling or scissor, depth writes on
      // over the full range, and a cleared depth buffer.
      GLES20.glDisable(GLES20.GL_CULL_FACE);
      GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
      GLES20.glDepthMask(true);
      GLES20.glDepthRangef(0.0F, 1.0F);
      GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
      // Both passes share terrainPass. Queued primitives are drawn with false before
      // TerrainModelRenderer.render, and with true after it with depth testing off. Each end()
      // sits in a finally, so a failing draw never leaves the renderer begun.
      this.terrainPass.begin(this.camera2.f, scaledHeight);
      try {
         EventBus.drawQueued(this.terrainPass, scaledHeight, false);
      } finally {
         this.terrainPass.end();
      }
      long hudEnd = System.nanoTime();
      long ifaceStart = System.nanoTime();
      try {
         // A failing model render is printed, and the second interface pass still draws.
         TerrainModelRenderer.render();
      } catch (Throwable err) {
         err.printStackTrace();
      }
      GLES20.glDisable(GLES20.GL_CULL_FACE);
      GLES20.glDisable(GLES20.GL_DEPTH_TEST);
      this.terrainPass.begin(this.camera2.f, scaledHeight);
      try {
         EventBus.drawQueued(this.terrainPass, scaledHeight, true);
      } finally {
         this.terrainPass.end();
      }
      long ifaceEnd = System.nanoTime();

      // Every atlas ends its frame only after both interface passes.
      for (TerrainAtlas atlas : EventBus.atlasPools) {
         atlas.endFrame();
      }
      EventBus.modelAtlas.endFrame();
      EventBus.itemAtlas.endFrame();

      long hudNanos = hudEnd - hudStart;
      long ifaceNanos = ifaceEnd - ifaceStart;
      long frameEnd = System.nanoTime();

      // Accumulate per-phase cost and report it periodically.
      if (postLoginExpectsSceneAtlas) {
         SunLighting.recordFrame();
         profUpdateNanos += hudNanos;
         profPrepNanos += ifaceNanos;
         long frameNanos = frameEnd - frameStart;
         profTotalNanos += frameNanos;
         long wallNow = System.currentTimeMillis();
         String traceReason;
         // Deep tracing needs SeasonHelper ready and the obmedex.deepFrameTrace property true. By
         // default the first 180 frames are traced as "first". After that, a frame of at least 24
         // ms is "slow" if it reaches 80 ms or 350 ms have passed since the last trace; otherwise
         // a "periodic" trace comes every 2500 ms. Example: a 30 ms frame 100 ms after the last
         // trace is not slow, but a 90 ms frame is.
         if (postLoginExpectsSceneAtlas && SeasonHelper.isReady()
               && Boolean.parseBoolean(System.getProperty("obmedex.deepFrameTrace", "false"))) {
            int firstFrames = Math.max(0, Integer.getInteger("obmedex.deepFrameTraceFirstFrames", 180).intValue());
            long slowNanos = Math.max(1L, Long.getLong("obmedex.deepFrameTraceSlowMs", 24L).longValue()) * 1000000L;
            long traceIntervalMillis = Math.max(0L, Long.getLong("obmedex.deepFrameTraceIntervalMs", 350L).longValue());
            int traced = this.firstFramesTraced;
            if (traced < firstFrames) {
               this.firstFramesTraced = traced + 1;
               this.lastTraceMillis = wallNow;
               traceReason = "first";
            } else if (frameNanos >= slowNanos
                  && (frameNanos >= 80000000L || wallNow - this.lastTraceMillis >= traceIntervalMillis)) {
               this.lastTraceMillis = wallNow;
               traceReason = "slow";
            } else {
               long periodicMs = Long.getLong("obmedex.deepFrameTracePeriodicMs", 2500L);
               if (periodicMs > 0L && wallNow - this.lastTraceMillis >= periodicMs) {
                  this.lastTraceMillis = wallNow;
                  traceReason = "periodic";
               } else {
                  traceReason = null;
               }
            }
         } else {
            traceReason = null;
         }
         if (traceReason != null) {
            logFrameProfile(traceReason, frameNanos, clearMustShowScene, renderedToOffscreen, skipScene, skyColor,
                  clearNanos, bridgeNanos, fboBeginNanos, terrainNanos, obmedexNanos, waterNanos, drainNanos,
                  outlineNanos, compositeNanos, hudNanos, ifaceNanos);
         }
         int frames = profFrameCount + 1;
         profFrameCount = frames;
         // Every 128 frames the sums become averages: nanoseconds divided by frames * 1E06 give
         // milliseconds per frame, so 2,048,000,000 ns over 128 frames prints 16.0. The sums reset
         // whether or not the line is printed.
         if (frames >= 128) {
            if (deepFrameTrace) {
               double divisor = frames * 1E06;
               System.out.println(String.format(Locale.US,
                     "[FRAMEPROF] n=%d fps=%d render-total=%.1fms | terrain=%.1f entities=%.1f transl=%.1f iface=%.1f hud=%.1f (avg ms/frame)",
                     profFrameCount, i0.g_2.c.m,
                     profTotalNanos / divisor,
                     profFirstPassNanos / divisor,
                     profSecondPassNanos / divisor,
                     profPresentNanos / divisor,
                     profPrepNanos / divisor,
                     profUpdateNanos / divisor));
            }
            profTotalNanos = 0L;
            profUpdateNanos = 0L;
            profPrepNanos = 0L;
            profPresentNanos = 0L;
            profSecondPassNanos = 0L;
            profFirstPassNanos = 0L;
            profFrameCount = 0;
         }
      }

      // A screenshot taken here includes both interface passes.
      saveScreenshot();
   }

   /** Draws the GL loading screen; failures are logged and never abort the frame. */
   public final void renderLoadingScreen() {
      // Created on first use, and again after fullShutdown has dropped it.
      if (this.loadingScreen == null) {
         this.loadingScreen = new LoadingScreenRenderer();
      }
      try {
         LoadingScreenRenderer screen = this.loadingScreen;
         InterfacePrimitiveRenderer renderer = this.terrainPass;
         Z.k_2 graphics = i0.g_2.c;
         screen.render(renderer, graphics.b_2, graphics.c);
         // Only the first loading frame is logged; the count keeps rising afterwards.
         if (++this.loadingFrames == 1L) {
            System.out.println("[ObmedexGdxBridge] GL LOADING SCREEN active win=" + i0.g_2.c.b_2 + "x" + i0.g_2.c.c
                  + " perc=" + GameClient.loadingPercent + " text='" + GameClient.loadingText + "'");
         }
      } catch (Throwable err) {
         System.out.println("[ObmedexGdxBridge] GL LOADING SCREEN render FAILED:");
         err.printStackTrace();
      }
   }

   /** Reads the back buffer, flips it vertically and writes it as a PNG into the screenshots folder. */
   public final void takeScreenshot() {
      Z.k_2 graphics = i0.g_2.c;
      int width = graphics.b_2;
      int height = graphics.c;
      // A non-positive size throws; saveScreenshot catches it and reports the failure.
      if (width <= 0 || height <= 0) {
         throw new IllegalStateException("Invalid backbuffer size " + width + "x" + height);
      }

      // Named from the local date and time down to the second, inside a screenshots folder under
      // the cache path.
      String fileName = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".png";
      String directory = new File(SignLink.getCachePath(), "screenshots").getAbsolutePath();
      Z.g_2 screenshotDir = new Z.g_2(directory, 4);
      if (!screenshotDir.a()) {
         screenshotDir.d();
      }
      c0.a_2 target = screenshotDir.j(fileName);
      d0.f_2 captured = null;
      d0.f_2 flipped = null;
      try {
         // A pack alignment of 1 keeps rows tightly packed for any width.
         GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 1);
         d0.f_2 raw = new d0.f_2(width, height, 7);
         ByteBuffer pixels = raw.D();
         GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
         captured = raw;
         // GL rows start at the bottom of the image, so row y is copied to height - y - 1: with a
         // height of 720, row 0 lands at 719.
         flipped = new d0.f_2(width, height, raw.C());
         for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
               int pixel = ((Gdx2DPixmap) raw.c).getPixel(x, y);
               ((Gdx2DPixmap) flipped.c).setPixel(x, height - y - 1, pixel);
            }
         }
         m1.b.I0(target, flipped);
      } finally {
         // Both images are released in the finally, even when reading or writing throws. The
         // confirmation message only follows a write that completed.
         if (captured != null) {
            captured.p();
         }
         if (flipped != null) {
            flipped.p();
         }
      }

      GameClient client = this.game;
      if (client != null) {
         client.pushMessage("Screenshot taken: " + target.f());
      }
      System.out.println("[ObmedexGdxBridge] screenshot taken: " + target.f());
   }
}
