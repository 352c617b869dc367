package app.asset.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import app.input.SystemInfo;
import app.launcher.AppServices;
import app.launcher.MusicTrack;
import app.scene.TaskRunnable;
import app.scene.World;

import com.alrevia.obmedex.client.android.AndroidLauncher;
import com.badlogic.gdx.Gdx;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

import standin.GpuDriver;

/**
 * Sound effects and music as the started client plays them: the game executor runs the task, and
 * the launcher's audio service (Gdx.audio) hands it to Android's SoundPool or MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundAndMusicTest {
    AndroidLauncher launcher;

    @Before
    public void start() throws InterruptedException {
        // A worker of an earlier test class still in the world would load the sea scene's sounds.
        World.stopStrayWorkers();
        System.setProperty("obmedex.launcher.attached", "true");
        launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
        // The surface's creation sets up the game executor.
        launcher.renderer.onSurfaceCreated(GpuDriver.GL, GpuDriver.CONFIG);
        launcher.renderer.onSurfaceChanged(GpuDriver.GL, 1280, 720);
        // Android's media framework plays every file it is given, for a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Sounds that an earlier launcher loaded (the sea scene's) belong to its released pool.
        MaritimeSoundPlayer.soundCache.clear();
    }

    @After
    public void stopTheClient() throws InterruptedException {
        World.stopWorker(launcher.game.game);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !holds(condition); i++) {
            Thread.sleep(25L);
        }
        assertTrue(holds(condition));
    }

    /** Robolectric's playback list may be read while the game executor adds to it: such a read counts as not yet. */
    static boolean holds(BooleanSupplier condition) {
        try {
            return condition.getAsBoolean();
        } catch (ConcurrentModificationException e) {
            return false;
        }
    }

    /** An 8-bit mono RIFF/WAVE file of the given samples. */
    static byte[] wav(byte... samples) {
        ByteBuffer out = ByteBuffer.allocate(44 + samples.length).order(ByteOrder.LITTLE_ENDIAN);
        out.put("RIFF".getBytes()).putInt(out.capacity() - 8).put("WAVE".getBytes());
        out.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
            .putShort((short) 1).putShort((short) 8);
        out.put("data".getBytes()).putInt(samples.length).put(samples);
        return out.array();
    }

    @Test
    public void aSoundEffectIsConvertedCachedAndPlayedPannedInTheSoundPool() throws Exception {
        byte[] sound = wav((byte) 0x80, (byte) 0xFF, (byte) 0x00, (byte) 0x40);
        SoundPool pool = (SoundPool) ((AppServices) Gdx.audio).primary;
        ShadowSoundPool shadow = shadowOf(pool);
        // 80 % volume, panned halfway to the right: the left channel is lowered.
        SystemInfo.submitDecodeTask(sound, 80, 0.5f);
        await(() -> MaritimeSoundPlayer.soundCache.size() == 1);
        String file = Gdx.files.local("audio-cache").list()[0].file().getPath();
        await(() -> shadow.wasPathPlayed(file));
        List<ShadowSoundPool.Playback> played = shadow.getPathPlaybacks(file);
        assertEquals(0.4f, played.get(0).leftVolume, 1e-6f);
        assertEquals(0.8f, played.get(0).rightVolume, 1e-6f);
        // The pool was given 16-bit samples: a 44-byte header and two bytes a sample.
        assertEquals(44 + 2 * 4, Gdx.files.local("audio-cache").list()[0].length());

        // The same bytes again are played from the cache, not loaded a second time.
        SystemInfo.submitDecodeTask(sound, 100, 0f);
        await(() -> shadow.getPathPlaybacks(file).size() == 2);
        assertEquals(1, Gdx.files.local("audio-cache").list().length);
    }

    @Test
    public void musicLoopsAtTheSetVolumeAndANewTrackReplacesTheOld() throws Exception {
        DecodeUtils.setMusicVolume(128);
        byte[] first = "OggS first track".getBytes();
        SystemInfo.gameExecutor.submit(new TaskRunnable(5, first)).get();
        MusicTrack playing = DecodeUtils.currentPlayer;
        assertNotNull(playing);
        assertTrue(playing.player.isLooping());
        assertTrue(playing.player.isPlaying());
        assertEquals(128 / 255f, shadowOf(playing.player).getLeftVolume(), 1e-6f);

        SystemInfo.gameExecutor.submit(new TaskRunnable(5, "OggS second track".getBytes())).get();
        assertNotSame(playing, DecodeUtils.currentPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing.player).getState());
        assertTrue(DecodeUtils.currentPlayer.player.isPlaying());

        // Bytes that are no Ogg stream leave the music as it is.
        MusicTrack second = DecodeUtils.currentPlayer;
        SystemInfo.gameExecutor.submit(new TaskRunnable(5, new byte[] {1, 2, 3, 4})).get();
        assertEquals(second, DecodeUtils.currentPlayer);
        DecodeUtils.stopMusic();
        assertNull(DecodeUtils.currentPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second.player).getState());
    }
}
