package app.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import app.android.SoftKeyboard;

import app.journal.GameClient;
import app.journal.Widget;
import app.runtime2.SeasonHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObmedexInputProcessorTest {
  private final GameClient client = new GameClient();
  private ObmedexInputProcessor input;

  @Before
  public void onADesktopAtScaleOne() {
    // A launcher started by an earlier test class leaves its platform (Android) and interface scale behind.
    SeasonHelper.state = 1;
    GameClient.scaled = 1.0;
    // The renderer's create makes the processor Gdx.input's and keeps it as the session.
    input = new ObmedexInputProcessor(client);
  }

  @After
  public void leaveTheWorld() {
    FrameRenderer.session = null;
    GameClient.loggedIn = false;
    ObmedexRuntime.activity = null;
    ObmedexRuntime.postPending = false;
    SeasonHelper.state = 0;
  }

  @Test
  public void typedKeysWaitForTheClientThreadAndABackspaceTakesTheLastCharacter() {
    FrameRenderer.session = input;
    GameClient.loggedIn = true;
    input.keyTyped('h');
    input.keyTyped('x');
    input.keyTyped('\b');
    input.keyTyped('i');
    assertEquals("", client.chatInput);
    client.processInput();
    assertEquals("hi", client.chatInput);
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

  @Test
  public void aWheelStepScrollsTheTabStripUnderThePointer() {
    // The bank's tab strip (Widget.buildBankPanel): 476 px wide with 681 px of tabs, child of 5292 at 4, 21.
    Widget[] saved = Widget.widgets;
    try {
      Widget.widgets = new Widget[30000];
      Widget bank = new Widget();
      bank.id = 5292;
      bank.width = 512;
      bank.height = 400;
      bank.childIdList = new int[] { 21019 };
      bank.childX = new int[] { 4 };
      bank.childY = new int[] { 21 };
      Widget strip = new Widget();
      strip.id = 21019;
      strip.parentId = 5292;
      strip.width = 476;
      strip.height = 35;
      strip.contentWidth = 681;
      Widget.widgets[5292] = bank;
      Widget.widgets[21019] = strip;
      client.openInterfaceId = 5292;
      FrameRenderer.session = input;

      input.mouseMoved(100, 30);
      input.scrolled(0, 1);
      client.processInput();
      assertEquals(34, strip.scrollPosition);

      // The offset stops where the last tab shows: 681 - 476.
      input.scrolled(0, 10);
      client.processInput();
      assertEquals(205, strip.scrollPosition);

      // Off the interface the steps are kept for later.
      input.mouseMoved(600, 450);
      input.scrolled(0, 2);
      client.processInput();
      assertEquals(205, strip.scrollPosition);
      assertEquals(2, client.scrollDelta);
    } finally {
      Widget.widgets = saved;
    }
  }

  @Test
  public void textTypedOnTheSoftKeyboardReachesTheChatBox() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    SoftKeyboard keyboard = new SoftKeyboard(activity);
    ObmedexRuntime.activity = keyboard;
    FrameRenderer.session = input;
    GameClient.loggedIn = true;

    // The renderer asks for the keyboard with the text being edited; the edit box shows it.
    ObmedexRuntime.postMessage(client.currentInputText(), false);
    assertNotNull(keyboard.view);
    keyboard.view.setText("hello");
    keyboard.view.setText("help");
    client.processInput();
    assertEquals("help", client.chatInput);
  }

  @Test
  public void theBackKeyClosesTheDialogFirstThenThePanel() {
    FrameRenderer.session = input;
    client.dialogInterfaceId = 4882;
    client.overlayInterfaceId = 3559;
    input.keyDown(4);
    client.processInput();
    assertEquals(-1, client.dialogInterfaceId);
    assertEquals(3559, client.overlayInterfaceId);
    input.keyDown(4);
    client.processInput();
    assertEquals(-1, client.overlayInterfaceId);
  }
}
