/*
 * Plays ship ambience and one-shot sounds through PooledSound handles decoded from WAV bytes.
 * loadSound decodes each distinct byte array once, caches the handle by length and content hash,
 * and remembers failed decodes so they are not tried again. update runs at most one pass per 100
 * ms: it lazily loads four ambient loops and a bell from resources, rings the bell for fresh
 * contacts, and keeps the four loops playing with volume and rate taken from the selected ship's
 * motion. stopAll ends every tracked stream and clears the throttle, and each instance plays its
 * own sound once through reset.
 */
package app.asset.decode;

import animation.LruCache;

import app.launcher.PooledSound;
import app.model.EntityInfo;
import app.model.ShipState;
import app.model.ShipWorld;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.IntArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;

public final class MaritimeSoundPlayer {
   public static byte[] bellSamples;
   public static byte[][] ambientSamples;
   /**
    * Maps the long key built in loadSound to a decoded PooledSound; it is also the lock loadSound
    * holds, so decodes from any thread run one at a time.
    */
   public static final LruCache soundCache = new LruCache(0.75F, 16, 2, true);
   /**
    * Keys whose decode threw; loadSound returns null for them at once, and nothing in this class
    * removes a key.
    */
   public static final HashSet failedSoundKeys = new HashSet<>();
   /**
    * One handle per ambient slot, in the order update names them: 0 wind, 1 water, 2 rigging, 3
    * timber.
    */
   public static final PooledSound[] loopHandles = new PooledSound[4];
   /**
    * Stream id of each slot's running loop; -1 means no loop is playing, and update starts one on
    * its next pass.
    */
   public static final long[] loopStreamIds = new long[]{-1L, -1L, -1L, -1L};
   public static PooledSound bellHandle = null;
   /**
    * -1 means no bell stream is tracked.
    */
   public static long bellStreamId = -1L;
   /**
    * Start time of the last update pass; stopAll sets it to 0 so the next pass is not throttled.
    */
   public static long lastPlayNanos = 0L;
   /**
    * Selected ship id seen by the previous pass; a different id makes update stop every stream
    * first.
    */
   public static int lastShipId = 0;
   /**
    * Last packed shipId/role state per contact slot; 0 means nothing has been recorded for that
    * slot.
    */
   public static final long[] lastSoundState = new long[2048];
   public final byte[] data;
   public final float volume;
   public final float pan;

   public MaritimeSoundPlayer(double percent, byte[] data, float pan) {
      super();
      // A percent becomes a 0..1 volume: 40 gives 0.4, 150 clamps to 1.0 and -20 to 0.0; pan is
      // likewise clamped to -1..1.
      float fraction = (float)percent / 100.0F;
      this.volume = fraction < 0.0F ? 0.0F : (fraction > 1.0F ? 1.0F : fraction);
      this.data = data;
      this.pan = Math.max(-1.0F, Math.min(1.0F, pan));
   }

   /**
    * Plays the sound once on the calling thread; the game executor runs it for
    * SystemInfo.submitDecodeTask (scene task kind 6). Empty data, or no decoder, plays nothing. Pan
    * lowers only the far channel: pan -0.5 at volume 0.8 gives left 0.8 and right 0.4.
    */
   public void reset() {
      if (this.data.length == 0 || Gdx.audio == null) {
         return;
      }
      // The handle may be shared with other players of the same bytes; null means this data failed
      // to decode.
      PooledSound sound = loadSound(this.data);
      if (sound == null) {
         return;
      }
      // Any RuntimeException from the audio backend is swallowed, so a bad sound never reaches the
      // caller.
      try {
         // A centred sound uses the handle's own play; a panned one calls SoundPool.play directly
         // because that takes separate left and right volumes.
         if (this.pan == 0.0F) {
            sound.play(this.volume);
         } else {
            float left = this.pan < 0.0F ? this.volume : (1.0F - Math.abs(this.pan)) * this.volume;
            float right = this.pan > 0.0F ? this.volume : (1.0F - Math.abs(this.pan)) * this.volume;
            IntArray streamIds = sound.streamIds;
            // keep at most 8 tracked stream ids
            if (streamIds.size == 8) {
               // Dropping the last entry before the add below keeps the list at 8 or fewer.
               streamIds.size--;
            }
            // Priority 1, loop 0 plays once, rate 1.0 is normal speed.
            int streamId = sound.soundPool.play(sound.soundId, left, right, 1, 0, 1.0F);
            // SoundPool answers 0 when the stream did not start; only real ids are kept.
            if (streamId != 0) {
               streamIds.add(streamId);
            }
         }
      } catch (RuntimeException ignored) {
      }
   }

