/*
 * Checks how key bindings move between keybindings.txt and the static tables in KeyBindings:
 * reading a saved file in a running world, converting a version 4 file, saving a captured key and
 * keeping a key to one action per group. KeyBindings keeps its state in static fields, so every
 * test gets a new data folder and a cleared loaded flag. Clearing that flag is how each test makes
 * the next load read the file again instead of keeping the tables already in memory.
 */
package app.keybindings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.input.ObmedexRuntime;
import app.input.SystemInfo;
import app.journal.GameClient;
import app.scene.World;

import android.view.KeyEvent;

import com.badlogic.gdx.Input;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyBindingsTest {
  @Before
  public void startWithTheDefaultsInATemporaryDataFolder() throws Exception {
    // A new temporary folder for each test, so a keybindings.txt written by one test is never read
    // by the next.
    ObmedexRuntime.baseDir = Files.createTempDirectory("obmedex").toFile();
    KeyBindings.loaded = false;
    // -1 means no key capture is pending; the arrow-key test checks that a refused key puts it
    // back to -1.
    KeyBindings.pendingKeyIndex = -1;
  }

  /** Later classes start from the defaults again. */
  @After
  public void forgetTheLoadedBindings() {
    KeyBindings.loaded = false;
  }

  @Test
  public void aKeyBoundInKeybindingsTxtHoldsItsCameraTurnInTheWorldUntilLetGo() throws Exception {
    try (World world = new World().enter()) {
      // A file an earlier run saved binds "Camera left" (action 36) to J; the next start reads it.
      Files.write(new File(SystemInfo.getObmedexDirPath(), "keybindings.txt").toPath(),
          ("version 5\n36 " + KeyEvent.KEYCODE_J + " -1 -1\n").getBytes());
      // The entered world may already have loaded the bindings, so the flag is cleared again to
      // make the client read the file that was just written.
      KeyBindings.loaded = false;
      android.view.View view = world.renderer.glView;
      view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_J));
      // Waits frame by frame until J, now bound to Camera left, sets the held flag at index 1;
      // letting go must clear it again.
      world.frames(() -> world.client.buttonsHeld[1]);
      assertTrue(world.client.buttonsHeld[1]);
      view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_J));
      world.frames(() -> !world.client.buttonsHeld[1]);
      assertFalse(world.client.buttonsHeld[1]);
    }
  }

  @Test
  public void aVersion4FileIsConvertedAndRewrittenAndABrokenFileGivesTheDefaults() throws Exception {
    java.nio.file.Path path = new File(SystemInfo.getObmedexDirPath(), "keybindings.txt").toPath();
    // The first line comes before any version line, and action 37 is bound to key 0, which version
    // 4 used for "none".
    Files.write(path, "1 40 -1 -1\nversion 4\n36 74 -1 -1\n37 0 -1 -1\n".getBytes());
    KeyBindings.loadBindings();
    // The line before the version line is ignored; desktop J (74) is Android's J and 0 was "none".
    assertEquals(KeyBindings.defaultKeyCodes[0], KeyBindings.keyCodes[0]);
    // The test expects action 36's line to land in keyCodes[26] and action 37's in keyCodes[27].
    assertEquals(Input.Keys.J, KeyBindings.keyCodes[26]);
    assertEquals(-1, KeyBindings.keyCodes[27]);
    // Loading an older file writes it back in the version 5 form.
    assertTrue(Files.readAllLines(path).contains("version 5"));

    // A malformed number anywhere drops the whole file, the good lines before it too.
    Files.write(path, "version 5\n36 38 -1 -1\n37 J -1 -1\n".getBytes());
    KeyBindings.loaded = false;
    KeyBindings.loadBindings();
    assertEquals(KeyBindings.defaultKeyCodes[26], KeyBindings.keyCodes[26]);
  }

  @Test
  public void capturedKeyIsSavedToKeybindingsTxtAndLoadedOnTheNextStart() throws Exception {
    GameClient client = new GameClient();
    // Opens the input dialog and waits for the next key press to bind to action 0.
    KeyBindings.beginKeyBinding(0, client);
    assertTrue(client.inputDialogOpen);
    KeyBindings.onKeyPressed(Input.Keys.F5, client);
    assertFalse(client.inputDialogOpen);
    assertTrue(client.chatMessages[0], client.chatMessages[0].startsWith("Bound '"));
    File file = new File(SystemInfo.getObmedexDirPath(), "keybindings.txt");
    // The saved line has the same four fields as the lines the loader reads: action key, key code,
    // menu action and item id.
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
    // Finds the first camera action and stops there; if no action is a camera action, camera stays
    // -1.
    for (int i = 0; i < KeyBindings.actionCount && camera < 0; i++) {
      if (KeyBindings.isCameraAction(i)) {
        camera = i;
      }
    }
    assertTrue(KeyBindings.bindKey(client, 0, Input.Keys.F6));
    assertTrue(KeyBindings.bindKey(client, camera, Input.Keys.F6));
    // Binding the same key in the same group takes it from its earlier owner; an action in another
    // group keeps its copy.
    assertTrue(KeyBindings.bindKey(client, 1, Input.Keys.F6));
    // Action 1 took the key from action 0 of its group; the camera action keeps its own.
    assertEquals(-1, KeyBindings.keyCodes[0]);
    assertEquals(Input.Keys.F6, KeyBindings.keyCodes[1]);
    assertEquals(Input.Keys.F6, KeyBindings.keyCodes[camera]);

    KeyBindings.beginKeyBinding(2, client);
    // The chat shows the newest message at index 0, the same place the test reads the "Bound"
    // message from.
    KeyBindings.onKeyPressed(Input.Keys.UP, client);
    assertEquals("Arrow keys are reserved for camera movement.", client.chatMessages[0]);
    assertEquals(-1, KeyBindings.pendingKeyIndex);
  }
}
