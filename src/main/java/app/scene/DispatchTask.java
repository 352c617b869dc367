package app.scene;

import app.api.ApiConnection;

import app.android.AndroidActivityBase;
import app.android.ApplicationGraph;
import app.android.SystemUiListener;

import app.client.GameClient;

import app.core.Event;

import app.keyinput.SignLink;

import app.log.AppLogger;

import app.signin.ComponentRef;

import app.tasks2.DispatchRunnable;

import auth.AccountClient;

import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.n_2;

import com.alrevia.obmedex.client.android.AndroidLauncher;

import g.D_2;

import java.lang.reflect.Field;
import java.net.InetAddress;

/**
 * Runnable whose work is selected by {@code kind}; each kind acts on {@code target}.
 */
public final class DispatchTask implements Runnable {

   public final int kind;
   public final Object target;

   public DispatchTask(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

    public DispatchTask(app.api.ChunkRequest request, app.animation.baked.JsonCursor future) {
        this.kind = 21;
        this.target = future;
    }

   public DispatchTask(app.signin.ComponentRef componentRef, int errorCode) {
      this.kind = 22;
      this.target = componentRef;
   }

    /**
     * Every case casts target to the type its kind expects, so a wrong pairing fails with
     * ClassCastException.
     */
    @Override
    public final void run() {
        switch (kind) {

          // This is posted by SceneBuilderJob.schedule. dispose is idempotent, so it is harmless
          // if the build already disposed itself.
          case 0:
              ((SceneBuilderJob) target).dispose("cancel");
              return;

          case 1: {
              world.map.MapState mapState = (world.map.MapState) world.map.MapExecutors.taskQueue.get();
              // The update runs while holding the queue state's lock, so it never interleaves with
              // other holders of that lock.
              synchronized (mapState.lock) {
                  ((world.map.MapUpdater) target).update(mapState);
              }
              return;
          }

          case 2: {
              try {
                  app.asset.decode.DecodeUtils.playOggMusic((byte[]) target);
              } catch (Exception e) {
                  e.printStackTrace();
              }
              return;
          }

          case 3: {
              app.asset.decode.MaritimeSoundPlayer player = (app.asset.decode.MaritimeSoundPlayer) target;
              byte[] soundBytes = player.soundBytes;
              // Empty sound data, or no primary store, means there is nothing to play. In that
              // case this task does nothing.
              if (soundBytes.length != 0 && app.buffer.OffsetTable.primaryStore != null) {
                  app.android.SoundHandle sound = app.asset.decode.MaritimeSoundPlayer.loadSound(soundBytes);
                  if (sound != null) {
                      float pan = player.pan;
                      float volume = player.volume;

                      try {
                          if (pan == 0.0F) {
                              sound.playSimple(volume);
                          } else {
                              app.buffer.IntArrayList list = sound.streamIds;
                              // Only the newest 8 stream ids are tracked. Dropping the last one
                              // leaves room for addFirst below.
                              if (list.size == 8) {
                                  int dropped = list.elements[list.size = list.size - 1];
                              }

                              // Panning attenuates only the far channel. For example, pan -0.5 at
                              // volume 0.8 gives left 0.8 and right 0.4.
                              float leftVolume;
                              float rightVolume;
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

                              int streamId = sound.soundPool.play(sound.soundId, leftVolume, rightVolume, 1, 0, 1.0F);
                              // SoundPool returns 0 when playback did not start, so only real
                              // stream ids are recorded.
                              if (streamId != 0) {
                                  list.addFirst(streamId);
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
                  // This performs a reverse lookup of the host. Any failure stores "unknown"
                  // rather than leaving the previous value.
                  SignLink.dnsHost = InetAddress.getByName((String) target).getHostName();
              } catch (Exception e) {
                  SignLink.dnsHost = "unknown";
              }
              return;
          }

          case 5: {
              ((AndroidActivityBase) target).finish();
              return;
          }

          case 6: {
              ApplicationGraph graph = (ApplicationGraph) target;
              // No frame is drawn until the graph reports one is ready.
              if (graph.frameReady) {
                  graph.onDrawFrame(null);
              }
              return;
          }

          case 7: {
              View decorView = ((SystemUiListener) target).activity.getWindow().getDecorView();
              decorView.setSystemUiVisibility(5894);
              return;
          }

          case 8: {
              // DeviceStatusMonitor poll loop
              app.android.shell.DeviceStatusMonitor monitor = (app.android.shell.DeviceStatusMonitor) target;
              // The task reposts itself every 2 s while the monitor is active. Clearing active
              // stops the loop after the current poll.
              if (monitor.active) {
                  app.android.shell.DeviceStatusMonitor.pollStatus(monitor);
                  monitor.handler.postDelayed(this, 2000L);
              }
              return;
          }

          case 9: {
              AndroidLauncher launcher = (AndroidLauncher) target;
              // The compare-and-set lets only the first run launch. Later runs do nothing.
              if (launcher.launching.compareAndSet(false, true)) {
                  app.keyinput.ObmedexInputProcessor handler = app.keyinput.ObmedexGdxBridge.imeHandler;
                  app.android.AndroidActivityBase src = app.buffer.OffsetTable.pageSource;
                  if (src == null) {
                      app.client.GameClient.handleLaunchFailure(0);
                  } else {
                      app.keyinput.AppearanceSaveTask task = new app.keyinput.AppearanceSaveTask(0);
                      src.post(task);
                  }
              }
              return;
          }

          case 10: {
              try {
                  androidx.activity.f_2.e((com.google.android.gms.auth.api.signin.internal.SignInHubActivity) target);
              } catch (IllegalStateException e) {
                  // Only the "after onSaveInstanceState" state error is swallowed. Every other
                  // IllegalStateException still propagates.
                  if (!TextUtils.equals(e.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                     throw e;
                  }
              }
              return;
          }

          case 11: {
              androidx.fragment.app.j_2 fragment = (androidx.fragment.app.j_2) target;
              fragment.T.onDismiss(fragment.b0);
              return;
          }

          case 12: {
              n_2 fragment = (n_2) target;
              if (fragment.H != null) {
                 fragment.f();
              }
              return;
          }

          case 13: {
              androidx.fragment.app.B_2 fragment = (androidx.fragment.app.B_2) target;
              fragment.y(true);
              return;
          }

          case 14: {
              androidx.lifecycle.q_2 livedata = (androidx.lifecycle.q_2) target;
              Object value;
              // The value is taken and reset to q_2.k under the lock, and i is then called with it
              // outside the lock.
              synchronized (livedata.a) {
                  value = livedata.f;
                  livedata.f = androidx.lifecycle.q_2.k;
              }
              livedata.i(value);
              return;

          }

          case 15:
              ((GameClient) ((DispatchRunnable) target).owner).showErrorDialog(0, "Unable to open URL - action not supported.", "");
              return;

          case 16:
              D_2 view = (D_2) target;
              view.n = null;
              view.drawableStateChanged();
              return;

          case 17:
              ActionMenuView menuView = ((Toolbar) target).b;
              if (menuView != null) {
                  g.i_2 menuPresenter = menuView.t;
                  if (menuPresenter != null) {
                     menuPresenter.f();
                  }
              }
              return;

          case 18: {
              ((ApiConnection) target).disconnect();
              return;
          }

          case 19: {
              AccountClient client = (AccountClient) target;
              app.api.ApiConnection connection = (ApiConnection) client.payload;
              AppLogger observer = connection.logger;
              observer.log(observer.getClass().getName().concat(" disconnecting because it was signed out."));
              return;
          }

          case 20: {
              app.api.ModelRenderCommand command = (app.api.ModelRenderCommand) target;
              command.dispatcher.dispatch(new Event(4));
              return;
          }

          case 21: {
              throw null;
          }

          case 22: {
              ComponentRef componentRef = (ComponentRef) target;
              Object ref = componentRef.component;
              return;
          }

          default: {
              app.fling.FlingAnimator animator = (app.fling.FlingAnimator) target;
              // Clearing running from elsewhere ends the animation loop on its next frame.
              if (!animator.running) {
                 return;
              }

              // The first frame after a start resets the scroller clock. finishTime -1 marks the
              // scroll as not yet finishing.
              if (animator.startPending) {
                 animator.startPending = false;
                 long now = AnimationUtils.currentAnimationTimeMillis();
                 app.fling.FlingScroller s = animator.scroller;
                 s.startTime = now;
                 s.finishTime = -1;
                 s.lastTime = now;
                 s.pullFactor = 0.5F;
              }

              app.fling.FlingScroller s = animator.scroller;
              // The scroll keeps going until finishTime is set and a further duration has elapsed
              // after it.
              if (s.finishTime <= 0 || AnimationUtils.currentAnimationTimeMillis() <= s.finishTime + s.duration) {
                 if (!animator.canScroll()) {
                     animator.running = false;
                     return;
                 }

                 // A one-time cancel touch event (action 3) is sent to the view before scrolling
                 // resumes.
                 if (animator.cancelPending) {
                     animator.cancelPending = false;
                     long uptime = SystemClock.uptimeMillis();
                     MotionEvent cancel = MotionEvent.obtain(uptime, uptime, 3, 0.0F, 0.0F, 0);
                     animator.view.onTouchEvent(cancel);
                     cancel.recycle();
                 }

                 if (s.lastTime == 0L) {
                    throw new RuntimeException("Cannot compute scroll delta before calling start()");
                 }

                 long nowMs = AnimationUtils.currentAnimationTimeMillis();
                 float t = s.interpolate(nowMs);
                 // This computes 4t(1-t): 0 at both ends and peaking at 1 when t is 0.5. For
                 // example, t 0.25 gives 0.75, and 16 ms at scale 2 then scrolls 24 px.
                 float deceleration = -4.0F * t * t + 4.0F * t;
                 long delta = nowMs - s.lastTime;
                 s.lastTime = nowMs;
                 int distance = (int) (deceleration * delta * s.scale);
                 animator.list.scrollListBy(distance);

                 Field field = x.s.a;
                 View vi = animator.view;
                 // The task reposts itself each animation frame until the scroll stops.
                 vi.postOnAnimation(this);
              } else {
                 animator.running = false;
              }
          }
        }

    }

}
