package app.asset.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import app.launcher.AppServices;
import app.scene.World;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

import standin.AccountService;

/**
 * The sea scene's sounds from the start: the client's ticks hand the game server's sea scene to MaritimeSoundPlayer,
 * whose ambient loops play in the launcher's SoundPool while the player's ship is in view, and stop with the client.
 */
@RunWith(RobolectricTestRunner.class)
public class SeaSoundsTest {
    @Test
    public void theShipInTheSeaSceneStartsTheAmbientLoopsAndTheyStopWithTheClient() throws Exception {
        AccountService.shared();
        // Sounds that an earlier launcher loaded belong to its released pool.
        MaritimeSoundPlayer.soundCache.clear();
        ShadowSoundPool pool;
        try (World world = new World().enter()) {
            pool = shadowOf((SoundPool) ((AppServices) Gdx.audio).primary);
            world.frames(() -> {
                for (long stream : MaritimeSoundPlayer.loopStreamIds) {
                    if (stream < 0L) return false;
                }
                return true;
            });
            for (long stream : MaritimeSoundPlayer.loopStreamIds) {
                assertTrue(stream >= 0L);
            }
        }
        // The worker's end stopped every loop.
        for (long stream : MaritimeSoundPlayer.loopStreamIds) {
            assertEquals(-1L, stream);
        }
        // Four looping sounds were started, at the levels of a ship lying still: wind 0.07, water 0.12, rigging 0
        // (no sail load) and timber 0.035.
        List<Float> levels = new ArrayList<>();
        for (FileHandle file : Gdx.files.local("audio-cache").list()) {
            for (ShadowSoundPool.Playback playback : pool.getPathPlaybacks(file.file().getPath())) {
                if (playback.loop == -1) levels.add(playback.leftVolume);
            }
        }
        levels.sort(null);
        assertEquals(List.of(0.0f, 0.035f, 0.07f, 0.12f), levels);
    }
}
