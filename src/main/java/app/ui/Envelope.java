/*
 * One of SoundSynth's envelopes (attack, sustain, decay, release, filter, pitch, volume, pan and
 * LFO). SoundSynth only holds them; nothing in this build reads their shape.
 */
package app.ui;

public final class Envelope {
}
