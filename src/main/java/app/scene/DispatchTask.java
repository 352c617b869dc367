/*
 * Runs one of many small jobs, chosen by the integer kind fixed at construction and applied to the
 * single target object. Each branch casts target to the type its kind expects, so a kind paired
 * with the wrong target type fails with ClassCastException when run. Two kinds repost this same
 * instance to form a loop: the device status poll repeats every 2 s while its monitor is started,
 * and the default auto-scroll branch repeats on each animation frame until the scroll ends.
 */
package app.scene;

import app.session.ConnectionManager;

import app.launcher.ClientBridge;
import app.launcher.ObmedexGlRenderer;
import app.launcher.ImmersiveModeListener;

import app.journal.GameClient;

import app.net.NetError;

import app.keyinput.SignLink;

import app.client.ApiClient;

import app.net.AuthServiceClient;


import app.auth.ClientHolder;

import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.n_2;
import com.badlogic.gdx.Gdx;

import com.alrevia.obmedex.client.android.AndroidLauncher;

import ui.widget.ExpandableView;

import java.lang.reflect.Field;
import java.net.InetAddress;

/**
 * Runnable whose work is selected by {@code kind}; each kind acts on {@code target}.
 */
public final class DispatchTask implements Runnable {

   /**
    * Selects the branch in run: values 0 to 22 each have their own case, and any other value falls
    * to the auto-scroll branch.
    */
   public final int kind;
   /**
    * Object the selected branch casts and acts on; its required type depends on kind.
    */
   public final Object target;

