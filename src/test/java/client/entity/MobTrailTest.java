/*
 * Drives an NPC through updatePositionInternal, moveInDirection and appendCurrentFrame. The tests
 * check the tile trail that these methods keep newest-first in historyX, historyY and isTeleport,
 * along with the fine worldX position. The hit-mark test switches the static
 * GameClient.stackHitMarks flag to compare capped marks with stacked marks, and restores the flag
 * afterwards.
 */
package client.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.journal.GameClient;
import com.alrevia.obmedex.client.model.entity.NPC;

import org.junit.Test;

/** A mob's tile trail and hit marks, through NPC (the plainest Mob). */
public class MobTrailTest {

  @Test
  public void walksStepsAndSnapsLongJumps() {
    NPC npc = new NPC();
    // Tile 10 maps to 10×128+64 = 1344, the centre of the tile.
    npc.updatePositionInternal(10, 10, true, false);
    assertEquals(1344, npc.worldX);
    npc.moveInDirection(2, false); // north-east
    npc.moveInDirection(6, true); // south, teleported
    // Moving north-east from (10,10) reaches (11,11), and the teleported step south reaches
    // (11,10). Index 0 holds the newest step.
    assertEquals(2, npc.stepCount);
    assertEquals(11, npc.historyX[0]);
    assertEquals(10, npc.historyY[0]);
    assertTrue(npc.isTeleport[0]);
    assertEquals(11, npc.historyX[1]);
    assertEquals(11, npc.historyY[1]);
    assertFalse(npc.isTeleport[1]);

    // Nine tiles away is not walked: the trail collapses to the destination.
    npc.updatePositionInternal(20, 10, false, true);
    // A jump from x 11 to 20 spans 9 tiles. It clears the trail and snaps worldX to 20×128+64 =
    // 2624.
    assertEquals(0, npc.stepCount);
    assertEquals(20 * 128 + 64, npc.worldX);

    // A region shift moves the trail and the fine position by whole tiles.
    npc.offsetX = 8;
    // An offset of 8 moves x 20 back to 12 and worldX to 12×128+64 = 1600, and the offset is reset
    // once used.
    npc.appendCurrentFrame(true);
    assertEquals(12, npc.historyX[0]);
    assertEquals(12 * 128 + 64, npc.worldX);
    assertEquals(0, npc.offsetX);
  }

  @Test
  public void trailIsCappedAt24Steps() {
    NPC npc = new NPC();
    npc.updatePositionInternal(50, 50, true, false);
    // Each step in direction 4 adds one to x, so thirty steps from 50 end at 80.
    for (int i = 0; i < 30; i++) npc.moveInDirection(4, false);
    assertEquals(24, npc.stepCount);
    assertEquals(80, npc.historyX[0]);
    // Only 24 steps are counted, but index 24 still holds a position: 80−24 = 56.
    assertEquals(56, npc.historyX[24]);
  }

  @Test
  public void hitMarksKeepFourOrStack() {
    NPC npc = new NPC();
    // Without stacking, five marks keep four, and the first one left is the mark added second
    // (damage 11), so the oldest is dropped.
    GameClient.stackHitMarks = false;
    for (int i = 0; i < 5; i++) npc.addHitMark(i, 10 + i, 1000);
    assertEquals(4, npc.damageSplats.size());
    assertEquals(11, npc.damageSplats.getFirst().x);
    assertEquals(1070, npc.damageSplats.getFirst().getDelay());

    NPC stacked = new NPC();
    GameClient.stackHitMarks = true;
    try {
      // Three identical marks all stay. Their delays grow mark by mark (1120, 1143, 1189), and the
      // third mark's direction and y also differ.
      for (int i = 0; i < 3; i++) stacked.addHitMark(0x13, 5, 1000);
    } finally {
      // The static flag is reset in finally so that later tests see the default even if this one
      // fails.
      GameClient.stackHitMarks = false;
    }
    assertEquals(3, stacked.damageSplats.size());
    assertEquals(1120, stacked.damageSplats.get(0).getDelay());
    assertEquals(1143, stacked.damageSplats.get(1).getDelay());
    assertEquals(1189, stacked.damageSplats.get(2).getDelay());
    assertEquals(1, stacked.damageSplats.get(2).direction);
    assertEquals(3, stacked.damageSplats.get(2).y);
  }
}