   public static PooledSound loadSound(byte[] bytes) {
      // cache key: length in the high word, content hash in the low word
      long lengthBits = (long)bytes.length << 32;
      long hashBits = (long)Arrays.hashCode(bytes) & 4294967295L;
      // The hash fills only the low 32 bits, so the XOR acts like an OR: length 3 with hash -1
      // gives 0x00000003FFFFFFFF; two arrays share an entry only when both length and hash match.
      long key = lengthBits ^ hashBits;
      // The failure check, the cache lookup and the insert happen under one lock, so two threads
      // cannot decode the same key at once.
      synchronized(soundCache) {
         if (failedSoundKeys.contains(key)) {
            return null;
         }

         PooledSound handle = (PooledSound)soundCache.get(key);
         if (handle != null) {
            return handle;
         }

         try {
            // If either the 16-bit conversion or newSound throws, the key goes into
            // failedSoundKeys and every later call returns null.
            byte[] converted = WavConverter.convertWavTo16Bit(bytes);
            handle = (PooledSound)Gdx.audio.newSound(AudioCacheEntry.getOrCreate("wav", "sound", converted));
         } catch (RuntimeException e) {
            failedSoundKeys.add(key);
            System.err.println("[Wave] sound decode failed: " + e.getMessage());
            return null;
         }

         // Only successful decodes are cached.
         soundCache.put(key, handle);
         return handle;
      }
   }

   public static synchronized void stopAll() {
      // Stops each slot that has a handle and a live stream id.
      for(int index = 0; index < 4; ++index) {
         PooledSound handle = loopHandles[index];
         if (handle != null && loopStreamIds[index] >= 0L) {
            try {
               handle.soundPool.stop((int)loopStreamIds[index]);
            } catch (RuntimeException ignored) {
            }
         }

         // The id is cleared even when there is no handle or stop threw, so update starts a fresh
         // loop next pass.
         loopStreamIds[index] = -1L;
      }

      // With lastShipId 0 and lastPlayNanos 0, the next update runs immediately and treats any
      // nonzero selection as new.
      lastShipId = 0;
      lastPlayNanos = 0L;
      PooledSound bell = bellHandle;
      if (bell != null && bellStreamId >= 0L) {
         try {
            bell.soundPool.stop((int)bellStreamId);
         } catch (RuntimeException ignored) {
         }
      }

      // bellHandle is kept; only its stream id is cleared.
      bellStreamId = -1L;
   }