   public DispatchTask(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

    /**
     * Fixes kind to 21, with future as the target.
     */
    public DispatchTask(app.connection.TaskSource request, app.journal.JsonReader future) {
        this.kind = 21;
        this.target = future;
    }

   /**
    * Fixes kind to 22, with componentRef as the target.
    */
   public DispatchTask(AuthServiceClient componentRef, int errorCode) {
      this.kind = 22;
      this.target = componentRef;
   }

    @Override
    public final void run() {
        // Every case ends in a return or a throw, so no branch falls through into the next one.
        switch (kind) {

          case 0:
              ((SceneBuilderJob) target).dispose("cancel");
              return;

          case 1: {
              // Reads the map context bound to the current thread and holds its lock while the
              // consumer runs, so other code that synchronizes on the same lock cannot interleave
              // with it.
              app.worldmap.ThreadContext mapState = (app.worldmap.ThreadContext) app.worldmap.ThreadContextHolder.current.get();
              synchronized (mapState.lock) {
                  ((app.worldmap.ContextConsumer) target).accept(mapState);
              }
              return;
          }

          case 2: {
              try {
                  // Any exception from decoding or playback is printed and swallowed, so a bad
                  // track does not escape run.
                  app.asset.decode.DecodeUtils.playOggMusic((byte[]) target);
              } catch (Exception e) {
                  e.printStackTrace();
              }
              return;
          }

          case 3: {
              app.asset.decode.MaritimeSoundPlayer player = (app.asset.decode.MaritimeSoundPlayer) target;
              byte[] soundBytes = player.data;
              // Empty sound data, or no audio backend, means there is nothing to play. In that
              // case this task does nothing.
              if (soundBytes.length != 0 && Gdx.audio != null) {
                  // loadSound may return null, in which case nothing is played.
                  app.launcher.PooledSound sound = app.asset.decode.MaritimeSoundPlayer.loadSound(soundBytes);
                  if (sound != null) {
                      float pan = player.pan;
                      float volume = player.volume;

                      try {
                          // A centred sound goes through sound.play. The panned path below calls
                          // the pool directly and records the stream id itself.
                          if (pan == 0.0F) {
                              sound.play(volume);
                          } else {
                              com.badlogic.gdx.utils.IntArray list = sound.streamIds;
                              // Only the newest 8 stream ids are tracked. Dropping the last one
                              // leaves room for the insert at the front below.
                              if (list.size == 8) {
                                  int dropped = list.items[list.size = list.size - 1];
                              }

                              float leftVolume;
                              float rightVolume;
                              // Pan lowers only the far channel. For example, pan -0.25 at volume
                              // 0.8 gives left 0.8 and right 0.8 * 0.75 = 0.6.
                              if (pan < 0.0F) {
                                  leftVolume = volume;
                                  rightVolume = volume * (1.0F - Math.abs(pan));
                              } else if (pan > 0.0F) {
                                  leftVolume = (1.0F - Math.abs(pan)) * volume;
                                  rightVolume = volume;
                              } else {
                                  leftVolume = volume;
                                  rightVolume = volume;
                              }

                              // Plays at priority 1, with no loop, at normal rate. A returned id
                              // of 0 is not recorded, so the list holds real ids only, newest at
                              // index 0.
                              int streamId = sound.soundPool.play(sound.soundId, leftVolume, rightVolume, 1, 0, 1.0F);
                              if (streamId != 0) {
                                  list.insert(0, streamId);
                              }
                          }
                      } catch (RuntimeException e) {
                      }
                  }
              }
              return;
          }

          case 4: {
              try {
                  // getByName and getHostName may perform network lookups on whatever thread runs
                  // this task. Any failure stores "unknown" instead.
                  SignLink.dnsHost = InetAddress.getByName((String) target).getHostName();
              } catch (Exception e) {
                  SignLink.dnsHost = "unknown";
              }
              return;
          }

          case 5: {
              ((ClientBridge) target).finish();
              return;
          }

          case 6: {
              ObmedexGlRenderer graph = (ObmedexGlRenderer) target;
              // A frame is drawn with a null GL argument only while a pause is pending.
              if (graph.pausePending) {
                  graph.onDrawFrame(null);
              }
              return;
          }

          case 7: {
              View decorView = ((ImmersiveModeListener) target).launcher.getWindow().getDecorView();
              // Reapplies the fixed system UI visibility flags to the launcher window's decor view
              // each time this kind runs.
              decorView.setSystemUiVisibility(5894);
              return;
          }

          case 8: {
              // DeviceStatusMonitor poll loop
              app.android.DeviceStatusMonitor monitor = (app.android.DeviceStatusMonitor) target;
              // The task reposts itself every 2 s while the monitor is active. Clearing started
              // stops the loop after the current poll.
              if (monitor.started) {
                  app.android.DeviceStatusMonitor.updateNetworkState(monitor);
                  // Reposts this same instance, so one task object serves every poll.
                  monitor.handler.postDelayed(this, 2000L);
              }
              return;
          }

          case 9: {
              AndroidLauncher launcher = (AndroidLauncher) target;
              // compareAndSet lets only the first run for a given launcher proceed; any later run
              // does nothing.
              if (launcher.launched.compareAndSet(false, true)) {
                  app.input.ObmedexInputProcessor handler = app.input.FrameRenderer.session;
                  ClientBridge src = (ClientBridge) Gdx.app;
                  // With no live Gdx application, the ready callback runs directly. Otherwise a
                  // LauncherTask is queued on the application's runnable queue.
                  if (src == null) {
                      GameClient.onLauncherReady(0);
                  } else {
                      app.input.LauncherTask task = new app.input.LauncherTask(0);
                      src.postRunnable(task);
                  }
              }
              return;
          }

          case 10: {
              try {
                  androidx.activity.f_2.e((com.google.android.gms.auth.api.signin.internal.SignInHubActivity) target);
              } catch (IllegalStateException e) {
                  // The only IllegalStateException tolerated is the one reporting an action after
                  // onSaveInstanceState; any other one is rethrown.
                  if (!TextUtils.equals(e.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                     throw e;
                  }
              }
              return;
          }

          case 11: {
              androidx.fragment.app.j_2 fragment = (androidx.fragment.app.j_2) target;
              fragment.U.onDismiss(fragment.c0);
              return;
          }

          case 12: {
              n_2 fragment = (n_2) target;
              if (fragment.I != null) {
                 fragment.f();
              }
              return;
          }

          case 13: {
              androidx.fragment.app.C_2 fragment = (androidx.fragment.app.C_2) target;
              fragment.y(true);
              return;
          }

          case 14: {
              androidx.lifecycle.q_2 livedata = (androidx.lifecycle.q_2) target;
              Object value;
              // The pending value is taken and reset inside the lock, then handed on after the
              // lock is released, so a value set in the meantime is left for a later run.
              synchronized (livedata.a) {
                  value = livedata.f;
                  livedata.f = androidx.lifecycle.q_2.k;
              }
              livedata.i(value);
              return;

          }

          case 15:
              ((GameClient) ((app.task.TaskRunnable) target).target).addChatMessage(0, "Unable to open URL - action not supported.", "");
              return;

          case 16:
              ExpandableView view = (ExpandableView) target;
              // The pending hover is cleared before the refresh, so the refreshed drawable state
              // no longer reflects it.
              view.pendingHover = null;
              view.drawableStateChanged();
              return;

          case 17:
              ActionMenuView menuView = ((Toolbar) target).c_3;
              // The menu view or its presenter may be absent; the overflow is shown only when both
              // exist.
              if (menuView != null) {
                  app.widget.OverflowPresenter menuPresenter = menuView.u;
                  if (menuPresenter != null) {
                     menuPresenter.showOverflow();
                  }
              }
              return;

          case 18: {
              ((ConnectionManager) target).process();
              return;
          }

          case 19: {
              ClientHolder client = (ClientHolder) target;
              // Walks from the holder to its connection manager and then to that manager's client.
              // The client is disconnected with a reason built from its runtime class name.
              ConnectionManager connection = client.owner;
              ApiClient observer = connection.client;
              observer.disconnect(observer.getClass().getName().concat(" disconnecting because it was signed out."));
              return;
          }

          case 20: {
              app.session.SessionController command = (app.session.SessionController) target;
              // Sends a network error with code 4 to the session overlay.
              command.overlay.dispatchToLayer(new NetError(4));
              return;
          }

          case 21: {
              throw null;
          }

          case 22: {
              AuthServiceClient componentRef = (AuthServiceClient) target;
              Object ref = componentRef.value;
              return;
          }

          default: {
              app.scroll.AutoScroller animator = (app.scroll.AutoScroller) target;
              // Clearing animating from elsewhere ends the animation loop on its next frame.
              if (!animator.animating) {
                 return;
              }

              // The first frame after a start resets the scroller clock. stopTime -1 marks the
              // scroll as not yet finishing.
              if (animator.needsReset) {
                 animator.needsReset = false;
                 long now = AnimationUtils.currentAnimationTimeMillis();
                 app.scroll.ScrollState s = animator.scrollState;
                 s.startTime = now;
                 s.stopTime = -1;
                 s.deltaTime = now;
                 s.stopValue = 0.5F;
              }

              app.scroll.ScrollState s = animator.scrollState;
              // The scroll keeps going until stopTime is set and a further duration has elapsed
              // after it.
              if (s.stopTime <= 0 || AnimationUtils.currentAnimationTimeMillis() <= s.stopTime + s.rampDownDuration) {
                 // When shouldAnimate returns false, the loop ends without reposting.
                 if (!animator.shouldAnimate()) {
                     animator.animating = false;
                     return;
                 }

                 // Once per needsCancel request, the target view receives a cancel touch event
                 // (action 3, ACTION_CANCEL), so its own touch handling stops while the list
                 // scrolls.
                 if (animator.needsCancel) {
                     animator.needsCancel = false;
                     long uptime = SystemClock.uptimeMillis();
                     MotionEvent cancel = MotionEvent.obtain(uptime, uptime, 3, 0.0F, 0.0F, 0);
                     animator.target.onTouchEvent(cancel);
                     cancel.recycle();
                 }

                 // A deltaTime of 0 means the reset above never ran, and elapsed time would
                 // otherwise be measured from zero.
                 if (s.deltaTime == 0L) {
                    throw new RuntimeException("Cannot compute scroll delta before calling start()");
                 }

                 long nowMs = AnimationUtils.currentAnimationTimeMillis();
                 float t = s.valueAt(nowMs);
                 // The factor -4t² + 4t peaks at t = 0.5 and is 0 at t = 0 or 1. For example, t
                 // 0.5 gives 1.0; with 16 ms since the last frame and targetVelocity 0.2, the
                 // distance is (int)(1.0 * 16 * 0.2) = 3.
                 float deceleration = -4.0F * t * t + 4.0F * t;
                 long delta = nowMs - s.deltaTime;
                 // Saving nowMs makes the next frame measure only its own elapsed time.
                 s.deltaTime = nowMs;
                 int distance = (int) (deceleration * delta * s.targetVelocity);
                 animator.listView.scrollListBy(distance);

                 Field field = x.s.a;
                 View vi = animator.target;
                 // Reposts this task for the target view's next animation frame, which continues
                 // the loop.
                 vi.postOnAnimation(this);
              } else {
                 // Once stopTime plus rampDownDuration has passed, the loop ends without
                 // reposting.
                 animator.animating = false;
              }
          }
        }

    }

}
