/*
 * Packs one unit of deferred work as a kind code plus a target and an argument. run() switches on
 * the kind to decide how both are cast and used. Kinds 0 to 2 deliver a finished CharterTerms to
 * the listener held by a CompletionDispatcher, kind 3 settles a PendingRequest, and kind 4 saves
 * buffered log output and prints process exit history. Kinds 5 to 10 handle menus, URL opening,
 * scene building, connection setup, sign-in results and typefaces. The creator must pair each kind
 * with objects of the matching types, because every cast is checked only when run() executes.
 */
package app.task;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.ActionMenuView;
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;
import androidx.lifecycle.q_2;

import com.alrevia.obmedex.client.android.AndroidLauncher;

import app.AppDispatcher;
import app.HandlerDispatcher;
import app.android.DeferredLogStream;
import app.android.DeviceStatusMonitor;
import app.android.SystemStats;
import app.callback.ValueConsumer;
import com.badlogic.gdx.Gdx;
import app.hook.ActivityHook;
import app.hook.HostAction;
import app.input.TextOverlay;
import app.journal.GameClient;
import app.launcher.AppServices;
import app.load.PendingRequest;
import app.net.AuthServiceClient;
import app.net.NetError;
import app.runtime.SignInCallback;
import app.runtime2.SeasonHelper;
import app.scene.SceneBuilderJob;
import app.session.ConnectionKey;
import app.session.ConnectionManager;
import app.session.ConnectionRegistry;
import app.session.SessionController;
import app.signin.SignInResolution;
import app.taskfactory.Callback;
import app.taskfactory.Query;
import app.taskfactory.ResultListener;
import app.tracker.RequestTracker;
import app.util.AccountAccessor;
import app.util.Assertions;
import app.util.ResolveAccountResult;
import app.util.Scope;
import app.util.TextRenderer;
import app.widget.OverflowPresenter;
import ui.menu.MenuController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Set;

public final class TaskRunnable implements Runnable {
        /**
         * Selects the branch in run(); any value above 10 falls to the default ValueConsumer
         * branch, and 3 and 7 go to deliverPending and buildSceneLoop.
         */
        public final int kind;
        public final Object target;
        public final Object argument;

        public TaskRunnable(Object obj, Object obj2, int kind) {
            this.kind = kind;
            this.target = obj;
            this.argument = obj2;
        }

        // Same as above, but takes the argument before the target.
        public TaskRunnable(Object obj, Object obj2, int kind, boolean argumentFirst) {
            // The boolean only picks this overload and its value is never read, so obj becomes
            // argument and obj2 becomes target.
            this.kind = kind;
            this.argument = obj;
            this.target = obj2;
        }

        /**
         * Runs as kind 7 and keeps stepping the SceneBuilderJob in argument for as long as
         * GameClient.activeSceneJob still points to it. A pass ends the loop unless promoteObjects
         * asks for another tick, in which case the loop waits 30 ms and repeats.
         */
        private final void buildSceneLoop() {
            while (true) {
                SceneBuilderJob builder = (SceneBuilderJob) this.argument;
                // This check runs at the top of every pass, so replacing or clearing the active
                // job from elsewhere stops the loop at its next pass.
                if (GameClient.activeSceneJob != builder) {
                    return;
                }
                try {
                    boolean needTick;
                    // Holding the job's monitor keeps promoteObjects and publishStatus together as
                    // one step relative to other code that synchronizes on the same job.
                    synchronized (builder) {
                        DeviceStatusMonitor monitor = SeasonHelper.providerFor("Obmedex.buildScene");
                        try {
                            needTick = builder.promoteObjects();
                        } finally {
                            SeasonHelper.release(monitor);
                            builder.publishStatus();
                        }
                    }
                    if (needTick) {
                        try {
                            Thread.sleep(30L);
                            continue;
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                        }
                    }
                } catch (Exception error) {
                    // The error is recorded as the simple class name and the message, so an
                    // IOException with message x is stored as "IOException: x".
                    GameClient ownerClient = ((GameClient) this.target);
                    ownerClient.lastBuildError = error.getClass().getSimpleName() + ": " + error.getMessage();
                    System.err.println("[LoadingQueue] scene build failed: " + ((GameClient) this.target).lastBuildError);
                    ((SceneBuilderJob) this.argument).requestCancel();

                    SceneBuilderJob builder2 = (SceneBuilderJob) this.argument;
                    Object lock2 = GameClient.activeSceneLock;
                    boolean cleared = false;
                    // The job is cleared under activeSceneLock only if it is still the active one.
                    // A newer job started by another thread is left in place, and message 125 is
                    // sent only by the thread that did the clearing.
                    synchronized (lock2) {
                        if (GameClient.activeSceneJob == builder2) {
                            GameClient.activeSceneJob = null;
                            cleared = true;
                        }
                    }
                    if (cleared) {
                        ((GameClient) this.target).sendMessage(125, 0, 0);
                    }
                    error.printStackTrace();
                    // continue returns to the activeSceneJob check, which exits once this job has
                    // been cleared or replaced.
                    continue;
                }
                return;
            }
        }

