/*
 * A music track of the launcher's audio service (AppServices built with kind 1): one MediaPlayer,
 * registered in the service's track list so that resumeAll and dispose reach it.
 */
package app.launcher;

import android.media.MediaPlayer;

import java.util.ArrayList;

public final class MusicTrack {
   public final AppServices audio;
   public final MediaPlayer player;
   /** Set when the track was playing as the game paused; resumeAll starts it again. */
   public boolean wasPlaying;

   public MusicTrack(AppServices audio, MediaPlayer player) {
      this.audio = audio;
      this.player = player;
   }

   public void play() {
      if (!this.player.isPlaying()) {
         this.player.start();
      }
   }

   /** Releases the player and leaves the service's track list. */
   public void dispose() {
      this.player.release();
      ArrayList tracks = (ArrayList) this.audio.secondary;
      synchronized (tracks) {
         tracks.remove(this);
      }
   }
}
