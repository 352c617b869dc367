package com.taldafen.client.model.music;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;

/**
 * Plays Ogg Vorbis music tracks held as bytes.
 *
 * <p>1. libgdx's {@link Music} API does not accept bytes, so the track is opened through an
 *     {@link InMemoryFileHandle} with the {@code ogg} suffix.</p>
 *
 * <p>2. At most one {@link Music} is held at a time, thus class-global.</p>
 *
 * <p>3. Thread-safe.
 *     {@code synchronized} methods to avoid double-stop or double-dispose.</p>
 */
public final class OggMusicPlayer {

    // Only one track plays at a time.
    private static Music current;
    // 0-255
    private static int currentVolume = 255;

    /**
     * Checks for the Ogg magic bytes {@code OggS}.
     */
    public static boolean isOgg(byte[] bytes) {
        return bytes != null
                && bytes.length >= 4
                && bytes[0] == 'O'
                && bytes[1] == 'g'
                && bytes[2] == 'g'
                && bytes[3] == 'S';
    }

    private OggMusicPlayer() {}

    // Stop any currently playing Ogg and start `ogg`. Loops until stopped or replaced.
    public static synchronized void play(byte[] ogg) {
        if (ogg == null || ogg.length == 0) {
            return;
        }
        // Without an audio backend this returns before stop(), so any current track keeps playing.
        if (Gdx.audio == null) {
            return;
        }

        // Stopping first disposes the previous track even when the new one fails to open. The lock
        // is reentrant, so calling synchronized stop() here does not block.
        stop();
        Music m = null;
        try {
            m = Gdx.audio.newMusic(new InMemoryFileHandle(ogg, "ogg"));
            m.setLooping(true);
            m.setVolume(volume01(currentVolume));
            m.play();
            // Set only after play() succeeds, so current never holds a track that failed to start.
            current = m;
        } catch (RuntimeException e) {
            // Corrupt Ogg or audio subsystem not ready. Log and fall silent.
            System.err.println("[OggMusicPlayer] play failed: " + e.getMessage());
            if (m != null) {
                try {
                    m.stop();
                    m.dispose();
                } catch (RuntimeException ignored) {
                    // Failures while releasing the track are ignored.
                }
            }
            current = null;
        }
    }

    // Stops and disposes the current track, if any.
    public static synchronized void stop() {
        if (current != null) {
            try {
                current.stop();
                current.dispose();
            } catch (RuntimeException ignored) {
                // Failures while releasing the track are ignored.
            }
            // Cleared even when stop() or dispose() threw, so a later call never disposes the same
            // Music twice.
            current = null;
        }
    }

    // 0-255, clamped
    public static synchronized void setVolume(int vol255) {
        // Kept even with no track playing, so the next play() starts at this level. For example,
        // 300 becomes 255 and -5 becomes 0.
        currentVolume = vol255 < 0 ? 0 : (vol255 > 255 ? 255 : vol255);
        if (current != null) {
            try {
                current.setVolume(volume01(currentVolume));
            } catch (RuntimeException ignored) {
            }
        }
    }

    //  Volume (0-255) to LibGDX volume (0-1). 255 maps to 1.0
    private static float volume01(int vol255) {
        // For example, 128 maps to about 0.502 and 0 maps to silence.
        return vol255 / 255f;
    }
}
