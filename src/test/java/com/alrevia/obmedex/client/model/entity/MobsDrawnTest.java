package com.alrevia.obmedex.client.model.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import app.journal.GameClient;
import app.journal.ServerConnection;
import app.scene.World;
import com.alrevia.obmedex.client.render.terrain.TerrainRenderer;
import com.alrevia.obmedex.client.render.terrain.TerrainRenderer.Submission;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.GameServer;

/** The players and NPCs in the world: the game server's NPC list fills the slots, each frame's entity pass draws them. */
@RunWith(RobolectricTestRunner.class)
public class MobsDrawnTest {
  @Test
  public void theLocalPlayerAndTheNpcNearItAreDrawnWhereTheyStand() throws Exception {
    try (World world = new World().enter()) {
      world.frames(() -> drawn(1) != null && drawn(2) != null);
      // The stand-in's NPC 0 stands in slot 0, two tiles east of the start tile.
      NPC npc = world.client.npcs[0];
      assertNotNull(npc);
      assertEquals(0, npc.definition.id);
      Submission body = drawn(1);
      Submission npcBody = drawn(2);
      assertNotNull(body);
      assertNotNull(npcBody);
      // Each at the middle of its tile (128 units a tile).
      assertEquals((GameServer.START_X - GameClient.baseX) * 128 + 64, body.x);
      assertEquals((GameServer.START_Y - GameClient.baseY) * 128 + 64, body.z);
      assertEquals(body.x + 256, npcBody.x);
      assertEquals(body.z, npcBody.z);
    }
  }

  @Test
  public void anotherPlayerOnlineIsShownBesideTheLocalPlayer() throws Exception {
    try (World world = new World().enter()) {
      ServerConnection other = new ServerConnection();
      try {
        assertEquals(2, other.login("Bob", "secret", "", false, ""));
        world.frames(() -> drawCount(1) == 2);
        Player bob = world.client.players[other.playerIndex];
        assertNotNull(bob);
        assertEquals("Bob", bob.displayName);
        assertEquals(2, drawCount(1));
        // Bob leaves: his slot is emptied and one player is drawn again.
        other.close();
        world.frames(() -> world.client.players[other.playerIndex] == null);
        world.frames(2);
        assertEquals(1, drawCount(1));
      } finally {
        other.close();
      }
    }
  }

  private static int drawCount(int kind) {
    int count = 0;
    List<Object> draws = new ArrayList<>(TerrainRenderer.opaqueDraws);
    draws.addAll(TerrainRenderer.translucentDraws);
    for (Object draw : draws) {
      if (((Submission) draw).model.sceneIndex == kind) count++;
    }
    return count;
  }

  /** The last frame's draw of a mob model of the kind (1 player, 2 NPC), or null. */
  private static Submission drawn(int kind) {
    List<Object> draws = new ArrayList<>(TerrainRenderer.opaqueDraws);
    draws.addAll(TerrainRenderer.translucentDraws);
    for (Object draw : draws) {
      if (((Submission) draw).model.sceneIndex == kind) return (Submission) draw;
    }
    return null;
  }
}
