/*
 * Plays a sound already loaded into a SoundPool and keeps the ids of up to 8 started streams;
 * dispose unloads the sound from the pool.
 */
package app.launcher;

import android.media.SoundPool;

import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.IntArray;

public final class PooledSound implements Disposable {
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
   public final void dispose() {
      this.soundPool.unload(this.soundId);
   }
}
