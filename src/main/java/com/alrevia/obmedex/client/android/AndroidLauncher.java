/*
 * Starts the game's Android activity and wires its platform objects together. onCreate reads
 * boolean launch options into system properties and sets up the data directories and logging. It
 * then starts the platform session and device monitor, builds the renderer, surface view and
 * service objects, publishes them through libGDX's Gdx statics, and installs a keyboard monitor. All
 * log text flows into one DeferredLogStream that a daemon thread works through, and openLogStream
 * chooses where the session log file lives. SeasonHelper statics set in onCreate are cleared in
 * onDestroy, and onPause/onResume stop and restart sampling and the icon refresh task.
 */
package com.alrevia.obmedex.client.android;

import app.base.BuildListener;
import app.base.DeviceKeyService;
import app.base.DeviceVault;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidApplicationLogger;
import com.badlogic.gdx.backends.android.AndroidClipboard;
import com.badlogic.gdx.backends.android.AndroidNet;
import com.badlogic.gdx.backends.android.DefaultAndroidFiles;
import com.badlogic.gdx.backends.android.DefaultAndroidInput;
import com.badlogic.gdx.backends.android.keyboardheight.AndroidXKeyboardHeightProvider;
import com.badlogic.gdx.backends.android.keyboardheight.StandardKeyboardHeightProvider;
import com.badlogic.gdx.backends.android.surfaceview.FillResolutionStrategy;
import com.badlogic.gdx.backends.android.surfaceview.GLSurfaceView20;
import com.badlogic.gdx.backends.android.surfaceview.ResolutionStrategy;
import com.badlogic.gdx.utils.GdxNativesLoader;

import app.scene.TaskRunnable;

import app.launcher.ReadbackProfiler;

import app.tiles.TileCollectorFactory;

import app.launcher.FlushTask;
import app.launcher.ClientBridge;
import app.launcher.AppServices;
import app.launcher.CompatUtils;
import app.launcher.ImmersiveModeListener;
import app.launcher.LifecycleHook;
import app.launcher.ObmedexGlRenderer;

import app.input.FrameRenderer;
import app.input.ObmedexRuntime;
import app.input.SystemInfo;

import app.android.SoftKeyboard;
import app.android.ApkUpdater;
import app.android.DeviceStatusMonitor;
import app.android.LogLineConsumer;
import app.android.DeferredLogStream;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.journal.GameClient;
import app.journal.CrashReporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import app.runtime2.PlatformSession;
import app.runtime2.SeasonHelper;

public class AndroidLauncher extends ClientBridge {
    /**
     * The sweep in openMediaStoreLog matches RELATIVE_PATH by exact equality with this same
     * string, so the insert and the lookup have to agree on it, trailing slash included.
     */
    public static final String LOG_DIRECTORY = Environment.DIRECTORY_DOWNLOADS + "/Obmedex/logs/";
    public String label;
    public PlatformSession runtime;
    public ApkUpdater installer;
    public DeviceStatusMonitor lifecycle;
    public final AtomicBoolean launched = new AtomicBoolean();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs directly in onResume; onPause and onDestroy remove any copy still queued on mainHandler
     * so it never runs against a paused or destroyed activity.
     */
    public final FlushTask refreshIconTask = new FlushTask(1, this);

    // Prefers the public Downloads folder and falls back to the app's external files directory.
    public static AppServices openLogStream(AndroidLauncher launcher) throws IOException {
        // API 29 and up go through MediaStore and older versions write the Downloads folder
        // directly. Any Throwable from either path, such as a SecurityException or a null insert,
        // lands in the catch. For example, a null MediaStore insert on API 30 ends with the log at
        // <external files>/Obmedex/logs/session-latest.txt.
        try {
            if (Build.VERSION.SDK_INT >= 29) return launcher.openMediaStoreLog();
            return openPublicDownloadsLog();
        } catch (Throwable e) {
            Log.w("ObmedexAndroid", "Public Downloads log failed; using app files", e);
            File dir = launcher.getExternalFilesDir(null);
            // getExternalFilesDir returns null when shared storage is unavailable; the original
            // failure is kept as the cause.
            if (dir == null) throw new IOException("external files dir unavailable", e);
            File logs = new File(dir, "Obmedex/logs");
            // A missing folder that cannot be created fails here with a clear path instead of a
            // later open error.
            if (!logs.exists() && !logs.mkdirs()) throw new IOException("could not create " + logs);
            File file = new File(logs, "session-latest.txt");
            // Append is false, so each session truncates and replaces the previous log.
            return new AppServices(new FileOutputStream(file, false), file.getAbsolutePath());
        }
    }