        /**
         * Each branch casts target and argument to the types its creator supplied, so a mismatch
         * surfaces here as a ClassCastException.
         */
        @Override
        public final void run() {
            switch (this.kind) {
                // The listener is read again under the dispatcher lock at run time, so a listener
                // cleared after notifyListener scheduled this runnable is skipped.
                case 0:
                    synchronized (((CompletionDispatcher) this.target).lock) {
                        CompleteListener listener = (CompleteListener) ((CompletionDispatcher) this.target).listener;
                        if (listener != null) {
                            listener.onComplete((CharterTerms) this.argument);
                        }
                    }
                    return;
                case 1:
                    // In the failure branch the exception is read under the task's own lock and
                    // must be non-null, since CompletionDispatcher schedules this kind only when
                    // isSuccessful() is false.
                    synchronized (((CompletionDispatcher) this.target).lock) {
                        CancelableCallback callback = (CancelableCallback) ((CompletionDispatcher) this.target).listener;
                        CharterTerms value = (CharterTerms) this.argument;
                        Exception exception;
                        synchronized (value.lock) {
                            exception = (Exception) value.exception;
                        }
                        Assertions.checkNotNull(exception);
                        callback.onFailure(exception);
                    }
                    return;
                case 2:
                    // In the success branch getResult() supplies the value and query.kind routes
                    // it to one of three callbacks; any kind other than 0 or 1 goes to a
                    // ResultListener.
                    synchronized (((CompletionDispatcher) this.target).lock) {
                        Query query = (Query) ((CompletionDispatcher) this.target).listener;
                        Object result = ((CharterTerms) this.argument).getResult();
                        switch (query.kind) {
                            case 0:
                                CredentialProviderPlayServicesImpl.$r8$lambda$wNyRQU4FRR3qZkFIXqBcIQRWXcc((Callback) query.value, result);
                                break;
                            case 1:
                                SignInCallback signInCallback = (SignInCallback) query.value;
                                signInCallback.onResult(result);
                                break;
                            default:
                                ResultListener listener = (ResultListener) query.value;
                                listener.onResult(result);
                                break;
                        }
                    }
                    return;
                case 3:
                    deliverPending();
                    return;
                // Copies the buffered log stream to the file from openLogStream. If opening or
                // copying throws, the same buffer is drained into a fallback file under the files
                // directory. If that also fails, the first error is attached as suppressed before
                // the stack trace is printed.
                case 4:
                    DeferredLogStream logTo = (DeferredLogStream) this.argument;
                    AndroidLauncher self = (AndroidLauncher) this.target;
                    try {
                        AppServices logServices = AndroidLauncher.openLogStream(self);
                        OutputStream primaryStream = (OutputStream) logServices.primary;
                        String logPath = (String) logServices.secondary;
                        logTo.drainTo(primaryStream);
                        System.out.println("[AndroidLauncher] log.file.ready=" + logPath);
                    } catch (Throwable openError) {
                        try {
                            File fallbackDir = new File(self.getFilesDir(), "Obmedex/logs");
                            // A mkdirs failure on a directory that still does not exist becomes an
                            // IOException, so it takes the same fallback-error path.
                            if (!fallbackDir.exists() && !fallbackDir.mkdirs()) {
                                throw new IOException("could not create " + fallbackDir);
                            }
                            File fallbackFile = new File(fallbackDir, "session-latest.txt");
                            // append is false, so each fallback write replaces the previous
                            // session-latest.txt.
                            FileOutputStream out = new FileOutputStream(fallbackFile, false);
                            logTo.drainTo(out);
                            System.out.println("[AndroidLauncher] log.file.fallback=" + fallbackFile.getAbsolutePath());
                        } catch (Throwable fallbackError) {
                            fallbackError.addSuppressed(openError);
                            fallbackError.printStackTrace();
                        }
                    }
                    // Print the recorded process exit history (API 30+).
                    if (Build.VERSION.SDK_INT >= 30) {
                        // Any exception while reading the history is reduced to a single "history
                        // unavailable" line that carries the exception's simple name.
                        try {
                            ActivityManager activityManager = (ActivityManager) self.getSystemService("activity");
                            if (activityManager != null) {
                                for (ApplicationExitInfo info : (List<ApplicationExitInfo>) SystemStats.historicalExitReasons(
                                        activityManager, self.getPackageName())) {
                                    PrintStream out = System.out;
                                    StringBuilder builder = new StringBuilder()
                                            .append("[ObmedexAndroidProcessExit] timestamp=").append(info.getTimestamp())
                                            .append(" reason=");
                                    String reasonName;
                                    // Unlisted reason codes print as "other" with the raw code
                                    // kept, so reason 7 yields reason=other reasonCode=7.
                                    switch (info.getReason()) {
                                        case 1:
                                            reasonName = "self-exit";
                                            break;
                                        case 2:
                                            reasonName = "signal";
                                            break;
                                        case 3:
                                            reasonName = "low-memory";
                                            break;
                                        case 4:
                                            reasonName = "java-crash";
                                            break;
                                        case 5:
                                            reasonName = "native-crash";
                                            break;
                                        case 6:
                                            reasonName = "not-responding";
                                            break;
                                        case 10:
                                            reasonName = "user-requested";
                                            break;
                                        default:
                                            reasonName = "other";
                                            break;
                                    }
                                    out.println(builder.append(reasonName).append(" reasonCode=").append(info.getReason())
                                            .append(" status=").append(info.getStatus()).append(" sampledRssKiB=")
                                            .append(info.getRss()).append(" sampledPssKiB=").append(info.getPss())
                                            .toString());
                                }
                            }
                        } catch (Exception historyError) {
                            System.out.println("[ObmedexAndroidProcessExit] history unavailable: "
                                    .concat(historyError.getClass().getSimpleName()));
                        }
                    }
                    return;
                // Case 5 needs target to be an OverflowPresenter and argument a HostAction; the view check
                // is skipped when either controller or client is null.
                case 5:
                    OverflowPresenter holder = (OverflowPresenter) this.target;
                    MenuController controller = holder.controller;
                    if (controller != null) {
                        AuthServiceClient client = (AuthServiceClient) controller.client;
                        if (client != null) {
                            // null check on the menu view
                            ((ActionMenuView) client.value).getClass();
                        }
                    }
                    View hostAnchor = holder.anchor;
                    // Actions are shown or recorded only while the anchor is attached to a window;
                    // otherwise pending is left as it was.
                    if (hostAnchor != null && hostAnchor.getWindowToken() != null) {
                        HostAction action = (HostAction) this.argument;
                        // A detached action that has an anchorView is shown at offset 0,0 and then
                        // becomes pending; a detached action without an anchorView is neither
                        // shown nor recorded.
                        if (!action.isAttached()) {
                            if (action.anchorView != null) {
                                action.show(0, 0, false, false);
                                holder.pending = action;
                            }
                        } else {
                            holder.pending = action;
                        }
                    }
                    // token is cleared on every path, including when nothing was shown.
                    holder.token = null;
                    return;
                // Tries to open the argument URL through the launcher held by Gdx.app,
                // and returns at once on success. A missing context, no matching activity or any
                // other throwable inside the try all reach the fallback below.
                case 6:
                    try {
                        Object ctx = Gdx.app;
                        if (ctx != null) {
                            String url = (String) this.argument;
                            AndroidLauncher launcher = (AndroidLauncher) ctx;
                            Uri uri = Uri.parse(url);
                            try {
                                launcher.startActivity(new Intent("android.intent.action.VIEW", uri));
                                return;
                            } catch (ActivityNotFoundException ignored) {
                                // falls through to fallback
                            }
                        }
                    } catch (Throwable error) {
                        error.printStackTrace();
                    }

                    System.err.println("Unable to open URL - action not supported.");
                    // The fallback queues a scene task built around this runnable on the
                    // target's pendingTasks, so target must be a GameClient for kind 6 even though
                    // the URL path never reads it.
                    app.scene.TaskRunnable fallback = new app.scene.TaskRunnable(17, this);
                    ((GameClient) this.target).pendingTasks.offer(fallback);
                    return;
                case 7:
                    buildSceneLoop();
                    return;
                // Handles the outcome of a connection step for overlay.layerKey. An unknown key is
                // ignored, and a non-zero NetError code goes to the manager without touching the
                // overlay.
                case 8:
                    TextOverlay overlay = (TextOverlay) this.target;
                    ConnectionRegistry registry = (ConnectionRegistry) overlay.host;
                    ConnectionKey key = (ConnectionKey) overlay.layerKey;
                    ConnectionManager manager = (ConnectionManager) registry.connections.get(key);
                    if (manager == null) {
                        return;
                    }

                    NetError error = (NetError) this.argument;
                    if (error.code != 0) {
                        manager.notifyResult(error, null);
                        return;
                    }

                    // Setting loaded lets case 9 attach directly when it later stores display and
                    // texture.
                    overlay.loaded = true;
                    TextRenderer core = (TextRenderer) overlay.renderer;
                    // A connected renderer is attached with the account and scope set that case 9
                    // stored, and only when display is non-null. A disconnected renderer is
                    // attached with no account and its own getScopes().
                    if (core.isConnected()) {
                        if (overlay.loaded) {
                            AccountAccessor accountAccessor = (AccountAccessor) overlay.display;
                            if (accountAccessor != null) {
                                core.attach(accountAccessor, (Set) overlay.texture);
                            }
                        }
                    } else {
                        try {
                            core.attach(null, core.getScopes());
                        } catch (SecurityException e) {
                            Log.e("GoogleApiManager", "Failed to get service from broker. ", e);
                            core.fail("Failed to get service from broker.");
                            manager.notifyResult(new NetError(10), null);
                        }
                    }
                    return;
                // Applies a sign-in result; every path ends with exactly one
                // helper.finisher.finish() call, either in the early return or at the end.
                case 9:
                    SignInResolution resolution = (SignInResolution) this.argument;
                    NetError signInError = resolution.error;
                    // Only code 0 counts as success; any other code is dispatched to the overlay
                    // unchanged.
                    final boolean success = signInError.code == 0;
                    SessionController helper = (SessionController) this.target;
                    if (success) {
                        final ResolveAccountResult resolveResult = resolution.result;
                        // A successful sign-in must carry a resolve result. A resolve error is
                        // still logged with a stack trace and dispatched, and the method then
                        // returns after finishing.
                        Assertions.checkNotNull(resolveResult);
                        NetError error2 = resolveResult.error;
                        if (error2.code != 0) {
                            final Exception trace = new Exception();
                            Log.wtf("SignInCoordinator", "Sign-in succeeded with resolve account failure: ".concat(String.valueOf(error2)), trace);
                            helper.overlay.dispatchToLayer(error2);
                            helper.finisher.finish();
                            return;
                        }
                        TextOverlay overlay2 = helper.overlay;
                        IBinder binder = resolveResult.binder;
                        AccountAccessor accessor = null;
                        // A binder whose local interface already implements AccountAccessor is
                        // used directly, and any other binder is wrapped in a Scope. A null binder
                        // leaves accessor null, which leads to NetError(4) below.
                        if (binder != null) {
                            IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.IAccountAccessor");
                            if (localInterface instanceof AccountAccessor) {
                                accessor = (AccountAccessor) localInterface;
                            } else {
                                accessor = new Scope(binder);
                            }
                        }

                        Set scopes;
                        // Both the accessor and the helper's scopes are required. display and
                        // texture are stored even while the overlay is not loaded, so case 8 can
                        // attach them later.
                        if (accessor != null && (scopes = helper.scopes) != null) {
                            overlay2.display = accessor;
                            overlay2.texture = scopes;
                            if (overlay2.loaded) {
                                ((TextRenderer) overlay2.renderer).attach(accessor, scopes);
                            }
                        } else {
                            Log.wtf("GoogleApiManager", "Received null response from onSignInSuccess", new Exception());
                            overlay2.dispatchToLayer(new NetError(4));
                        }
                    } else {
                        helper.overlay.dispatchToLayer(signInError);
                    }
                    helper.finisher.finish();
                    return;
                // Applies the Typeface held in target to the ActivityHook in the argument's value,
                // and does nothing when no hook is set.
                case 10:
                    ActivityHook hook = (ActivityHook) ((AuthServiceClient) this.argument).value;
                    if (hook != null) {
                        hook.applyTypeface((Typeface) this.target);
                    }
                    return;

                // Any unlisted kind treats argument as a ValueConsumer and feeds it target.
                default:
                    ValueConsumer consumer = (ValueConsumer) this.argument;
                    consumer.accept(this.target);
                    return;
            }
        }

