package app.input;

import static org.junit.Assert.assertEquals;

import app.journal.GameClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObmedexInputProcessorTest {
  private final GameClient client = new GameClient();
  // The renderer's create makes the processor Gdx.input's and keeps it as the session.
  private final ObmedexInputProcessor input = new ObmedexInputProcessor(client);

  @After
  public void leaveTheWorld() {
    FrameRenderer.session = null;
    GameClient.loggedIn = false;
  }

  @Test
  public void typedKeysReachTheChatBoxOnTheClientThread() {
    FrameRenderer.session = input;
    GameClient.loggedIn = true;
    client.username = "tester";
    input.keyTyped('h');
    input.keyTyped('x');
    input.keyTyped('\b');
    input.keyTyped('i');
    assertEquals("", client.chatInput);
    client.processInput();
    assertEquals("hi", client.chatInput);

    input.keyTyped('\r');
    client.processInput();
    assertEquals("hi", client.chatMessages[0]);
    assertEquals("tester", client.chatNames[0]);
    assertEquals("", client.chatInput);
  }

  @Test
  public void aDesktopClickMovesThePointerAndARightClickOpensTheMenu() {
    FrameRenderer.session = input;
    input.touchDown(120, 80, 0, 0);
    client.processInput();
    assertEquals(120, client.mouseX);
    assertEquals(80, client.mouseY);

    // A long press on a world map adds options after Cancel; a right click opens the menu there.
    client.addMenuOption(1712, 0, 3200, 3200, "Get coords");
    client.click(50, 60, 1, true);
    assertEquals(true, client.menuOpen);
    // The top row (title, then the last option added first) is "Get coords".
    client.click(50, 60 + GameClient.MENU_TITLE_HEIGHT + 1, 0, false);
    assertEquals("Coords: 3200 / 3200", client.chatMessages[0]);
  }
}
