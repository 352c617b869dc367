/*
 * Decodes a list of synthesized sound effects into static slots, and renders any slot into an
 * 8-bit mono WAV image held in one shared byte array. load must run first: it allocates wavBytes,
 * wavStream, the noise and sine tables and Voice.mixBuffer, then parses records until it reads an
 * id of 65535. render handles an effect's voices one at a time. Each voice is synthesized into
 * Voice.mixBuffer, gated, echoed, filtered and clamped, then added as signed bytes onto a
 * silence-filled data area after a 44-byte header. The stream and the byte array are shared, so
 * each render call that finds an effect overwrites the previous image.
 */
package app.asset.decode;

import app.passkey.GlConstants;

import app.synth.Envelope;
import app.synth.Filter;
import app.synth.Voice;
import io.PacketBuffer;

public final class SoundEffect {

   /**
    * Effects indexed by id; a slot stays null when no record names it, and render returns null for
    * such slots.
    */
   public static final SoundEffect[] slots = new SoundEffect[5000];
   /**
    * Per id, how many 20 ms steps load trimmed from the front of the effect; 0 when nothing was
    * trimmed.
    */
   public static final int[] slotLengths = new int[5000];
   /**
    * Shared output stream wrapping wavBytes; render rewinds it, writes the header and leaves its
    * position after the data.
    */
   public static PacketBuffer wavStream;
   /**
    * 441000 bytes, set by load; render writes the header and samples here, and every sample write
    * is bounded by its length.
    */
   public static byte[] wavBytes;
   /**
    * Loop bounds in ms; render treats them as a loop only when 0 <= start < end <= rendered
    * length.
    */
   public int startMs;
   public int endMs;
   /**
    * Up to ten voices; null entries are skipped by both load's trimming and render.
    */
   public final Voice[] voices = new Voice[10];

   public SoundEffect() {
   }

