package com.alrevia.obmedex.client.model.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.input.ObmedexRuntime;
import app.input.SystemInfo;
import app.journal.GameClient;
import app.journal.ModelData;
import app.scene.World;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.CacheServer;
import standin.GameServer;

/** The local player's body: its appearance from the game server, its kits from the config archive, its models fetched. */
@RunWith(RobolectricTestRunner.class)
public class PlayerBodyTest {
  @Test
  public void theLocalPlayersBodyIsBuiltFromItsKitsOnceTheirModelsAreFetched() throws Exception {
    CacheServer cache = CacheServer.start(0);
    GameServer game = GameServer.start(0);
    ObmedexRuntime.baseDir = Files.createTempDirectory("obmedex").toFile();
    SystemInfo.initialize();
    GameClient client = World.startWorker(new GameClient());
    try {
      long deadline = System.currentTimeMillis() + 20_000L;
      GameClient.localPlayer = null;
      World.requestLogin(client, "builder");
      while ((GameClient.localPlayer == null || !GameClient.localPlayer.appearanceLoaded)
          && System.currentTimeMillis() < deadline) {
        Thread.sleep(10L);
      }
      Player player = GameClient.localPlayer;
      assertNotNull(player);
      assertTrue(player.appearanceLoaded);
      assertEquals("Builder", player.displayName);
      // The renderer's part: it asks for the model every frame, and the first asks fetch the kits' models.
      ModelData body = player.getRenderModel();
      while ((body == null || body.vertexCount == 0) && System.currentTimeMillis() < deadline) {
        Thread.sleep(20L);
        body = player.getRenderModel();
      }
      assertNotNull(body);
      // Seven kits, each one placeholder box of 8 corners and 12 triangles.
      assertEquals(7 * 8, body.vertexCount);
      assertEquals(7 * 12, body.triangleCount);
    } finally {
      World.stopWorker(client);
      GameClient.localPlayer = null;
      game.stop();
      cache.stop();
    }
  }
}
