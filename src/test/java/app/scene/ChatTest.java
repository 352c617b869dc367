package app.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import app.io.ByteReader;
import app.journal.GameClient;
import app.journal.ServerConnection;
import app.keybindings.KeyBindings;
import app.render2.Camera;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Chat between two players on one game-server stand-in: the client started as Android does, logged
 * in as Ann, and a second player, Bo, on the program's own ServerConnection.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * A new process has no key press pending: the marker is static, and an earlier test's input
     * processor may have left one that this one's Enter (the same key sequence number) would match.
     */
    @Before
    public void noKeyPressPending() {
        KeyBindings.pendingTime = -1L;
    }

    /** Text typed on the game's view, then Enter. */
    static void say(World world, String text) {
        world.renderer.glView.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), text, KeyCharacterMap.VIRTUAL_KEYBOARD, 0));
        world.renderer.glView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        world.renderer.glView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** The next chat line the game server passes on to Bo, as "name: text". */
    static String heard(ServerConnection bo) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000L;
        while (System.currentTimeMillis() < deadline) {
            ByteReader frame = bo.readPacket();
            if (frame == null) {
                Thread.sleep(10L);
            } else if (frame.readUnsignedByte() == 8) {
                return frame.readString() + ": " + frame.readString();
            }
        }
        return null;
    }

    @Test
    public void aLineTypedInChatReachesTheOtherPlayerAndTheirsShowsUnderTheirName() throws Exception {
        ServerConnection bo = new ServerConnection();
        try (World world = new World().enter()) {
            GameClient client = world.client;
            assertEquals(2, bo.login("Bo", "secret", "", false, ""));
            say(world, "hello");
            world.frames(() -> "hello".equals(client.chatMessages[0]));
            assertEquals("Ann: hello", heard(bo));

            // A line longer than the chat field's 80 characters is neither shown nor sent.
            client.submitInput("x".repeat(81));
            say(world, "again");
            world.frames(() -> "again".equals(client.chatMessages[0]));
            assertEquals("hello", client.chatMessages[1]);
            assertEquals("Ann: again", heard(bo));

            bo.sendFrame(2, "hi Ann\n".getBytes(StandardCharsets.ISO_8859_1));
            world.frames(() -> "hi Ann".equals(client.chatMessages[0]));
            assertEquals("Bo", client.chatNames[0]);
            assertEquals(2, client.chatTypes[0]);
        } finally {
            bo.close();
        }
    }

    @Test
    public void reloadmapBuildsTheSceneAgainAndIsNotSaid() throws Exception {
        ServerConnection bo = new ServerConnection();
        try (World world = new World().enter()) {
            GameClient client = world.client;
            assertEquals(2, bo.login("Bo", "secret", "", false, ""));
            Camera shown = GameClient.activeScene;
            say(world, "::reloadmap");
            world.frames(() -> GameClient.activeScene != shown && GameClient.loadStage == 2);
            assertNotSame(shown, GameClient.activeScene);
            assertEquals("Reloading the map...", client.chatMessages[0]);
            // The player still stands on the start tile of the rebuilt scene.
            assertEquals(3232, GameClient.baseX + GameClient.localPlayer.historyX[0]);

            // The command went to nobody: the next line Bo hears is the one said after it.
            say(world, "after");
            world.frames(() -> "after".equals(client.chatMessages[0]));
            assertEquals("Ann: after", heard(bo));
        } finally {
            bo.close();
        }
    }
}