   /**
    * Builds the WAV image for slot id in wavStream and returns that stream, or returns null for an
    * id out of range or an empty slot.
    */
   public static PacketBuffer render(int id) {
      SoundEffect effect = id >= 0 && id < slots.length ? slots[id] : null;
      if(effect == null) {
         return null;
      } else {
         // length becomes the end of the latest-ending voice in ms, e.g. voices ending at 300 ms
         // and 450 ms give 450.
         int length = 0;

         for(int off = 0; off < 10; ++off) {
            Voice voice = effect.voices[off];
            if(voice != null) {
               int endMs = voice.durationMs + voice.offsetMs;
               if(endMs > length) {
                  length = endMs;
               }
            }
         }

         int size;
         if(length == 0) {
            size = 0;
         } else {
            // Converts ms to samples at 22050 per second: 450 ms becomes 9922 samples (9922.5
            // truncated).
            length = length * 22050 / 1000;
            int loopStart = effect.startMs * 22050 / 1000;
            int loopEnd = effect.endMs * 22050 / 1000;
            int loops;
            // loops is 1 only for a non-empty loop lying inside the sound.
            if(loopStart >= 0 && loopStart <= length && loopEnd >= 0 && loopEnd <= length && loopStart < loopEnd) {
               loops = 1;
            } else {
               loops = 0;
            }

            // size comes from GlConstants.scaleOffsetInt with the loop flag, the loop span and the
            // sample length; the data area is size bytes starting at offset 44.
            size = GlConstants.scaleOffsetInt(loops, 1, loopEnd - loopStart, length);
            int waveLength = size + 44;

            // 8-bit unsigned silence after the 44-byte header
            for(int i = 44; i < waveLength && i < wavBytes.length; ++i) {
               wavBytes[i] = -128;
            }

            for(int off = 0; off < 10; ++off) {
               Voice voice = effect.voices[off];
               if(voice != null) {
                  int durationMs = voice.durationMs;
                  // Clamped to mixBuffer's length of 220500 samples, ten seconds at 22050 Hz, so
                  // one voice never overruns it.
                  int sampleCount = durationMs * 22050 / 1000;
                  if(sampleCount > Voice.mixBuffer.length) {
                     sampleCount = Voice.mixBuffer.length;
                  }
                  // sampleOffset is where this voice's first sample lands in the data area.
                  int sampleOffset = voice.offsetMs * 22050 / 1000;

                  // mixBuffer is shared by all voices, so it is zeroed before each one.
                  for(int i = 0; i < sampleCount; ++i) {
                     Voice.mixBuffer[i] = 0;
                  }

                  // Voices shorter than 10 ms skip synthesis and add only the zeroed buffer.
                  if(durationMs >= 10) {
                     // samplesPerMs is about 22.05 unless the clamp above shortened the voice.
                     double samplesPerMs = sampleCount / (durationMs + 0.0);
                     voice.envA.reset();
                     voice.envB.reset();

                     int sweepAmplitude;
                     int sweepRate;
                     if(voice.envC != null) {
                        voice.envC.reset();
                        voice.envD.reset();
                        int end = voice.envC.end;
                        int start = voice.envC.start;
                        // Converts envC's range and start into per-sample phase steps scaled by
                        // 32.768; they drive vibratoPhase below.
                        sweepAmplitude = (int)((end - start) * 32.768D / samplesPerMs);
                        sweepRate = (int)(start * 32.768D / samplesPerMs);
                     } else {
                        sweepAmplitude = 0;
                        sweepRate = 0;
                     }

                     int tremoloBase;
                     int tremoloRate;
                     if(voice.envE != null) {
                        voice.envE.reset();
                        voice.envF.reset();
                        int end = voice.envE.end;
                        int start = voice.envE.start;
                        // Same conversion for envE, driving tremoloPhase.
                        tremoloBase = (int)(start * 32.768D / samplesPerMs);
                        tremoloRate = (int)((end - start) * 32.768D / samplesPerMs);
                     } else {
                        tremoloRate = 0;
                        tremoloBase = 0;
                     }

                     // Only the first five partials are synthesized, and only those with a
                     // non-zero enabled value.
                     for(int h = 0; h < 5; ++h) {
                        if(voice.enabled[h] != 0) {
                           Voice.offset[h] = 0;
                           // phase[h] delays the partial by volume[h] ms times samplesPerMs, e.g.
                           // 10 ms gives about 220 samples before it starts.
                           Voice.phase[h] = (int)((double)voice.volume[h] * samplesPerMs);
                           // amp treats enabled[h] as a percentage of 16384, so 100 gives 16384
                           // and 50 gives 8192.
                           Voice.amp[h] = (voice.enabled[h] << 14) / 100;
                           double range = (voice.envA.end - voice.envA.start) * 32.768D;
                           // stepA grows exponentially with pitch[h] and is scaled by envA's
                           // range; stepB is the fixed per-sample step from envA's start.
                           Voice.stepA[h] = (int)(Math.pow(1.0057929410678534D, (double)voice.pitch[h]) * range / samplesPerMs);
                           Voice.stepB[h] = (int)((double)voice.envA.start * 32.768D / samplesPerMs);
                        }
                     }

                     int vibratoPhase = 0;
                     int tremoloPhase = 0;
                     for(int i = 0; i < sampleCount; ++i) {
                        // Each next call advances an envelope by one sample of a sampleCount-long
                        // run, which is why every envelope is reset before the loop.
                        int pitchChange = voice.envA.next(sampleCount);
                        int volumeChange = voice.envB.next(sampleCount);
                        if(voice.envC != null) {
                           int rate = voice.envC.next(sampleCount);
                           // Vibrato: envD's output, shaped by envC.curve at vibratoPhase, is
                           // halved and added to the pitch modulation.
                           pitchChange += Voice.interpolate(voice.envD.next(sampleCount), vibratoPhase, voice.envC.curve) >> 1;
                           vibratoPhase = (rate * sweepAmplitude >> 16) + sweepRate + vibratoPhase;
                        }

                        if(voice.envE != null) {
                           int rate = voice.envE.next(sampleCount);
                           // Tremolo: the shaped envF value is halved, offset by 32768 and
                           // multiplied into volumeChange with a 15-bit shift, so an output of 0
                           // leaves volumeChange unchanged.
                           volumeChange = ((Voice.interpolate(voice.envF.next(sampleCount), tremoloPhase, voice.envE.curve) >> 1) + 32768) * volumeChange >> 15;
                           tremoloPhase = (rate * tremoloRate >> 16) + tremoloBase + tremoloPhase;
                        }

                        for(int h = 0; h < 5; ++h) {
                           if(voice.enabled[h] != 0) {
                              // Positions outside the buffer are skipped, and the partial's offset
                              // advances only on samples it writes.
                              int position = Voice.phase[h] + i;
                              if(position >= 0 && position < sampleCount) {
                                 // Adds the partial's value from interpolate, using amp times
                                 // volumeChange shifted by 15 as amplitude at the partial's
                                 // current offset.
                                 Voice.mixBuffer[position] += Voice.interpolate(Voice.amp[h] * volumeChange >> 15, Voice.offset[h], voice.envA.curve);
                                 Voice.offset[h] += (Voice.stepA[h] * pitchChange >> 16) + Voice.stepB[h];
                              }
                           }
                        }
                     }

                     // on/off gating
                     if(voice.envG != null) {
                        voice.envG.reset();
                        voice.envH.reset();
                        // Output starts muted, so samples are silenced until the counter first
                        // reaches a threshold.
                        boolean muted = true;
                        int counter = 0;

                        for(int i = 0; i < sampleCount; ++i) {
                           int onValue = voice.envG.next(sampleCount);
                           int offValue = voice.envH.next(sampleCount);
                           int threshold;
                           if(muted) {
                              // While muted, the on envelope sets the wait; while sounding, the
                              // off envelope does. Each threshold is envG.start plus its range
                              // scaled by the output over 256.
                              threshold = voice.envG.start + ((voice.envG.end - voice.envG.start) * onValue >> 8);
                           } else {
                              threshold = voice.envG.start + ((voice.envG.end - voice.envG.start) * offValue >> 8);
                           }

                           // counter grows by 256 per sample, so a threshold of 2560 toggles the
                           // state after ten samples.
                           counter += 256;
                           if(counter >= threshold) {
                              muted = !muted;
                              counter = 0;
                           }

                           if(muted) {
                              Voice.mixBuffer[i] = 0;
                           }
                        }
                     }

                     // echo
                     if(voice.loopStart > 0 && voice.loopGain > 0) {
                        // Converts loopStart ms to samples; e.g. 100 ms with gain 50 adds half of
                        // the sample 2205 positions earlier.
                        int delay = (int)((double)voice.loopStart * samplesPerMs);

                        // Runs forward in place, so earlier echoes are themselves echoed again.
                        for(int i = delay; i < sampleCount; ++i) {
                           Voice.mixBuffer[i] += Voice.mixBuffer[i - delay] * voice.loopGain / 100;
                        }
                     }

                     // Filtering runs only when at least one of the two orders read from the
                     // filter byte is non-zero.
                     if(voice.filter.orders[0] > 0 || voice.filter.orders[1] > 0) {
                        voice.filterEnv.reset();
                        int envLength = sampleCount + 1;
                        int filterValue = voice.filterEnv.next(envLength);
                        float t = (float)filterValue / 65536.0F;
                        // The orders, and the static Filter.decay and Filter.poles used below, are
                        // taken as they stand after interpolate at position t.
                        int forwardOrder = voice.filter.interpolate(0, t);
                        int backOrder = voice.filter.interpolate(1, t);
                        // Requires enough samples for both tap sets; otherwise the voice is left
                        // unfiltered.
                        if(sampleCount >= forwardOrder + backOrder) {
                           int limit = sampleCount - forwardOrder;
                           if(backOrder <= limit) {
                              limit = backOrder;
                           }

                           int i;
                           // Start-up run: fewer earlier outputs exist than backOrder, so feedback
                           // uses only the outputs already written.
                           for(i = 0; i < limit; ++i) {
                              // Input is read forwardOrder samples ahead, where nothing has been
                              // overwritten yet, while feedback reads outputs i-1-k already
                              // written in place.
                              int pos = i + forwardOrder;
                              int sample = Voice.mixBuffer[pos] * Filter.decay >> 16;

                              for(int k = 0; k < forwardOrder; ++k) {
                                 sample += Voice.mixBuffer[pos - 1 - k] * Filter.poles[0][k] >> 16;
                              }

                              for(int k = 0; k < i; ++k) {
                                 sample -= Voice.mixBuffer[i - 1 - k] * Filter.poles[1][k] >> 16;
                              }

                              Voice.mixBuffer[i] = sample;
                              filterValue = voice.filterEnv.next(envLength);
                           }

                           // filter in blocks of 128 samples, updating the coefficients between blocks
                           int blockEnd = 128;
                           while(true) {
                              // Stops each block where the forward taps would pass the end of the
                              // buffer.
                              int stop = sampleCount - forwardOrder;
                              if(blockEnd > stop) {
                                 blockEnd = stop;
                              }

                              for(; i < blockEnd; ++i) {
                                 int pos = i + forwardOrder;
                                 int sample = Voice.mixBuffer[pos] * Filter.decay >> 16;

                                 for(int k = 0; k < forwardOrder; ++k) {
                                    sample += Voice.mixBuffer[pos - 1 - k] * Filter.poles[0][k] >> 16;
                                 }

                                 for(int k = 0; k < backOrder; ++k) {
                                    sample -= Voice.mixBuffer[i - 1 - k] * Filter.poles[1][k] >> 16;
                                 }

                                 Voice.mixBuffer[i] = sample;
                                 filterValue = voice.filterEnv.next(envLength);
                              }

                              // Tail: past stop, pos reaches or exceeds sampleCount, so k starts
                              // at pos - sampleCount to skip inputs beyond the end.
                              if(i >= stop) {
                                 for(; i < sampleCount; ++i) {
                                    int pos = i + forwardOrder;
                                    int sample = 0;

                                    for(int k = pos - sampleCount; k < forwardOrder; ++k) {
                                       sample += Voice.mixBuffer[pos - 1 - k] * Filter.poles[0][k] >> 16;
                                    }

                                    for(int k = 0; k < backOrder; ++k) {
                                       sample -= Voice.mixBuffer[i - 1 - k] * Filter.poles[1][k] >> 16;
                                    }

                                    Voice.mixBuffer[i] = sample;
                                    voice.filterEnv.next(envLength);
                                 }
                                 break;
                              }

                              // Between blocks the orders are recomputed from the latest filter
                              // envelope value.
                              t = (float)filterValue / 65536.0F;
                              forwardOrder = voice.filter.interpolate(0, t);
                              backOrder = voice.filter.interpolate(1, t);
                              blockEnd += 128;
                           }
                        }
                     }

                     // Clamps to the signed 16-bit range before the high byte is taken.
                     for(int i = 0; i < sampleCount; ++i) {
                        if(Voice.mixBuffer[i] < -32768) {
                           Voice.mixBuffer[i] = -32768;
                        }

                        if(Voice.mixBuffer[i] > 32767) {
                           Voice.mixBuffer[i] = 32767;
                        }
                     }
                  }

                  int[] samples = Voice.mixBuffer;
                  for(int i = 0; i < sampleCount; ++i) {
                     int target = i + sampleOffset + 44;
                     if(target < 0 || target >= wavBytes.length) {
                        break;
                     }
                     // The high byte is added onto the -128 base, so 32767 gives 127 and a final
                     // -1, which reads as 255 unsigned; overlapping voices add up with byte
                     // wraparound.
                     wavBytes[target] += (byte)(samples[i] >> 8);
                  }
               }
            }

            if(loops > 1) {
               int loopStartPos = loopStart + 44;
               int loopEndPos = loopEnd + 44;
               int loopLen = waveLength - (length + 44);

               for(int i = length + 43; i >= loopEndPos; --i) {
                  if(i + loopLen < wavBytes.length) {
                     wavBytes[i + loopLen] = wavBytes[i];
                  }
               }

               for(int loopRepeat = 1; loopRepeat < loops; ++loopRepeat) {
                  int span = loopEndPos - loopStartPos;
                  int offset = span * loopRepeat + loopStartPos;
                  if(offset + span >= wavBytes.length) {
                     break;
                  }

                  System.arraycopy(wavBytes, loopStartPos, wavBytes, offset, span);
               }
            }
         }

         // RIFF/WAVE header: mono, 22050 Hz, 8-bit
         wavStream.position = 0;
         wavStream.writeInt(1380533830);
         // Data size plus the 36 header bytes that follow this field.
         wavStream.writeIntLE(size + 36);
         wavStream.writeInt(1463899717);
         wavStream.writeInt(1718449184);
         wavStream.writeIntLE(16);
         wavStream.writeByteThenZero(1);
         wavStream.writeByteThenZero(1);
         wavStream.writeIntLE(22050);
         wavStream.writeIntLE(22050);
         wavStream.writeByteThenZero(1);
         wavStream.writeByteThenZero(8);
         wavStream.writeInt(1684108385);
         wavStream.writeIntLE(size);
         // Skips over the samples already in wavBytes, so the returned stream's position marks the
         // end of the image.
         wavStream.position += size;
         return wavStream;
      }
   }

