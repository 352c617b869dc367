/*
 * Holds one synth's mixing settings: five channel levels, pans and delays, a master volume, a
 * tempo and a set of envelopes. It also holds lookup tables shared by all instances and a static
 * waveform sampler. The sampler reads the static sine and log tables, so those must be filled
 * before shape 2 or 4 is requested.
 */
package app.ui;

public final class SoundSynth {
    public final int[] channelLevels;
    public final int[] channelPans;
    public final int[] channelDelays;
    public int masterVolume;
    public int tempo;
    public Mixer mixer;
    public static int[] rateTable;
    public static int[] logTable;
    public static int[] sineTable;
    public static final int[] volumeTable = new int[5];
    public static final int[] panTable = new int[5];
    public static final int[] delayTable = new int[5];
    public static final int[] attackTable = new int[5];
    public static final int[] releaseTable = new int[5];
    public Envelope attackEnvelope;
    public Envelope sustainEnvelope;
    public Envelope decayEnvelope;
    public Envelope releaseEnvelope;
    public Envelope filterEnvelope;
    public Envelope pitchEnvelope;
    public Envelope volumeEnvelope;
    public Envelope panEnvelope;
    public Envelope lfoEnvelope;
    public int cursor;
    public int phase;

    public SoundSynth() {
        channelLevels = new int[5];
        channelPans = new int[5];
        channelDelays = new int[5];
        // New instances start at master volume 100 and tempo 500; the three channel arrays start
        // at zero.
        masterVolume = 100;
        tempo = 500;
    }

    // Sample of waveform shape 1 to 4 at the given position, scaled by amplitude; other shapes give 0.
    public static int shapeSample(int amplitude, int position, int shape) {
        if (shape == 1) {
            // Square wave: the position wraps at 32768, the first half returns +amplitude and the
            // second half returns -amplitude; for example, position 40000 wraps to 7232 and
            // returns +amplitude.
            if ((position & 32767) < 16384) {
                return amplitude;
            }
            return -amplitude;
        } else if (shape == 2) {
            return (sineTable[position & 32767] * amplitude) >> 14;
        } else if (shape == 3) {
            // Sawtooth: masked position 0 gives -amplitude, 16384 gives 0, and 32767 comes just
            // under +amplitude.
            return (((position & 32767) * amplitude) >> 14) - amplitude;
        } else if (shape == 4) {
            // Unlike the other shapes, the table value is multiplied without a shift, and the
            // position is divided by 2607 before masking.
            return logTable[(position / 2607) & 32767] * amplitude;
        } else {
            return 0;
        }
    }
}
