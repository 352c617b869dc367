/*
 * A music track of the launcher's audio service (AppServices built with kind 1): one MediaPlayer,
 * registered in the service's track list so that resume and dispose reach it.
 */
package app.launcher;

import android.media.MediaPlayer;

import com.badlogic.gdx.audio.Music;

import java.io.IOException;
import java.util.ArrayList;

public final class MusicTrack implements Music {
   public final AppServices audio;
   public final MediaPlayer player;
   /** Set when the track was playing as the game paused; resume starts it again. */
   public boolean wasPlaying;
   /** Set by stop: the player must be prepared again before it can start. */
   public boolean stopped;
   public float volume = 1.0F;

   public MusicTrack(AppServices audio, MediaPlayer player) {
      this.audio = audio;
      this.player = player;
   }

   @Override
   public void play() {
      if (this.player.isPlaying()) return;
      try {
         if (this.stopped) {
            this.player.prepare();
            this.stopped = false;
         }
         this.player.start();
      } catch (IOException e) {
         throw new IllegalStateException("Error preparing music: " + e.getMessage(), e);
      }
   }

   @Override
   public void pause() {
      if (this.player.isPlaying()) this.player.pause();
      this.wasPlaying = false;
   }

   @Override
   public void stop() {
      this.player.stop();
      this.stopped = true;
   }

   @Override
   public boolean isPlaying() {
      return this.player.isPlaying();
   }

   @Override
   public void setLooping(boolean looping) {
      this.player.setLooping(looping);
   }

   @Override
   public boolean isLooping() {
      return this.player.isLooping();
   }

   @Override
   public void setVolume(float volume) {
      this.volume = volume;
      this.player.setVolume(volume, volume);
   }

   @Override
   public float getVolume() {
      return this.volume;
   }

   /** A pan to the right (above 0) lowers the left channel, one to the left the right channel. */
   @Override
   public void setPan(float pan, float volume) {
      this.volume = volume;
      this.player.setVolume(pan > 0.0F ? volume * (1.0F - pan) : volume, pan < 0.0F ? volume * (1.0F + pan) : volume);
   }

   @Override
   public void setPosition(float seconds) {
      this.player.seekTo((int) (seconds * 1000.0F));
   }

   @Override
   public float getPosition() {
      return this.player.getCurrentPosition() / 1000.0F;
   }

   @Override
   public void setOnCompletionListener(OnCompletionListener listener) {
      this.player.setOnCompletionListener(listener == null ? null : player -> listener.onCompletion(this));
   }

   /** Releases the player and leaves the service's track list. */
   @Override
   public void dispose() {
      this.player.release();
      ArrayList tracks = (ArrayList) this.audio.secondary;
      synchronized (tracks) {
         tracks.remove(this);
      }
   }
}