   /**
    * Allocates the shared buffers and tables, then decodes effect records from buffer until an id
    * of 65535; must run before render.
    */
   public static void load(PacketBuffer buffer) {
      wavBytes = new byte[441000];
      wavStream = new PacketBuffer(wavBytes);
      Voice.noise = new int[32768];

      int id;
      for(id = 0; id < 32768; ++id) {
         // Random ±1 noise table, so its contents differ on each load.
         if(Math.random() > 0.5D) {
            Voice.noise[id] = 1;
         } else {
            Voice.noise[id] = -1;
         }
      }

      Voice.sineTable = new int[32768];

      for(id = 0; id < 32768; ++id) {
         // Sine values have amplitude 16384.
         Voice.sineTable[id] = (int)(Math.sin((double)id / 5215.1903D) * 16384.0D);
      }

      Voice.mixBuffer = new int[220500];

      while(true) {
         id = buffer.readUnsignedShort();
         if(id == 65535) {
            return;
         }

         SoundEffect effect = new SoundEffect();
         // Ids beyond slots are still parsed, so the buffer stays aligned, but they are not
         // stored.
         boolean stored = id < slots.length;
         if(stored) {
            slots[id] = effect;
         }

         int startLen;
         int var4;
         int vol;
         int phase;
         for(startLen = 0; startLen < 10; ++startLen) {
            // A zero byte means no voice at this position; otherwise the byte is rewound so
            // Envelope.read sees it.
            if(buffer.readUByte() != 0) {
               --buffer.position;
               Voice v = new Voice();
               effect.voices[startLen] = v;
               v.envA = new Envelope();
               v.envA.read(buffer);
               v.envB = new Envelope();
               v.envB.read(buffer);
               // Each optional envelope pair uses the same peek-and-rewind test.
               if(buffer.readUByte() != 0) {
                  --buffer.position;
                  v.envC = new Envelope();
                  v.envC.read(buffer);
                  v.envD = new Envelope();
                  v.envD.read(buffer);
               }

               if(buffer.readUByte() != 0) {
                  --buffer.position;
                  v.envE = new Envelope();
                  v.envE.read(buffer);
                  v.envF = new Envelope();
                  v.envF.read(buffer);
               }

               if(buffer.readUByte() != 0) {
                  --buffer.position;
                  v.envG = new Envelope();
                  v.envG.read(buffer);
                  v.envH = new Envelope();
                  v.envH.read(buffer);
               }

               // Reads up to ten partials and stops at the first zero; each partial gives enabled,
               // pitch and volume.
               for(var4 = 0; var4 < 10; ++var4) {
                  vol = buffer.readSmartSigned2();
                  if(vol == 0) {
                     break;
                  }

                  v.enabled[var4] = vol;
                  v.pitch[var4] = buffer.readSmartSigned1();
                  v.volume[var4] = buffer.readSmartSigned2();
               }

               v.loopStart = buffer.readSmartSigned2();
               v.loopGain = buffer.readSmartSigned2();
               v.durationMs = buffer.readUnsignedShort();
               v.offsetMs = buffer.readUnsignedShort();
               v.filter = new Filter();
               v.filterEnv = new Envelope();
               // One byte holds both filter orders: 0x32 gives orders 3 and 2, and zero means no
               // filter data follows.
               phase = buffer.readUByte();
               v.filter.orders[0] = phase >> 4;
               v.filter.orders[1] = phase & 15;
               if(phase != 0) {
                  v.filter.limits[0] = buffer.readUnsignedShort();
                  v.filter.limits[1] = buffer.readUnsignedShort();
                  vol = buffer.readUByte();

                  int limit;
                  for(limit = 0; limit < 2; ++limit) {
                     for(phase = 0; phase < v.filter.orders[limit]; ++phase) {
                        v.filter.coeffA[limit][0][phase] = buffer.readUnsignedShort();
                        v.filter.coeffB[limit][0][phase] = buffer.readUnsignedShort();
                     }
                  }

                  // Bit limit*4+phase of the mask picks whether the second coefficient set is read
                  // or copied from the first; e.g. mask 0x12 reads it for limit 0 tap 1 and for
                  // limit 1 tap 0.
                  for(limit = 0; limit < 2; ++limit) {
                     for(phase = 0; phase < v.filter.orders[limit]; ++phase) {
                        if((vol & 1 << limit * 4 << phase) != 0) {
                           v.filter.coeffA[limit][1][phase] = buffer.readUnsignedShort();
                           v.filter.coeffB[limit][1][phase] = buffer.readUnsignedShort();
                        } else {
                           v.filter.coeffA[limit][1][phase] = v.filter.coeffA[limit][0][phase];
                           v.filter.coeffB[limit][1][phase] = v.filter.coeffB[limit][0][phase];
                        }
                     }
                  }

                  // The filter envelope shape is present only when some coefficients change or the
                  // two limits differ.
                  if(vol != 0 || v.filter.limits[1] != v.filter.limits[0]) {
                     v.filterEnv.readShape(buffer);
                  }
               } else {
                  v.filter.limits[1] = 0;
                  v.filter.limits[0] = 0;
               }
            }
         }

         effect.startMs = buffer.readUnsignedShort();
         effect.endMs = buffer.readUnsignedShort();
         // 9999999 marks that no candidate has been found.
         startLen = 9999999;

         // smallest start offset, in 20 ms steps
         for(var4 = 0; var4 < 10; ++var4) {
            if(effect.voices[var4] != null && effect.voices[var4].offsetMs / 20 < startLen) {
               startLen = effect.voices[var4].offsetMs / 20;
            }
         }

         // The loop start counts only when the loop is non-empty.
         if(effect.startMs < effect.endMs && effect.startMs / 20 < startLen) {
            startLen = effect.startMs / 20;
         }

         // E.g. voice offsets of 130 ms and 250 ms give 6 steps, so 120 ms is removed, leaving 10
         // ms and 130 ms, and slotLengths records 6.
         if(startLen != 9999999 && startLen != 0) {
            for(var4 = 0; var4 < 10; ++var4) {
               if(effect.voices[var4] != null) {
                  effect.voices[var4].offsetMs -= startLen * 20;
               }
            }

            if(effect.startMs < effect.endMs) {
               effect.startMs -= startLen * 20;
               effect.endMs -= startLen * 20;
            }
         } else {
            startLen = 0;
         }

         if(stored) {
            slotLengths[id] = startLen;
         }
      }
   }
}
