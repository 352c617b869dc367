package app.journal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import account.TileEntry;
import app.asset.decode.DecodeUtils;
import app.launcher.MusicTrack;
import app.scene.World;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.GameServer;

/**
 * The region's music as the started client plays it: the game server names the track after the
 * login, the client fetches it from the cache server and plays it looped; the login screen's Music
 * option stops it and plays it again.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    @Test
    public void theNamedTrackPlaysAfterLoginAndTheMusicOptionStopsAndReplaysIt() throws Exception {
        // Android's media framework plays every file it is given, for a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        GameClient.allowInput = true;
        try (World world = new World().enter()) {
            world.frames(() -> DecodeUtils.currentPlayer != null);
            MusicTrack playing = DecodeUtils.currentPlayer;
            assertNotNull("no music after login", playing);
            assertTrue(playing.player.isPlaying());
            assertTrue(playing.player.isLooping());
            assertEquals(GameServer.MUSIC_TRACK, world.client.musicTrack);
            // What plays is the cache server's track, as it was served.
            FileHandle[] played = Gdx.files.local("audio-cache").list(".ogg");
            assertEquals(1, played.length);
            assertArrayEquals(world.cache.files.get("cache/3/1"), played[0].readBytes());

            // The game server goes away: the login screen is back, and the music goes on.
            world.server.stop();
            world.frames(() -> world.client.activeLoginScreen() != null);
            world.frames(10);
            assertEquals("Music on", tap(world, "music"));
            world.frames(() -> DecodeUtils.currentPlayer == null);
            assertNull(DecodeUtils.currentPlayer);
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing.player).getState());
            assertFalse(GameClient.allowInput);

            assertEquals("Music off", tap(world, "music"));
            world.frames(() -> DecodeUtils.currentPlayer != null);
            assertNotSame(playing, DecodeUtils.currentPlayer);
            assertTrue(DecodeUtils.currentPlayer.player.isPlaying());
            DecodeUtils.stopMusic();
        }
    }

    /** Touches the login screen's entry as a finger does and returns the label it showed. */
    static String tap(World world, String key) throws InterruptedException {
        TileEntry tile = World.tile(world.client, key);
        if (tile == null) throw new AssertionError("no " + key + " on the login screen");
        World.touch(world.renderer.glView, tile);
        world.frames(5);
        return tile.label;
    }
}
