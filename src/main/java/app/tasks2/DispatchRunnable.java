/*
 * One Runnable type carries an owner, an argument and an integer kind, and run() switches on the
 * kind to perform one deferred job. Three kinds deliver a finished CacheBackend to a success,
 * failure or completion listener; ListenerDispatcher.dispatchResult creates these and posts them
 * to its executor. The other kinds finish a loader task, build queued scenes, write the session
 * log and exit history, open a URL, show a popup menu, continue an API connection or sign-in,
 * apply a typeface, or hand owner to a ResultConsumer. Both fields are cast according to the kind,
 * so whoever builds the runnable must pass objects of the types that kind expects.
 */
package app.tasks2;

import app.core.LogWriter;

import app.android.shell.ExitReasonHelper;
import app.android.shell.LogBuffer;
import app.api.ConnectionHelper;
import app.api.LocEntry;
import app.api.ModelRenderCommand;
import app.auth.SignInResponseHolder;
import app.client.GameClient;
import app.client.TypefaceApplier;
import app.common.AccountAccessor;
import app.common.ClientRuntime;
import app.util.Assertions;
import app.common.SignInAccountResponse;
import app.connection.ClientConnection;
import app.loader.LoadTask;
import app.menu.MenuItemState;
import app.platform.PlatformBridge;
import app.scene.DispatchTask;
import app.scene.SceneBuilderJob;
import app.signin.ComponentRef;
import credentials.playservices.tasks.SignInLauncher;
import app.status.ConnectionResult;
import app.tasks.TaskResultCallback;
import app.util.ResultConsumer;
import app.widget.MenuPresenter;
import app.widget.PopupHelper;
import compat.CompatSingleton;
import compat.HandlerCompat;
import credentials.playservices.tasks.SuccessRelay;
import credentials.playservices.tasks.TerrainEventBridge;
import credentials.playservices.tasks.VoidResultBridge;

import androidx.appcompat.widget.ActionMenuView;
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;
import androidx.lifecycle.q_2;

import com.alrevia.obmedex.client.android.AndroidLauncher;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;

/**
 * The three constants are the kinds ListenerDispatcher uses; kinds 3 to 10 are bare numbers, and
 * any other value reaches the default ResultConsumer branch.
 */
public final class DispatchRunnable implements Runnable {
    public static final int ON_SUCCESS_LISTENER = 0;
    public static final int ON_FAILURE_LISTENER = 1;
    public static final int ON_RESULT_LISTENER = 2;
    
    public final int kind;
    /**
     * Their meaning depends on kind: for kind 3 owner is the LoadTask and argument its result, for
     * kind 10 owner is the Typeface and argument the ComponentRef.
     */
    public final Object owner, argument;
    