    /**
     * Used only below API 29; writing the public Downloads folder there needs storage permission,
     * and the caller falls back on any failure.
     */
    public static AppServices openPublicDownloadsLog() throws IOException {
        File base = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "Obmedex/logs");
        if (!base.exists() && !base.mkdirs()) throw new IOException("could not create " + base);
        File file = new File(base, "session-latest.txt");
        OutputStream out = new FileOutputStream(file, false);
        return new AppServices(out, file.getAbsolutePath());
    }

    // Reads a boolean launch option, mirrors it into a system property and appends it to the report.
    public static boolean applyPerfOption(Intent p_intent, StringBuilder p_report, String p_name,
            boolean p_default) {
        // A null intent or an absent extra keeps the default. For example, with no extras,
        // obmedex.profileUploadBudget stays true, the property becomes "true" and "
        // obmedex.profileUploadBudget=true" is appended.
        if (p_intent != null) p_default = p_intent.getBooleanExtra(p_name, p_default);
        // The choice is also stored as a system property so code reading System.getProperty sees
        // the same value as the return.
        System.setProperty(p_name, Boolean.toString(p_default));
        p_report.append(' ').append(p_name).append('=').append(p_default);
        return p_default;
    }

    // Deletes earlier session logs in Downloads, then creates a fresh one through MediaStore.
    public final AppServices openMediaStoreLog() throws IOException {
        ContentResolver resolver = this.getContentResolver();
        Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        int deleted = 0;
        int blocked = 0;
        // DISPLAY_NAME LIKE "session-latest%" also matches numbered names such as "session-latest
        // (1).txt", so copies left by earlier sessions are swept too.
        try (Cursor cursor = resolver.query(collection,
                new String[]{android.provider.MediaStore.MediaColumns._ID},
                android.provider.MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ? AND "
                        + android.provider.MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                new String[]{"session-latest%", LOG_DIRECTORY}, null)) {
            // A null cursor skips the sweep and goes straight to the insert.
            while (cursor != null && cursor.moveToNext()) {
                Uri row = ContentUris.withAppendedId(collection, cursor.getLong(0));
                try {
                    resolver.delete(row, null, null);
                    deleted++;
                } catch (Throwable e) {
                    // A delete that throws, such as on a row this app may not modify, is counted
                    // and the sweep continues.
                    blocked++;
                }
            }
        }
        // Deleting exactly one row is the normal replacement of last session's file, so deleted=1,
        // blocked=0 stays silent.
        if (deleted > 1 || blocked > 0)
            Log.i("ObmedexAndroid", "session-latest sweep: deleted=" + deleted + " blocked=" + blocked);
        ContentValues row = new ContentValues();
        row.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, "session-latest.txt");
        row.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "text/plain");
        row.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, LOG_DIRECTORY);
        Uri uri = resolver.insert(collection, row);
        if (uri == null) throw new IOException("MediaStore insert returned null for Downloads/Obmedex/logs/session-latest.txt");
        // Mode "w" opens the new row for writing; both null results are turned into IOException so
        // openLogStream can fall back.
        OutputStream out = resolver.openOutputStream(uri, "w");
        if (out == null) throw new IOException("MediaStore openOutputStream returned null for " + uri);
        // The content URI has no file path, so a readable label stands in as the path shown to
        // users.
        return new AppServices(out, "Downloads/Obmedex/logs/session-latest.txt");
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // On API 28 and up the window attributes pass through
        // CompatUtils.applyWindowAttributes and the decor view is set to draw behind and hide
        // the status and navigation bars, all before super.onCreate.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams attrs = this.getWindow().getAttributes();
            CompatUtils.applyWindowAttributes(attrs);
            this.getWindow().setAttributes(attrs);
            this.getWindow().getDecorView().setSystemUiVisibility(
                    android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);
        Intent launchIntent = this.getIntent();
        StringBuilder perfOptions = new StringBuilder("[AndroidPerfOptions]");
        // Only this option has an effect beyond its property: true installs a ReadbackProfiler
        // built with 15, false leaves the profiler null.
        SeasonHelper.atlasReadbackProfiler = applyPerfOption(launchIntent, perfOptions,
                "obmedex.profileAsyncAtlasReadback", true) ? new ReadbackProfiler(15) : null;
        applyPerfOption(launchIntent, perfOptions, "obmedex.profileUploadBudget", true);
        applyPerfOption(launchIntent, perfOptions, "obmedex.profileSceneAdmission", true);
        applyPerfOption(launchIntent, perfOptions, "obmedex.experimentalPointLightGrid", true);
        applyPerfOption(launchIntent, perfOptions, "obmedex.reuseNearShadowDepth", true);
        applyPerfOption(launchIntent, perfOptions, "obmedex.experimentalCompactFloorVertices", false);
        applyPerfOption(launchIntent, perfOptions, "obmedex.hardwareShadowFiltering", false);
        String options = perfOptions.toString();

        // The app's internal files directory serves as both SystemInfo.userHome and the runtime's
        // data parent.
        String dataParent = this.getFilesDir().getAbsolutePath();
        SystemInfo.userHome = dataParent;
        // Holding the ObmedexRuntime.class lock sets dataParent and creates its folders as one step
        // against other code using that lock.
        synchronized (ObmedexRuntime.class) {
            if (dataParent == null || dataParent.trim().isEmpty()) {
                throw new IllegalArgumentException("Obmedex data parent is required");
            }
            ObmedexRuntime.baseDir = new File(dataParent).getAbsoluteFile();
            // Parent first: <files>/Obmedex, then <files>/Obmedex/game.
            ObmedexRuntime.ensureDirectory(new File(ObmedexRuntime.baseDir, "Obmedex"));
            ObmedexRuntime.ensureDirectory(new File(new File(ObmedexRuntime.baseDir, "Obmedex"), "game"));
        }

        // One shared sink: stdout may be redirected into it, the perf options and
        // DeviceStatusMonitor lines go into it, and the log sink thread started at the end reads
        // it.
        DeferredLogStream bufferedStream = new DeferredLogStream();
        try { GameClient.initLogging(); } catch (IOException e) { /* logging is best-effort */ }
        // Process-wide; it applies to every thread that has no handler of its own.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter());
        // When the obmedex.launcher.attached property is "true" in any case, output stays on stdout;
        // otherwise stdout goes to bufferedStream.
        boolean launcherAttachedMode =
                "true".equalsIgnoreCase(System.getProperty("obmedex.launcher.attached"));
        if (launcherAttachedMode) {
            System.out.println("[ObmedexClient2] launcher-attached log mode (stdout/stderr piped by launcher-next)");
            Package safePackage = GameClient.class.getPackage();
            // The implementation version comes from the package manifest and may be null, in which
            // case "unknown" is printed.
            String safeVersion = safePackage != null && safePackage.getImplementationVersion() != null
                    ? safePackage.getImplementationVersion() : "unknown";
            System.out.println("[ObmedexClient2] version=" + safeVersion);
        } else {
            try {
                GameClient.redirectOutput(bufferedStream);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        // Written in both modes, so the option report always reaches the buffered log.
        bufferedStream.appendLine(options);

        this.runtime = new PlatformSession(
                new BuildListener(this, 0),
                new DeviceVault(0),
                new DeviceKeyService(this),
                new SoftKeyboard(this));
        this.runtime.activate();

        // These SeasonHelper statics are process-wide; onDestroy resets each of them.
        SeasonHelper.label = Build.MODEL + " | Android " + Build.VERSION.RELEASE;
        SeasonHelper.handler = new TileCollectorFactory(2);
        DeviceStatusMonitor monitor = new DeviceStatusMonitor(this, new LogLineConsumer(bufferedStream));
        this.lifecycle = monitor;
        SeasonHelper.fallback = monitor;
        TaskRunnable hostCallback = new TaskRunnable(9, this);
        // Published under the SeasonHelper.class lock, the same lock onDestroy uses to clear it.
        synchronized (SeasonHelper.class) {
            SeasonHelper.cache = hostCallback;
        }
        try {
            // versionName is only logged, and productVersion always becomes clientVersion; if the
            // lookup throws, the log line is skipped.
            String v = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            GameClient.productVersion = GameClient.clientVersion;
            System.out.println("[AndroidLauncher] native.versionName=" + v + " product.version="
                    + GameClient.productVersion + " display.version=" + GameClient.displayVersion());
        } catch (Exception ignored) {
        }

        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        config.useAccelerometer = false;
        config.useCompass = false;
        config.useImmersiveMode = false;
        config.useWakelock = true;
        config.useGyroscope = true;
        // The game draws with OpenGL ES 3 (texture arrays, samplers); FrameRenderer.requireGlEs3
        // refuses a context without GL30, which the renderer only creates when this is set.
        config.useGL30 = true;
        config.resolutionStrategy = new FillResolutionStrategy();

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        installer = new ApkUpdater(this);
        // Run at start and again in onResume while an installer handoff is pending.
        installer.checkInstalledVersion();
        Object sharedState = FrameRenderer.instance;
        FrameRenderer game = new FrameRenderer(new String[0]);
        // The natives load once per process; a recreated activity does not repeat it.
        GdxNativesLoader.load();
        this.logger = new AndroidApplicationLogger();
        ResolutionStrategy surfaceHandler = config.resolutionStrategy;
        if (surfaceHandler == null) {
            surfaceHandler = new FillResolutionStrategy();
        }

        // The renderer is built first because GameContext and the content view both take its
        // surfaceView.
        this.renderer = new ObmedexGlRenderer(this, config, surfaceHandler);
        GLSurfaceView20 surfaceView = this.renderer.glView;
        this.gameContext = new DefaultAndroidInput(this, this, surfaceView, config);
        this.configuredServices = new AppServices(this, config, 1);
        this.getFilesDir();
        this.defaultServices = new DefaultAndroidFiles(this.getAssets(), this, true);
        this.alternateServices = new AndroidNet(this, config);
        this.game = game;
        this.handler = new Handler();
        this.immersiveMode = config.useImmersiveMode;
        this.buildListener = new AndroidClipboard(this);
        LifecycleHook lifecycleHook = new LifecycleHook(this);
        synchronized (this.lifecycleListeners) {
            this.lifecycleListeners.add(lifecycleHook);
        }

        // Exposes the activity and its objects to code without an activity reference; each
        // onCreate overwrites them.
        Gdx.app = this;
        Gdx.input = this.gameContext;
        Gdx.audio = this.configuredServices;
        Gdx.files = this.defaultServices;
        Gdx.graphics = this.renderer;
        Gdx.net = this.alternateServices;

        // The no-title feature must be requested before content is set; if content already exists
        // the exception is logged only at logLevel 2 or higher.
        try {
            this.requestWindowFeature(1);
        } catch (Exception e) {
            if (this.logLevel >= 2) {
                Log.i("AndroidApplication", "Content already displayed, cannot request FEATURE_NO_TITLE", e);
            }
        }

        this.getWindow().setFlags(1024, 1024);
        this.getWindow().clearFlags(2048);
        GLSurfaceView20 contentView = this.renderer.glView;
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(-1, -1);
        contentParams.gravity = 17;
        // The renderer's surface view fills the window, centered.
        this.setContentView(contentView, contentParams);
        // The flag is added only when config.useWakelock is set, which it is above.
        if (config.useWakelock) {
            this.getWindow().addFlags(128);
        }

        if (this.immersiveMode) {
            this.getWindow().getDecorView().setSystemUiVisibility(5894);
        }

        if (this.immersiveMode) {
            this.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new ImmersiveModeListener(this));
        }

        if (this.getResources().getConfiguration().keyboard != 1) {
            this.gameContext.getClass();
        }

        // API 30 and up use the window insets as keyboardMonitor. Older versions use a zero-width,
        // full-height popup whose layout changes it observes.
        if (Build.VERSION.SDK_INT >= 30) {
            this.keyboardMonitor = new AndroidXKeyboardHeightProvider(this);
        } else {
            this.keyboardMonitor = new StandardKeyboardHeightProvider(this);
        }

        // Started last so all setup output is already in bufferedStream; as a daemon it never
        // keeps the process alive.
        app.task.TaskRunnable drain = new app.task.TaskRunnable(this, bufferedStream, 4);
        Thread sinkThread = new Thread(drain, "Obmedex-Android-LogSink");
        sinkThread.setDaemon(true);
        sinkThread.start();
    }

    @Override
    public final void onDestroy() {
        // Each owned object is closed and set to null, so a repeated call skips it.
        if (lifecycle != null) {
            lifecycle.close();
            lifecycle = null;
        }
        SeasonHelper.fallback = null;
        SeasonHelper.label = "";
        SeasonHelper.handler = null;
        // Drops any queued icon refresh so it cannot run after the activity is gone.
        mainHandler.removeCallbacks(refreshIconTask);
        installer = null;
        synchronized (SeasonHelper.class) {
            SeasonHelper.cache = null;
        }
        // The platform session is closed last, just before super.onDestroy.
        if (runtime != null) {
            runtime.close();
            runtime = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        // Sampling stops here and resumes in onResume via startSampling.
        if (lifecycle != null) lifecycle.pause();
        mainHandler.removeCallbacks(refreshIconTask);
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (lifecycle != null) lifecycle.startSampling();
        ObmedexAndroidAppIcon.refresh(this);
        // Removing any queued copy before running refreshIconTask directly keeps at most one
        // pending.
        mainHandler.removeCallbacks(refreshIconTask);
        refreshIconTask.run();
        // After returning from the system installer with a handoff pending, the installed version
        // is checked again.
        if (installer != null && installer.handoff.isPending()) {
            ApkUpdater.logStatus("activity resumed after installer handoff; rechecking installed version");
            installer.checkInstalledVersion();
        }
    }
}
