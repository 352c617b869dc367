/*
 * Drives GameClient through its worker thread against a local CacheServer and, where a login is
 * needed, a GameServer. The tests cover loading, login success and refusal, region loading as the
 * player moves, a dropped connection, a teleport picked on the world map, menu clicks, the tick
 * task queue and saved settings. Each test first stops stray workers, starts a fresh CacheServer
 * and points the base directory at a new temporary folder. Many fields used here are static
 * (loggedIn, loadStage, worldMap, loadingText, the settings), so tests that change them set them
 * back. Worker progress is awaited with World.waitFor.
 */
package app.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import account.ClientSession;
import account.LoginScreen;
import account.SessionManager;
import app.render2.Camera;
import app.scene.World;
import app.encoding.SessionStore;
import app.input.FrameRenderer;
import app.input.ObmedexInputProcessor;
import app.input.ObmedexRuntime;
import app.runtime2.SeasonHelper;
import app.worldmap.WorldMap;
import com.badlogic.gdx.Input;
import app.input.SystemInfo;
import app.net.AuthServiceClient;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.CacheServer;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class GameClientTest {
  private CacheServer cacheServer;

  @Before
  public void startCacheServerAndUseTemporaryDataFolder() throws Exception {
    // A worker left running by an earlier test would keep changing the static client state that
    // this test checks.
    World.stopStrayWorkers();
    cacheServer = CacheServer.start(0);
    // A new folder for each test, so no cache files or settings carry over.
    ObmedexRuntime.baseDir = Files.createTempDirectory("obmedex").toFile();
    // The renderer's create runs this before it starts the worker.
    SystemInfo.initialize();
  }

  @After
  public void stopCacheServer() {
    cacheServer.stop();
  }

  @Test
  public void workerLoadsTheCacheAndOpensTheLoginScreenWhenTheInterfacesDoNotBoot() throws Exception {
    // The stand-in serves no archive 22, so the interface boot fails; a failed boot publishes
    // nothing and the worker goes on to the login screen.
    GameClient client = new GameClient();
    // The thread is kept so the test can end it and confirm that it stopped.
    Thread worker = World.startWorker(client).workerThread;
    try {
      // These checks run right after startWorker returns, with no wait.
      assertTrue(client.ready);
      assertEquals("Opening login screen", GameClient.loadingText);
      assertNotNull(client.loginForm);
      // The slot for archive 22 is filled even though the interface boot did not succeed.
      assertNotNull(client.archiveSlots[22]);
      assertTrue(cacheServer.requests > 0);
    } finally {
      // Clearing workerRunning ends the worker's loop. The join waits up to 5 seconds, and the
      // check below confirms that the thread has ended.
      client.workerRunning = false;
      worker.join(5_000L);
    }
    assertFalse(worker.isAlive());
  }

  @Test
  public void theLoginFormLogsInOnTheWorkerAndAWrongPasswordIsRefused() throws Exception {
    GameServer gameServer = GameServer.start(0);
    gameServer.accounts.put("tester", "secret");
    GameClient client = new GameClient();
    World.startWorker(client);
    // The session manager's own start-up work must finish before the test sets a session. That
    // session's expiry is in seconds, now plus 3600, so it is one hour ahead and current.
    World.waitFor(() -> !client.sessionManager.busy);
    try {
      // Signed in on the account service, the user sends the other-account form with a game password.
      client.sessionManager.session = new ClientSession("k".repeat(32), UUID.randomUUID().toString(), "tester", 1L,
          System.currentTimeMillis() / 1000L + 3600L);
      LoginScreen form = client.loginForm;
      form.usernameText = "tester";
      form.passwordText = "wrong";
      form.submit();
      // A wrong password sets loginFailed with the refusal text, leaves loggedIn false and closes
      // the connection.
      World.waitFor(() -> client.loginFailed);
      assertEquals("Invalid username or password.", client.loginMessageLine1);
      assertFalse(GameClient.loggedIn);
      assertFalse(client.connection.isOpen());

      // The same form, resubmitted with the right password, logs in and clears loginFailed.
      form.passwordText = "secret";
      form.submit();
      World.waitFor(() -> GameClient.loggedIn);
      assertTrue(client.connection.isOpen());
      assertFalse(client.loginFailed);
    } finally {
      World.stopWorker(client);
      gameServer.stop();
    }
  }

  @Test
  public void aLoginWithNoGameServerToReachShowsTheConnectionError() {
    // Without the GameServer.SETTING property there is no game server to reach. login runs on the
    // test thread and returns with the error already set.
    System.clearProperty(GameServer.SETTING);
    GameClient client = new GameClient();
    client.username = "tester";
    client.password = "secret";
    client.login();
    assertTrue(client.loginFailed);
    assertEquals("Error connecting to server.", client.loginMessageLine1);
    assertFalse(GameClient.loggedIn);
  }

  @Test
  public void anAcceptedLoginLoadsThePlayersRegionIntoTheScene() throws Exception {
    GameServer gameServer = GameServer.start(0);
    GameClient client = new GameClient();
    World.startWorker(client);
    try {
      World.requestLogin(client, "walker");
      // loadStage 2 is the state with the scene built: activeScene is set and no scene job is
      // pending.
      World.waitFor(() -> GameClient.loadStage == 2);
      assertEquals(2, GameClient.loadStage);
      assertNotNull(GameClient.activeScene);
      assertNull(GameClient.activeSceneJob);
      // The scene is the 104 x 104 tiles around the player's chunk; the player stands on its tile.
      assertEquals(GameServer.START_X >> 3, GameClient.mapRegionX);
      // Worked example: a region is 8 tiles, so mapRegionX is START_X >> 3. The scene starts 48
      // tiles west of the player, and a tile is 128 units wide, so the player stands at 48 * 128 +
      // 64 = 6208, the centre of local tile 48.
      assertEquals(GameServer.START_X - 48, GameClient.baseX);
      assertEquals(48 * 128 + 64, GameClient.localPlayer.worldX);
      assertTrue(cacheServer.requests > 0);

      // A step within the chunk keeps the scene; a tile in the next chunk loads the region around it.
      Camera first = GameClient.activeScene;
      // Moves go through pendingTasks so that they run on the worker thread.
      client.pendingTasks.offer(() -> client.moveTo(GameServer.START_X + 1, GameServer.START_Y));
      // One tile east is local tile 49, at 49 * 128 + 64 = 6336, with loadStage still 2 and the
      // same scene.
      World.waitFor(() -> GameClient.localPlayer.worldX == 49 * 128 + 64);
      assertEquals(2, GameClient.loadStage);
      // Eight tiles east is the next region: mapRegionX grows by 1, baseX grows by 8, and the
      // player is back on local tile 48.
      client.pendingTasks.offer(() -> client.moveTo(GameServer.START_X + 8, GameServer.START_Y));
      World.waitFor(() -> GameClient.activeScene != first && GameClient.loadStage == 2);
      assertEquals((GameServer.START_X >> 3) + 1, GameClient.mapRegionX);
      assertEquals(GameServer.START_X - 40, GameClient.baseX);
      assertEquals(48 * 128 + 64, GameClient.localPlayer.worldX);
    } finally {
      World.stopWorker(client);
      gameServer.stop();
    }
  }

  @Test
  public void aConnectionTheServerDropsEndsTheSessionAsConnectionLost() throws Exception {
    GameServer gameServer = GameServer.start(0);
    GameClient client = new GameClient();
    World.startWorker(client);
    try {
      World.requestLogin(client, "dropped");
      World.waitFor(() -> GameClient.loggedIn);
      assertTrue(GameClient.loggedIn);
      // With the server stopped mid-session, the worker must notice, set loggedIn false and show
      // "Connection lost."
      gameServer.stop();
      World.waitFor(() -> !GameClient.loggedIn);
      assertFalse(GameClient.loggedIn);
      assertEquals("Connection lost.", client.loginMessageLine1);
    } finally {
      World.stopWorker(client);
      gameServer.stop();
    }
  }

  @Test
  public void theWorldMapsTeleportOptionMovesAMemberThroughTheGameServer() throws Exception {
    GameServer gameServer = GameServer.start(0);
    // The member entry is lower case while the login name is capitalised, yet isMembers still
    // holds.
    gameServer.members.add("mapper");
    GameClient client = new GameClient();
    // A desktop's mouse (not Android's touch gestures, which an earlier launcher may have left chosen).
    int platform = SeasonHelper.state;
    // The platform value saved above is set back in finally.
    SeasonHelper.state = 1;
    ObmedexInputProcessor input = new ObmedexInputProcessor(client);
    FrameRenderer.session = input;
    World.startWorker(client);
    try {
      World.requestLogin(client, "Mapper");
      World.waitFor(() -> GameClient.loadStage == 2);
      assertTrue(client.isMembers());
      // Pressing and releasing M opens the world map on the worker.
      input.keyDown(Input.Keys.M);
      input.keyUp(Input.Keys.M);
      World.waitFor(() -> GameClient.worldMap != null);
      WorldMap map = GameClient.worldMap;

      // A right click north-east of the map's centre offers "Teleport to" that tile; a click on its row picks it.
      int d = Math.max(8, map.view.zoom / 2);
      // d is half the zoom, but at least 8. At zoom 30 the click lands 15 logical pixels right of
      // and above the view's centre.
      int x = map.view.originX + map.view.width / 2 + d, y = map.view.originY + map.view.height / 2 - d;
      input.touchDown(px(x), px(y), 0, Input.Buttons.RIGHT);
      input.touchUp(px(x), px(y), 0, Input.Buttons.RIGHT);
      World.waitFor(() -> client.menuOpen);
      assertTrue("the right click opens the menu", client.menuOpen);
      int option = 0;
      while (option < client.menuOptionCount && client.menuActions[option] != 515) option++;
      // The search stops at the option with action 515, which the assertion message calls
      // "Teleport to"; its two arguments are the target tile.
      assertTrue("the menu offers Teleport to", option < client.menuOptionCount);
      int tileX = client.menuArg1[option], tileY = client.menuArg2[option];
      assertTrue(tileX > GameServer.START_X && tileY > GameServer.START_Y);
      // The last option is drawn at the top, so the row for index option sits (count - 1 - option)
      // rows below the title, and + 8 lands inside it. With 3 options, index 2 is at cursorY +
      // MENU_TITLE_HEIGHT + 8.
      int row = client.cursorY + GameClient.MENU_TITLE_HEIGHT + (client.menuOptionCount - 1 - option) * GameClient.MENU_ROW_HEIGHT + 8;
      input.touchDown(px(x), px(row), 0, Input.Buttons.LEFT);
      input.touchUp(px(x), px(row), 0, Input.Buttons.LEFT);

      // The game server moves the player and its position frame takes the client there.
      World.waitFor(() -> Camera.focusTileX + client.baseX == tileX && Camera.focusTileZ + client.baseY == tileY);
      // Once the server's position frame arrives, the focus tile plus the base equals the picked
      // tile.
      assertEquals(tileX, Camera.focusTileX + client.baseX);
      assertEquals(tileY, Camera.focusTileZ + client.baseY);
    } finally {
      // The static state this test changed is put back for the tests that follow.
      World.stopWorker(client);
      FrameRenderer.session = null;
      GameClient.worldMap = null;
      SeasonHelper.state = platform;
      gameServer.stop();
    }
  }

  @Test
  public void aClickBesideTheOpenMenuOnlyClosesIt() {
    GameClient client = new GameClient();
    client.hoverAt(100, 100);
    client.addMenuOption(1712, 0, 3200, 3201, "Get coords");
    // Opens the menu at (100, 100) with its one option.
    client.click(100, 100, 0, true);
    // The top row's height, but to the right of the menu.
    int row = 100 + GameClient.MENU_TITLE_HEIGHT + 8;
    // 40 px past the menu's right edge, at the height of the option row. The click only closes the
    // menu, so no message is written.
    client.click(100 + GameClient.MENU_WIDTH + 40, row, 0, false);
    assertFalse(client.menuOpen);
    assertNull(client.chatMessages[0]);
    client.click(100, 100, 0, true);
    client.click(110, row, 0, false);
    // A click inside the menu on the same row runs the option, which writes its two arguments,
    // 3200 and 3201.
    assertEquals("Coords: 3200 / 3201", client.chatMessages[0]);
  }

  /** Surface pixels of an interface point. */
  static int px(int logical) {
    // Math.round rounds half up: at scale 1.5, 101 becomes 151.5 and then 152. At scale 1.0 the
    // value is unchanged.
    return (int) Math.round(logical * GameClient.scaled);
  }

  @Test
  public void unreachableCacheServerKeepsTheLoadingScreenOnTheError() throws Exception {
    // With the cache server down before the worker starts, its first fetch fails.
    cacheServer.stop();
    // loadingText is static, so clearing it means the wait below sees only text written by this
    // worker.
    GameClient.loadingText = "";
    GameClient client = new GameClient();
    // The client is itself the Runnable, and this starts it without World.startWorker.
    client.workerThread = new Thread(client, "Obmedex-client-worker");
    client.workerThread.start();
    World.waitFor(() -> GameClient.loadingText.startsWith("Error"));
    try {
      assertFalse(client.ready);
      assertTrue(GameClient.loadingText, GameClient.loadingText.startsWith("Error connecting to cache server"));
      // The error leaves the worker loop running; client.stop ends it.
      assertTrue(client.workerRunning);
    } finally {
      client.stop();
    }
  }

  @Test
  public void tickRunsHandedTasksInOrderPastAFailingOne() throws Exception {
    GameClient client = new GameClient();
    // startUp's account-session stage, which every tick drives.
    client.sessionManager = new SessionManager(new AuthServiceClient(14), new SessionStore(0), SystemInfo.installationId,
        new AuthServiceClient(1, client));
    // order records which tasks ran, in sequence.
    StringBuilder order = new StringBuilder();
    client.pendingTasks.offer(() -> order.append('a'));
    // A task that throws is passed over: 'b' still runs after it, and one tick empties the queue.
    client.pendingTasks.offer(() -> { throw new IllegalStateException("task failed"); });
    client.pendingTasks.offer(() -> order.append('b'));
    client.tick();
    assertEquals("ab", order.toString());
    assertTrue(client.pendingTasks.isEmpty());
  }

  @Test
  public void settingsRoundTripAndShortOrBadFilesKeepDefaults() throws Exception {
    GameClient.fpsSetting = 30;
    GameClient.selectedMode = 2;
    GameClient.persistentToggle = true;
    GameClient.allowInput = false;
    // Saves the first set of values and overwrites them in memory; init then reads the saved
    // values back from the file.
    GameClient.saveSettings();
    GameClient.fpsSetting = 60;
    GameClient.selectedMode = 0;
    GameClient.persistentToggle = false;
    GameClient.allowInput = true;
    GameClient.init();
    assertEquals(30, GameClient.fpsSetting);
    assertEquals(2, GameClient.selectedMode);
    assertTrue(GameClient.persistentToggle);
    assertFalse(GameClient.allowInput);

    // A file that ends after the mode keeps the later fields; a mode above 2 falls back to 0.
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(GameClient.settingsFile()))) {
      // Three bytes only, so fields after them are not in the file.
      out.writeByte(45);
      out.writeByte(1);
      out.writeByte(7);
    }
    GameClient.init();
    assertEquals(45, GameClient.fpsSetting);
    assertEquals(0, GameClient.selectedMode);
    // allowInput keeps the false loaded by the previous init, because the file ends before its
    // field.
    assertFalse(GameClient.allowInput);
    // The options are statics: the next clients start with them off and the music on.
    GameClient.persistentToggle = false;
    GameClient.allowInput = true;
  }
}