   public static synchronized void update(ShipWorld model, float masterVolume, boolean enabled) {
      // Sound runs only when enabled, audible, an audio backend exists and the model has a fresh
      // snapshot with a selection; otherwise the else branch stops everything.
      if (enabled && !(masterVolume <= 0.0F) && Gdx.audio != null && model != null && model.isSnapshotFresh() && model.hasSelection()) {
         long now = System.nanoTime();
         // at most one update every 100 ms
         if (now - lastPlayNanos < 100000000L) {
            return;
         }

         lastPlayNanos = now;
         // A new selection stops all streams, and because stopAll zeroes lastPlayNanos the
         // following call is not throttled either.
         if (lastShipId != model.getSelectedId()) {
            stopAll();
            lastShipId = model.getSelectedId();
         }

         // Loaded only once: a missing resource leaves getResourceAsStream null, read then throws,
         // and the slot gets an empty array that is skipped below and never reloaded.
         if (ambientSamples == null) {
            ambientSamples = new byte[4][];
            String[] names = new String[]{"wind", "water", "rigging", "timber"};

            for(int index = 0; index < 4; ++index) {
               try {
                  String name = names[index];
                  try (InputStream input = MaritimeSoundPlayer.class.getResourceAsStream("/maritime/" + name + ".wav")) {
                     ByteArrayOutputStream output = new ByteArrayOutputStream();
                     byte[] buffer = new byte[4096];

                     while(true) {
                        int read = input.read(buffer);
                        if (read == -1) {
                           ambientSamples[index] = output.toByteArray();
                           break;
                        }

                        output.write(buffer, 0, read);
                     }
                  }
               } catch (Exception e) {
                  ambientSamples[index] = new byte[0];
               }
            }
         }

         ShipState ship = model.getSelectedShip();
         // Same one-time load as the ambient loops; an empty bell array means the bell never
         // rings.
         if (bellSamples == null) {
            try {
               try (InputStream input = MaritimeSoundPlayer.class.getResourceAsStream("/maritime/bell.wav")) {
                  ByteArrayOutputStream output = new ByteArrayOutputStream();
                  byte[] buffer = new byte[4096];

                  while(true) {
                     int read = input.read(buffer);
                     if (read == -1) {
                        bellSamples = output.toByteArray();
                        break;
                     }

                     output.write(buffer, 0, read);
                  }
               }
            } catch (Exception e) {
               bellSamples = new byte[0];
            }
         }

         EntityInfo[] contacts = model.getEntities();
         int contactCount = contacts.length;

         for(int i = 0; i < contactCount; ++i) {
            EntityInfo contact = contacts[i];
            // A contact counts only with action 7, progress at most 0.25, and a slot inside the
            // 2048-entry table.
            if (contact.action == 7 && !(contact.progress > 0.25F) && contact.slot >= 0 && contact.slot < lastSoundState.length) {
               // ShipId goes above bit 16 and the low 16 bits of role below: shipId 5, role 3
               // packs to 0x50003.
               long state = (long)contact.shipId << 16 | contact.role & 65535L;
               // Only a change counts; since the table starts at and is reset to 0, a contact
               // packing to 0 (ship 0, role 0) is never treated as new.
               if (lastSoundState[contact.slot] != state) {
                  lastSoundState[contact.slot] = state;
                  // ring the bell when the focused ship's contact changes
                  if (ship != null && contact.shipId == ship.hullHealth && bellSamples.length > 0) {
                     PooledSound bell = loadSound(bellSamples);
                     if (bell != null) {
                        try {
                           // The previous bell stream is stopped first, so at most one bell plays
                           // at a time.
                           if (bellHandle != null && bellStreamId >= 0L) {
                              bellHandle.soundPool.stop((int)bellStreamId);
                           }

                           bellHandle = bell;
                           // The bell plays at 55% of the master volume; if play throws, the id
                           // goes back to -1.
                           bellStreamId = bell.play(masterVolume * 0.55F);
                        } catch (RuntimeException e) {
                           bellStreamId = -1L;
                        }
                     }
                  }
               }
            }
         }

         // Without a ship wind stays at 0.3; with velocity (1.5, 2) hypot is 2.5, giving 0.5, and
         // (3, 4) gives the cap 1.0.
         float windStrength = 0.3F;
         if (ship != null) {
            windStrength = Math.min(1.0F, (float)Math.hypot((double)ship.velX, (double)ship.velY) / 5.0F);
         }

         float speedFactor = 0.0F;
         if (ship != null) {
            // Speed 0.8 gives 0.5; 1.6 or more caps at 1.0.
            speedFactor = Math.min(1.0F, ship.speed / 1.6F);
         }

         float sailLoad = 0.0F;
         if (ship != null) {
            // Used as-is, with no clamp.
            sailLoad = ship.velZ;
         }

         float motionFactor = 0.0F;
         if (ship != null) {
            // dx and dy are the move since the previous snapshot: dx 0.1 and dy -0.05 give 0.6.
            motionFactor = Math.min(1.0F, (Math.abs(ship.pitch - model.findPreviousShip(ship).pitch) + Math.abs(ship.roll - model.findPreviousShip(ship).roll)) * 4.0F);
         }

         // Base levels: wind 0.07..0.30, water 0.12..0.32, timber 0.035..0.155; rigging is 0.1 ×
         // sailLoad × wind, so zero sail load keeps it silent though still playing.
         for(int index = 0; index < 4; ++index) {
            float level;
            if (index == 0) {
               level = 0.07F + windStrength * 0.23F;
            } else if (index == 1) {
               level = 0.12F + speedFactor * 0.2F;
            } else if (index == 2) {
               level = 0.1F * sailLoad * windStrength;
            } else {
               level = 0.035F + motionFactor * 0.12F;
            }

            // Stance 3 rescales each slot: wind 0.5 gives 0.185, then ×0.35 is about 0.065, while
            // timber is raised by 1.2.
            if (model.getCurrentStance() == 3) {
               level *= index == 0 ? 0.35F : (index == 1 ? 0.65F : (index == 2 ? 0.3F : 1.2F));
            }

            byte[] samples = ambientSamples[index];
            // A slot whose resource failed to load stays silent.
            if (samples.length != 0) {
               PooledSound handle = loadSound(samples);
               if (handle != null) {
                  // On the first pass, or when the cache returns a different handle, the old
                  // stream id is forgotten so a new loop is started.
                  if (loopHandles[index] != handle) {
                     loopHandles[index] = handle;
                     loopStreamIds[index] = -1L;
                  }

                  try {
                     // A slot without a stream starts its loop; one that has a stream only gets
                     // its volume updated.
                     if (loopStreamIds[index] < 0L) {
                        float loopVolume = masterVolume * level;
                        IntArray streamIds = handle.streamIds;
                        int size = streamIds.size;
                        // keep at most 8 tracked stream ids
                        if (size == 8) {
                           int[] values = streamIds.items;
                           size--;
                           streamIds.size = size;
                           int dropped = values[size];
                        }

                        // Priority 2 and loop -1 make the stream repeat until stopped.
                        int streamId = handle.soundPool.play(handle.soundId, loopVolume, loopVolume, 2, -1, 1.0F);
                        long newStreamId;
                        // SoundPool returns 0 when nothing started; storing -1 makes the next pass
                        // try again.
                        if (streamId == 0) {
                           newStreamId = -1L;
                        } else {
                           streamIds.add(streamId);
                           newStreamId = streamId;
                        }

                        loopStreamIds[index] = newStreamId;
                     } else {
                        float loopVolume = masterVolume * level;
                        handle.soundPool.setVolume((int)loopStreamIds[index], loopVolume, loopVolume);
                     }

                     // Wind plays at 0.85..1.10 and water at 0.85..1.15 of normal speed; rigging
                     // and timber stay at 1.0.
                     float rate = 1.0F;
                     if (index == 0) {
                        rate = 0.85F + windStrength * 0.25F;
                     } else if (index == 1) {
                        rate = 0.85F + speedFactor * 0.3F;
                     }

                     handle.soundPool.setRate((int)loopStreamIds[index], rate);
                  } catch (RuntimeException e) {
                     // After any backend failure the slot is marked stopped, so the next pass
                     // starts a new loop.
                     loopStreamIds[index] = -1L;
                  }
               }
            }
         }

      } else {
         // Contact memory is cleared only when there is no model or no selection, so a muted or
         // stale period does not ring the bell again for contacts already seen.
         if (model == null || !model.hasSelection()) {
            Arrays.fill(lastSoundState, 0L);
         }

         // Every call that fails the gate stops all streams.
         stopAll();
      }
   }
}