    @Override
    public final void run() {
        switch (kind) {
            case ON_SUCCESS_LISTENER: {
                // owner is the dispatcher that posted this runnable and argument the finished
                // task.
                ListenerDispatcher dispatcher = (ListenerDispatcher) owner;
                CacheBackend task = (CacheBackend) argument;
                
                // Hold the dispatcher's lock while invoking the listener.
                synchronized(dispatcher.lock) {
                    // The callback runs while dispatcher.lock is held, so a listener that waits on
                    // another thread needing the same lock would stall.
                    final OnSuccessListener onSuccessListener = (OnSuccessListener) dispatcher.listener;
                    
                    if(onSuccessListener == null) {
                        return;
                    }
                    
                    // The task is passed whole, whatever its outcome, so the listener has to
                    // inspect it itself.
                    onSuccessListener.onSuccess(task);
                }
                break;
            }
            
            case ON_FAILURE_LISTENER: {
                ListenerDispatcher dispatcher = (ListenerDispatcher) owner;
                CacheBackend task = (CacheBackend) argument;
    
                // Hold the dispatcher's lock while invoking the listener.
                synchronized(dispatcher.lock) {
                    final OnFailureListener onFailureListener = (OnFailureListener) dispatcher.listener;
                    if(onFailureListener == null) {
                        return;
                    }
                    Exception failure;
                    // The failure is read under the task's own lock, the same lock
                    // TaskCompletionSource holds while setting it.
                    synchronized(task.lock) {
                        failure = (Exception) task.failure;
                    }
                    // dispatchResult posts this kind only when task.isSuccessful() is false, so a
                    // failure is expected here and the check fails fast otherwise.
                    Assertions.checkNotNull(failure);
                    onFailureListener.onFailure(failure);
                }
                break;
            }
            
            case ON_RESULT_LISTENER: {
                ListenerDispatcher dispatcher = (ListenerDispatcher) owner;
                CacheBackend task = (CacheBackend) argument;
                
                // Hold the dispatcher's lock while invoking the listener.
                synchronized(dispatcher.lock) {
                    final TerrainEventBridge completeListener = (TerrainEventBridge) dispatcher.listener;
                    // Posted only for tasks that reported isSuccessful(). completeListener.kind
                    // then picks the receiver: 0 the credential provider callback with a
                    // VoidResultBridge target, 1 a TaskResultCallback, and any other value a
                    // SuccessRelay.
                    Object result = task.getResult();
                    switch (completeListener.kind) {
                        case 0:
                            CredentialProviderPlayServicesImpl.$r8$lambda$wNyRQU4FRR3qZkFIXqBcIQRWXcc(
                                    (VoidResultBridge) completeListener.target, result);
                            break;
                        case 1:
                            ((TaskResultCallback) completeListener.target).onResult(result);
                            break;
                        default:
                            ((SuccessRelay) completeListener.target).deliver(result);
                            break;
                    }
                }
                break;
            }
            case 3: {
                // owner is the LoadTask that finished and argument its result; the loader tracks
                // one current task and one task being cancelled.
                LoadTask task = (LoadTask)owner;
                SignInLauncher loader = task.loader;
                
                Object result = argument;
                // A cancelled task never delivers its result. If the loader was waiting on this
                // cancellation, clearing it lets the loader start its pending task.
                if(task.cancelled.get()) {
                    if(loader.cancellingTask == task) {
                        SystemClock.uptimeMillis();
                        loader.cancellingTask = null;
                        loader.executePendingTask();
                    }
                }
                else {
                    // Only the loader's current task may publish, and only while the loader is not
                    // abandoned; a task that is no longer current has its result dropped.
                    if(loader.currentTask == task) {
                        if(!loader.abandoned) {
                            SystemClock.uptimeMillis();
                            loader.currentTask = null;
                            
                            q_2 captured = loader.listener;
                            if(captured != null) {
                                boolean hasDispatcher;
                                // On the main thread the value goes to the listener at once; from
                                // other threads it is stored under the listener's lock and handed
                                // on by a task posted to the main thread.
                                if(Looper.myLooper() == Looper.getMainLooper()) {
                                    captured.i(result);
                                }
                                else {
                                    synchronized(captured.a) {
                                        // The comparison with q_2.k and the write happen in one
                                        // locked step, so two worker threads cannot both see q_2.k
                                        // and both post.
                                        hasDispatcher = captured.f == q_2.k;
                                        captured.f = result;
                                    }

                                    // Only the first pending value schedules a post to the main thread.
                                    if(hasDispatcher) {
                                        CompatSingleton instance = CompatSingleton.getInstance();
                                        DispatchTask dispatchTask = captured.j;
                                        HandlerCompat hc = instance.handler;
                                        // The shared main-thread handler is created lazily, and
                                        // the recheck under hc.lock stops two threads from each
                                        // creating one.
                                        if(hc.handler == null) {
                                            synchronized(hc.lock) {
                                                if(hc.handler == null) {
                                                    hc.handler = HandlerCompat.createHandler(Looper.getMainLooper());
                                                }
                                            }
                                        }

                                        hc.handler.post(dispatchTask);
                                    }
                                }
                            }
                        }
                    }
                    else if(loader.cancellingTask == task) {
                        SystemClock.uptimeMillis();
                        loader.cancellingTask = null;
                        loader.executePendingTask();
                    }
                }
                // Marks the task as finished.
                task.status = 3;
                break;
            }
            
            // Builds queued scenes while this job stays the active one.
            case 6: {
                GameClient mgr = ((GameClient)owner);
                for(;;) {
                    // Each pass first checks that this job is still GameClient.activeSceneJob;
                    // once it is replaced or cleared, the loop ends without building.
                    if(GameClient.activeSceneJob != (SceneBuilderJob)argument) {
                        return;
                    }
                    
                    try {
                        boolean cont;
                        synchronized(((SceneBuilderJob)argument)) {
                            try {
                                // buildAndPromote runs under the job's monitor and updateState
                                // runs even when it throws; a true result keeps the loop going.
                                cont = ((SceneBuilderJob)argument).buildAndPromote();
                            }
                            finally {
                                ((SceneBuilderJob)argument).updateState();
                            }
                        }
                        
                        if(cont) {
                            // Yield between scenes.
                            try {
                                // 30 ms pause between builds. If interrupted, the flag is restored
                                // and the loop leaves through the break below.
                                Thread.sleep(30);
                                continue;
                            }
                            catch (final InterruptedException ie) {
                                Thread.currentThread().interrupt();
                            }
                        }
    
                    }
                    catch(final Exception ex) {
                        // Recorded as simple class name plus message, e.g. "IllegalStateException:
                        // null" when the exception carries no message.
                        mgr.lastSceneError  = ex.getClass().getSimpleName() + ": " + ex.getMessage();
                        System.err.println("[LoadingQueue] scene build failed: " + mgr.lastSceneError );
                        ((SceneBuilderJob)argument).schedule();
                        SceneBuilderJob capturedJob = (SceneBuilderJob) argument;
                        boolean cleared = false;
                        // The job is cleared only if it is still the active one, so a job that
                        // failed after being replaced does not clear its successor; the event is
                        // queued only when this thread did the clearing.
                        synchronized (GameClient.sceneJobLock) {
                            if(GameClient.activeSceneJob == capturedJob) {
                                GameClient.activeSceneJob = null;
                                cleared = true;
                            }
                        }
                        if(cleared) {
                            mgr.queueEvent(125, 0, 0);
                        }
                        ex.printStackTrace();
                        // After this continue, the check at the top finds the job no longer active
                        // and returns, unless another thread has set it active again.
                        continue;
                    }
                    break;
                }
                break;
            }
            
            case 4: {
                // owner is the launcher activity and argument the log buffer to persist.
                LogBuffer logBuffer = (LogBuffer)argument;
                AndroidLauncher activity = (AndroidLauncher)owner;
                try {
                    // First choice is the session log opened by the launcher: output.first is the
                    // stream written to and output.second the path that is printed.
                    LogWriter output = AndroidLauncher.openSessionLog(activity);
                    logBuffer.drainTo((OutputStream) output.first);
                    System.out.println("[AndroidLauncher] log.file.ready=" + (String) output.second);
                }
                catch(final Throwable t) {
                    try {
                        // Fallback is Obmedex/logs/session-latest.txt under the app's files
                        // directory, overwritten each time because append is false.
                        File file = new File(activity.getFilesDir(), "Obmedex/logs");
                        if(!file.exists() && !file.mkdirs()) {
                            throw new IOException("could not create " + file);
                        }
                        File fallback = new File(file, "session-latest.txt");
                        logBuffer.drainTo(new FileOutputStream(fallback, false));
                        System.out.println("[AndroidLauncher] log.file.fallback=" + fallback.getAbsolutePath());
                    }
                    catch(final Throwable inner) {
                        // If the fallback also fails, the first error is attached as suppressed so
                        // both show in one stack trace.
                        inner.addSuppressed(t);
                        inner.printStackTrace();
                    }
                }
                
                // Logs the recorded exit reasons of earlier processes (API 30+).
                if(Build.VERSION.SDK_INT >= 30) {
                    try {
                        // getSystemService can return null, hence the check before reading the
                        // history.
                        ActivityManager activityManager = (ActivityManager) activity.getSystemService("activity");
                        if(activityManager != null) {
                            for(ApplicationExitInfo info : (List<ApplicationExitInfo>) ExitReasonHelper
                                    .getHistoricalExitReasons(activityManager, activity.getPackageName())) {
                                String reasonName;
                                // Codes without a label here, such as 7, are printed as "other";
                                // the raw code is logged next to the label either way.
                                switch(info.getReason()) {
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
                                System.out.println("[ObmedexAndroidProcessExit] timestamp=" + info.getTimestamp()
                                        + " reason=" + reasonName + " reasonCode=" + info.getReason()
                                        + " status=" + info.getStatus() + " sampledRssKiB=" + info.getRss()
                                        + " sampledPssKiB=" + info.getPss());
                            }
                        }
                    }
                    catch(final Exception ex) {
                        // A failure reading the history is logged by exception class name only and
                        // is not rethrown.
                        System.out.println("[ObmedexAndroidProcessExit] history unavailable: "
                                .concat(ex.getClass().getSimpleName()));
                    }
                }
                break;
            }
            
            case 5: {
                try {
                    // argument is the URL string; the activity is taken from
                    // PlatformBridge.launcherBinding, and nothing is opened while that binding is
                    // null.
                    LogWriter output = PlatformBridge.launcherBinding;
                    if(output != null) {
                        AndroidLauncher activity =  (AndroidLauncher)output.first;
                        Uri uri = Uri.parse((String)argument);
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                            // This break leaves the switch on success, skipping the error report
                            // below; a missing handler activity, a null binding or any thrown
                            // error falls through to it.
                            break;
                        }
                        catch(final ActivityNotFoundException ex) {
                        
                        }
                    }
                }
                catch(final Throwable t) {
                    t.printStackTrace();
                }
                
                System.err.println("Unable to open URL - action not supported.");
                // The failure is reported by queuing a DispatchTask holding this runnable on the
                // client's main-thread queue, so owner must be a GameClient for this kind.
                DispatchTask dispatchTask = new DispatchTask(0xf, this);
                ((GameClient)owner).mainThreadTasks.offer(dispatchTask);
                
                break;
            }
    
            case 7: {
                // owner is the menu presenter and argument the popup to show.
                MenuPresenter holderImpl = (MenuPresenter) owner;
                MenuItemState overFlowView = holderImpl.menuState;
                if(overFlowView != null) {
                    ComponentRef componentRef = overFlowView.componentRef;
                    if(componentRef != null) {
                        ActionMenuView actionMenuView = (ActionMenuView)componentRef.value;
                    }
                }
                
                View anchorView = holderImpl.anchorView;
                // The popup is shown only while the anchor view is attached to a window, since a
                // window token is needed to display it.
                if(anchorView != null && anchorView.getWindowToken() != null) {
                    PopupHelper popupPresenter = (PopupHelper) argument;
                    if(!popupPresenter.isShowing()) {
                        // A popup with no anchor is neither shown nor recorded as active.
                        if(popupPresenter.anchor != null) {
                            popupPresenter.show(0, 0, false, false);
                            holderImpl.activePopup = popupPresenter;
                        }
                    }
                    else {
                        holderImpl.activePopup = popupPresenter;
                    }
                }
            
                // Cleared on every path, whether or not the popup appeared.
                holderImpl.pendingShow = null;
                break;
            }
            
            case 8: {
                // owner holds the connection state of one API client and argument the connect
                // outcome; statusCode 0 is treated as success.
                ConnectionHelper helper = (ConnectionHelper)owner;
                // If no client entry is registered under apiKey any more, the result is ignored.
                LocEntry whoLocEntry = (LocEntry)helper.manager.clients.get(helper.apiKey);
                if(whoLocEntry != null) {
                    ConnectionResult result = (ConnectionResult)argument;
                    if(result.statusCode == 0) {
                        helper.connected = true;
                        
                        ClientConnection connection = helper.client;
                        // Clients needing sign-in request the remote service only once kind 9 has
                        // stored an account accessor and scopes on the helper; until then nothing
                        // is requested.
                        if(connection.requiresSignIn()) {
                            if(helper.connected) {
                                AccountAccessor resolveAccountRequest = helper.accountAccessor;
                                if(resolveAccountRequest != null) {
                                    connection.getRemoteService(resolveAccountRequest, helper.scopes);
                                }
                            }
                        }
                        else {
                            try {
                                // Clients without sign-in request the service with no account and
                                // their own scopes.
                                connection.getRemoteService(null, connection.getScopes());
                            }
                            catch(final SecurityException ex) {
                                Log.e("GoogleApiManager", "Failed to get service from broker. ", ex);
                                connection.disconnect("Failed to get service from broker.");
                                // The broker failure is passed to the entry as a connection
                                // failure after the client is disconnected.
                                whoLocEntry.handleConnectionFailure(new ConnectionResult(10), null);
                            }
                        }
                    }
                    else {
                        whoLocEntry.handleConnectionFailure(result, null);
                    }
                }
                break;
            }
    
            case 9: {
                // owner is the sign-in request and argument its response; the sign-in client is
                // disconnected on every path, at the early break or at the end.
                SignInResponseHolder signInResponse = (SignInResponseHolder)argument;
                ConnectionResult signInResult = signInResponse.connectionResult;
                boolean success = signInResult.statusCode == 0;
                ModelRenderCommand request = (ModelRenderCommand)owner;
                if(success) {
                    SignInAccountResponse resolveAccountResponse = signInResponse.accountResponse;
                    Assertions.checkNotNull(resolveAccountResponse);
                    ConnectionResult connectionResult = resolveAccountResponse.connectionResult;
                    // Sign-in can succeed while account resolution fails; that inner status is
                    // then reported as the failure.
                    if(connectionResult.statusCode != 0) {
                        final String errorMsg = "Sign-in succeeded with resolve account failure: " + connectionResult;
                        final Exception ex = new Exception();
                        Log.wtf("SignInCoordinator", errorMsg, ex);
                        request.connectionHelper.handleFailure(connectionResult);
                        request.signInClient.disconnect();
                        break;
                    }
                    
                    final IBinder accountBinder = resolveAccountResponse.accountBinder;
                    final AccountAccessor resolveRequest;
                    if(accountBinder == null) {
                        resolveRequest = null;
                    }
                    else {
                        // A binder from this process yields its local object directly; a remote
                        // one is wrapped in ClientRuntime.
                        IInterface raw = accountBinder.queryLocalInterface("com.google.android.gms.common.internal.IAccountAccessor");
                        if(raw instanceof AccountAccessor) {
                            resolveRequest = (AccountAccessor)raw;
                        }
                        else {
                            resolveRequest = new ClientRuntime(accountBinder);
                        }
                    }
    
                    ConnectionHelper helper = request.connectionHelper;
                    Set scopes;
                    // Accessor and scopes are stored on the helper so kind 8 can use them if the
                    // connection completes later; if the helper is already connected, the service
                    // is requested now.
                    if(resolveRequest != null && (scopes = request.scopes) != null) {
                        helper.accountAccessor = resolveRequest;
                        helper.scopes = scopes;
                        if(helper.connected) {
                            helper.client.getRemoteService(resolveRequest, scopes);
                        }
                    }
                    else {
                        Log.wtf("GoogleApiManager", "Received null response from onSignInSuccess", new Exception());
                        helper.handleFailure(new ConnectionResult(4));
                    }
                }
                else {
                    request.connectionHelper.handleFailure(signInResult);
                }

                request.signInClient.disconnect();
                break;
            }
            
            case 10: {
                // The target is reached through a ComponentRef whose value may be null, in which
                // case the typeface held in owner is not applied.
                TypefaceApplier delegate = (TypefaceApplier)((ComponentRef)argument).value;
                if(delegate != null) {
                    delegate.applyTypeface((Typeface) owner);
                }
                break;
            }
            
            default: {
                ((ResultConsumer)argument).accept(owner);
                break;
            }
        }
    }
    
    /**
     * Parameters are taken in the order owner, argument, kind.
     */
    public DispatchRunnable(Object owner, Object argument, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.argument = argument;
    }
    
    /**
     * Takes argument before owner; the boolean only tells this constructor apart from the other
     * and is not stored.
     */
    public DispatchRunnable(Object argument, Object owner, int kind, boolean reversedOrder) {
        this.kind = kind;
        this.owner = owner;
        this.argument = argument;
    }
}
