package app.keybindings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.input.ObmedexRuntime;
import app.input.SystemInfo;
import app.journal.GameClient;

import com.badlogic.gdx.Input;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyBindingsTest {
  @Before
  public void startWithTheDefaultsInATemporaryDataFolder() throws Exception {
    ObmedexRuntime.baseDir = Files.createTempDirectory("obmedex").toFile();
    KeyBindings.loaded = false;
    KeyBindings.pendingKeyIndex = -1;
  }

  @Test
  public void capturedKeyIsSavedToKeybindingsTxtAndLoadedOnTheNextStart() throws Exception {
    GameClient client = new GameClient();
    KeyBindings.beginKeyBinding(0, client);
    assertTrue(client.inputDialogOpen);
    KeyBindings.onKeyPressed(Input.Keys.F5, client);
    assertFalse(client.inputDialogOpen);
    assertTrue(client.chatMessages[0], client.chatMessages[0].startsWith("Bound '"));
    File file = new File(SystemInfo.getObmedexDirPath(), "keybindings.txt");
    assertTrue(Files.readAllLines(file.toPath()).contains(KeyBindings.actionKeys[0] + " " + Input.Keys.F5 + " "
        + KeyBindings.menuActions[0] + " " + KeyBindings.itemIds[0]));

    // The next start reads the file over the defaults.
    KeyBindings.keyCodes[0] = -1;
    KeyBindings.loaded = false;
    KeyBindings.loadBindings();
    assertEquals(Input.Keys.F5, KeyBindings.keyCodes[0]);
  }

  @Test
  public void aKeyIsBoundOncePerGroupAndArrowKeysAreRefused() {
    GameClient client = new GameClient();
    int camera = -1;
    for (int i = 0; i < KeyBindings.actionCount && camera < 0; i++) {
      if (KeyBindings.isCameraAction(i)) {
        camera = i;
      }
    }
    assertTrue(KeyBindings.bindKey(client, 0, Input.Keys.F6));
    assertTrue(KeyBindings.bindKey(client, camera, Input.Keys.F6));
    assertTrue(KeyBindings.bindKey(client, 1, Input.Keys.F6));
    // Action 1 took the key from action 0 of its group; the camera action keeps its own.
    assertEquals(-1, KeyBindings.keyCodes[0]);
    assertEquals(Input.Keys.F6, KeyBindings.keyCodes[1]);
    assertEquals(Input.Keys.F6, KeyBindings.keyCodes[camera]);

    KeyBindings.beginKeyBinding(2, client);
    KeyBindings.onKeyPressed(Input.Keys.UP, client);
    assertEquals("Arrow keys are reserved for camera movement.", client.chatMessages[0]);
    assertEquals(-1, KeyBindings.pendingKeyIndex);
  }
}