        /**
         * Runs as kind 3 and settles one PendingRequest against its RequestTracker. A canceled
         * request, or one that is no longer the tracker's queued entry, only clears the tracker's
         * active slot if that slot still holds this request, and then lets drainQueue move on. A
         * request still queued in an unpaused tracker has its value delivered to tracker.owner.
         * While the tracker is paused nothing is delivered and queued keeps the request. In every
         * case the request ends with state 3.
         */
        private void deliverPending() {
            PendingRequest request = (PendingRequest) this.target;
            Object value = this.argument;
            if (request.canceled.get()) {
                RequestTracker tracker = request.tracker;
                if (tracker.active == request) {
                    SystemClock.uptimeMillis();
                    tracker.active = null;
                    tracker.drainQueue();
                }
            } else {
                RequestTracker tracker = request.tracker;
                if (tracker.queued != request) {
                    if (tracker.active == request) {
                        SystemClock.uptimeMillis();
                        tracker.active = null;
                        tracker.drainQueue();
                    }
                } else if (!tracker.paused) {
                    SystemClock.uptimeMillis();
                    tracker.queued = null;
                    q_2 liveData = tracker.owner;
                    if (liveData != null) {
                        // On the main looper the value goes straight to i. From any other thread
                        // it is stored in f under lock a, and j is posted to the main handler only
                        // when f held q_2.k before that store.
                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            liveData.i(value);
                        } else {
                            boolean postNeeded;
                            synchronized (liveData.a) {
                                postNeeded = liveData.f == q_2.k;
                                liveData.f = value;
                            }
                            if (postNeeded) {
                                AppDispatcher dispatcher = AppDispatcher.getInstance();
                                app.scene.TaskRunnable postTask = new app.scene.TaskRunnable(14, liveData);
                                HandlerDispatcher main = dispatcher.main;
                                // The main-looper handler is created lazily, with a second null
                                // check inside the lock so that concurrent callers build it only
                                // once.
                                if (main.handler == null) {
                                    synchronized (main.lock) {
                                        if (main.handler == null) {
                                            main.handler = HandlerDispatcher.createHandler(Looper.getMainLooper());
                                        }
                                    }
                                }
                                main.handler.post(postTask);
                            }
                        }
                    }
                }
            }
            request.state = 3;
        }
    }
