/*
 * Plays a sound already loaded into a SoundPool and keeps the ids of up to 8 started streams;
 * dispose unloads the sound from the pool.
 */
package app.launcher;

import android.media.SoundPool;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.utils.IntArray;

public final class PooledSound implements Sound {
   public final IntArray streamIds = new IntArray(8);
   public final SoundPool soundPool;
   public final int soundId;

   public PooledSound(SoundPool soundPool, int soundId) {
      this.soundPool = soundPool;
      this.soundId = soundId;
   }

   public final long play(float volume) {
      IntArray ids = this.streamIds;
      int size = ids.size;
      // Only the last 8 stream ids are remembered.
      if (size == 8) {
         int[] items = ids.items;
         size--;
         ids.size = size;
         int dropped = items[size];
      }

      int id = this.soundId;
      // Same volume on both channels, priority 1, no looping, normal rate.
      int streamId = this.soundPool.play(id, volume, volume, 1, 0, 1.0F);
      // SoundPool.play returns 0 when it cannot start a stream; -1 is returned then, and no id is
      // kept.
      if (streamId == 0) {
         return -1L;
      }

      ids.add(streamId);
      return streamId;
   }

   @Override
   public final long play() {
      return play(1.0F);
   }

   @Override
   public final long play(float volume, float pitch, float pan) {
      return start(volume, pitch, pan, 0);
   }

   @Override
   public final long loop() {
      return loop(1.0F);
   }

   @Override
   public final long loop(float volume) {
      return start(volume, 1.0F, 0.0F, -1);
   }

   @Override
   public final long loop(float volume, float pitch, float pan) {
      return start(volume, pitch, pan, -1);
   }

   /** Starts a stream (loop -1 repeats it) and keeps its id as play does; 0 from the pool gives -1. */
   private long start(float volume, float pitch, float pan, int loop) {
      if (this.streamIds.size == 8) this.streamIds.pop();
      int streamId = this.soundPool.play(this.soundId, left(volume, pan), right(volume, pan), 1, loop, pitch);
      if (streamId == 0) return -1L;
      this.streamIds.add(streamId);
      return streamId;
   }

   /** The left channel's volume: a pan to the right (above 0) lowers it. */
   private static float left(float volume, float pan) {
      return pan > 0.0F ? volume * (1.0F - pan) : volume;
   }

   private static float right(float volume, float pan) {
      return pan < 0.0F ? volume * (1.0F + pan) : volume;
   }

   @Override
   public final void stop() {
      for (int i = 0; i < this.streamIds.size; i++) this.soundPool.stop(this.streamIds.get(i));
   }

   @Override
   public final void pause() {
      this.soundPool.autoPause();
   }

   @Override
   public final void resume() {
      this.soundPool.autoResume();
   }

   @Override
   public final void stop(long streamId) {
      this.soundPool.stop((int) streamId);
   }

   @Override
   public final void pause(long streamId) {
      this.soundPool.pause((int) streamId);
   }

   @Override
   public final void resume(long streamId) {
      this.soundPool.resume((int) streamId);
   }

   @Override
   public final void setLooping(long streamId, boolean looping) {
      this.soundPool.setLoop((int) streamId, looping ? -1 : 0);
   }

   @Override
   public final void setPitch(long streamId, float pitch) {
      this.soundPool.setRate((int) streamId, pitch);
   }

   @Override
   public final void setVolume(long streamId, float volume) {
      this.soundPool.setVolume((int) streamId, volume, volume);
   }

   @Override
   public final void setPan(long streamId, float pan, float volume) {
      this.soundPool.setVolume((int) streamId, left(volume, pan), right(volume, pan));
   }

   @Override
   public final void dispose() {
      this.soundPool.unload(this.soundId);
   }
}
