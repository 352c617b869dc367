/*
 * SoundSynth's mixer. SoundSynth only holds it; nothing in this build reads its settings.
 */
package app.ui;

public final class Mixer {
}
