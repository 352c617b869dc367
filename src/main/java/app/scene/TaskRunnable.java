/*
 * Packs many unrelated small jobs into one Runnable: the int kind picks a branch in run, and
 * target is cast to whatever type that branch expects, so a kind paired with the wrong target
 * fails with ClassCastException only when run executes. Most branches act once, while the
 * device-monitor and auto-scroll branches post this same instance again to keep running.
 * SceneBuilderJob.requestCancel queues kind 0, and the two typed constructors fix kind 21 or 22.
 */
package app.scene;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;

import app.connection.TaskSource;

import app.journal.JsonReader;

import app.net.AuthServiceClient;

/** Runs one of several small tasks, chosen by {@code kind}, against {@code target}. */
public final class TaskRunnable implements Runnable {

    public final int kind;
    public final Object target;

    /**
     * Nothing checks that kind and target agree here; the pairing is only tested by the cast
     * inside run.
     */
    public TaskRunnable(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    public TaskRunnable(final TaskSource source, final JsonReader reader) {
        this.kind = 21;
        this.target = reader;
    }

    public TaskRunnable(final AuthServiceClient client, final int index) {
        this.kind = 22;
        this.target = client;
    }

    @Override
    public void run() {
        switch (this.kind) {
            // Kind 0 is the disposal task queued by SceneBuilderJob.requestCancel; dispose itself
            // returns early for jobs already applied or disposed.
            case 0 -> ((SceneBuilderJob) this.target).dispose("cancel");
            case 1 -> {
                // Reads the context bound to the thread that runs this task, so it must run on a
                // thread whose holder is set; the consumer runs while that context's lock is held.
                app.worldmap.ThreadContext thread =
                    (app.worldmap.ThreadContext) app.worldmap.ThreadContextHolder.current.get();
                synchronized (thread.lock) {
                    ((app.worldmap.ContextConsumer) this.target).accept(thread);
                }
            }
            case 2 -> ((app.launcher.ClientBridge) this.target).finish();
            case 3 -> {
                app.launcher.ObmedexGlRenderer view = (app.launcher.ObmedexGlRenderer) this.target;
                // A frame is drawn with a null GL argument only while a pause is pending;
                // otherwise the task does nothing.
                if (view.pausePending) { view.onDrawFrame(null); }
            }
            case 4 -> ((app.launcher.ImmersiveModeListener) this.target).launcher.getWindow().getDecorView()
                .setSystemUiVisibility(5894);
            case 5 -> {
                // Any failure while consuming the byte array is printed and swallowed, so it never
                // reaches the executor.
                try { app.asset.decode.DecodeUtils.playOggMusic((byte[]) this.target); }
                catch (Exception e) { e.printStackTrace(); }
            }
            case 6 -> ((app.asset.decode.MaritimeSoundPlayer) this.target).reset();
            case 7 -> {
                // Resolves the target string through InetAddress and stores the host name; any
                // lookup failure stores the literal unknown instead, so dnsHost is set either way.
                try { app.input.SystemInfo.dnsHost = java.net.InetAddress.getByName((String) this.target).getHostName(); }
                catch (Exception e) { app.input.SystemInfo.dnsHost = "unknown"; }
            }
            case 8 -> {
                app.android.DeviceStatusMonitor monitor = (app.android.DeviceStatusMonitor) this.target;
                // Polls network state every 2000 ms by reposting this same instance; once started
                // is false, the chain ends at the next run.
                if (monitor.started) {
                    app.android.DeviceStatusMonitor.updateNetworkState(monitor);
                    monitor.handler.postDelayed(this, 2000L);
                }
            }
            case 9 -> {
                com.alrevia.obmedex.client.android.AndroidLauncher activity =
                    (com.alrevia.obmedex.client.android.AndroidLauncher) this.target;
                // compareAndSet makes the launch step happen at most once per activity, even if
                // this task is posted repeatedly. With no bridge yet, the ready callback runs
                // directly on this thread; otherwise it is posted to the bridge as a LauncherTask.
                if (activity.launched.compareAndSet(false, true)) {
                    app.launcher.ClientBridge bridge = (app.launcher.ClientBridge) com.badlogic.gdx.Gdx.app;
                    if (bridge == null) {
                        app.journal.GameClient.onLauncherReady(0);
                    } else {
                        bridge.postRunnable(new app.input.LauncherTask(0));
                    }
                }
            }
            case 10 -> {
                try { androidx.activity.f_2.e((com.google.android.gms.auth.api.signin.internal.SignInHubActivity) this.target); }
                catch (IllegalStateException e) {
                    // Only the state-loss error with exactly this message is tolerated; any other
                    // IllegalStateException is rethrown.
                    if (!android.text.TextUtils.equals(e.getMessage(), "Can not perform this action after onSaveInstanceState")) { throw e; }
                }
            }
            case 11 -> {
                androidx.fragment.app.j_2 dialog = (androidx.fragment.app.j_2) this.target;
                dialog.U.onDismiss(dialog.c0);
            }
            case 12 -> {
                androidx.fragment.app.n_2 manager = (androidx.fragment.app.n_2) this.target;
                if (manager.I != null) { manager.f(); }
            }
            case 13 -> ((androidx.fragment.app.C_2) this.target).y(true);
            case 14 -> {
                Object value;
                androidx.lifecycle.q_2 owner = (androidx.lifecycle.q_2) this.target;
                // The value is read and replaced by the sentinel k under the lock, then delivered
                // outside it, so the callback never runs while holding the lock and a concurrent
                // writer sees the slot already cleared.
                synchronized (owner.a) {
                    value = owner.f;
                    owner.f = androidx.lifecycle.q_2.k;
                }
                owner.i(value);
            }
            case 15 -> {
                ui.widget.ExpandableView view = (ui.widget.ExpandableView) this.target;
                // The pending hover is cleared before drawableStateChanged so the recomputed state
                // no longer includes it.
                view.pendingHover = null;
                view.drawableStateChanged();
            }
            case 16 -> {
                androidx.appcompat.widget.ActionMenuView menu = ((androidx.appcompat.widget.Toolbar) this.target).c_3;
                // The menu view and its overflow presenter may each be absent; the overflow is
                // shown only when both exist.
                if (menu != null) {
                    app.widget.OverflowPresenter pop = menu.u;
                    if (pop != null) { pop.showOverflow(); }
                }
            }
            case 17 -> ((app.journal.GameClient) ((app.task.TaskRunnable) this.target).target)
                .addChatMessage(0, "Unable to open URL - action not supported.", "");
            case 18 -> ((app.session.ConnectionManager) this.target).process();
            case 19 -> {
                app.session.ConnectionManager manager = ((app.auth.ClientHolder) this.target).owner;
                app.client.ApiClient log = manager.client;
                // The disconnect reason is the client's runtime class name followed by the
                // sign-out text.
                log.disconnect(log.getClass().getName().concat(" disconnecting because it was signed out."));
            }
            case 20 -> ((app.session.SessionController) this.target).overlay.dispatchToLayer(new app.net.NetError(4));
            case 21 -> { throw null; }
            case 22 -> {
                Object result = ((AuthServiceClient) this.target).value;
            }
            default -> {
                // Auto-scroll step: while animating, it moves the list by one frame's distance and
                // reposts itself with postOnAnimation, so it keeps running until a stop condition
                // is met.
                app.scroll.AutoScroller scroller = (app.scroll.AutoScroller) this.target;
                if (scroller.animating) {
                    boolean started = false;
                    // needsReset marks a fresh start: the ramp restarts at the current animation
                    // time, the stop time is cleared to -1, and deltaTime is seeded so the first
                    // delta is measured from now.
                    if (scroller.needsReset) {
                        scroller.needsReset = false;
                        started = true;
                    }
                    app.scroll.ScrollState state = scroller.scrollState;
                    if (started) {
                        state.startTime = AnimationUtils.currentAnimationTimeMillis();
                        state.stopTime = -1;
                        state.deltaTime = state.startTime;
                        state.stopValue = 0.5f;
                    }
                    // Stops once a requested stop time plus its ramp-down period has passed, or
                    // when the scroller says it should no longer animate; nothing is reposted
                    // after that.
                    if ((state.stopTime > 0 && AnimationUtils.currentAnimationTimeMillis() > state.stopTime + state.rampDownDuration) || !scroller.shouldAnimate()) {
                        scroller.animating = false;
                    } else {
                        boolean first = scroller.needsCancel;
                        android.view.View view = scroller.target;
                        // A synthetic MotionEvent is sent to the target view only once per run of
                        // scrolling, guarded by needsCancel, and recycled right after dispatch.
                        if (first) {
                            scroller.needsCancel = false;
                            long now = SystemClock.uptimeMillis();
                            MotionEvent event = MotionEvent.obtain(now, now, 3, 0.0f, 0.0f, 0);
                            view.onTouchEvent(event);
                            event.recycle();
                        }
                        if (state.deltaTime == 0) { throw new RuntimeException("Cannot compute scroll delta before calling start()"); }
                        long now = AnimationUtils.currentAnimationTimeMillis();
                        float velocity = state.valueAt(now);
                        // Distance is elapsed ms times (4v minus 4v squared) times targetVelocity,
                        // truncated to int. For v 0.5 the factor is 2 minus 1, so 16 ms at
                        // targetVelocity 2 scrolls 32; v of 0 or 1 gives 0.
                        int delta = (int) ((now - state.deltaTime) * ((velocity * 4.0f) + -4.0f * velocity * velocity) * state.targetVelocity);
                        // Moving deltaTime to now makes the next frame measure only its own
                        // elapsed time.
                        state.deltaTime = now;
                        scroller.listView.scrollListBy(delta);
                        java.lang.reflect.Field field = x.s.a;
                        view.postOnAnimation(this);
                    }
                }
            }
        }
    }
}
