package com.alrevia.obmedex.client.model.entity;

import static com.alrevia.obmedex.client.model.definition.DefinitionDecodeTest.config;
import static com.alrevia.obmedex.client.model.definition.DefinitionDecodeTest.table;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import app.io.ByteReader;
import com.alrevia.obmedex.client.model.definition.NpcDefinition;

import org.junit.Test;

/** The game server's NPC list (frame 5) as the client reads it into its NPC slots. */
public class NpcListTest {
  @Test
  public void listedSlotsHoldTheirNpcOnItsTileAndTheOthersAreEmptied() throws Exception {
    // NPC 0 is two tiles wide, NPC 1 one.
    NpcDefinition.load(config("npc.dat", table("s:2", 1, 1, "s:0", 12, 2, 0, 1, 1, "s:1", 0)));
    NPC[] npcs = new NPC[16];
    NPC stale = npcs[9] = new NPC();
    // The scene starts at world tile 3000, 3000.
    NPC.readNpcs(new ByteReader(table("s:2", "s:5", "s:0", "s:3010", "s:3020", "s:7", "s:1", "s:3001", "s:3002")), npcs, 3000, 3000);
    NPC wide = npcs[5];
    assertEquals(0, wide.definition.id);
    assertEquals(10, wide.historyX[0]);
    assertEquals(20, wide.historyY[0]);
    // A two-tile NPC stands at the middle of its two tiles.
    assertEquals(10 * 128 + 128, wide.worldX);
    assertEquals(1 * 128 + 64, npcs[7].worldX);
    assertNull(npcs[9]);
    assertNotSame(stale, npcs[5]);

    // Next list: the same NPC 0 moved a tile (it stays, keeping its state); slot 7 now holds an NPC 0.
    NPC one = npcs[7];
    NPC.readNpcs(new ByteReader(table("s:2", "s:5", "s:0", "s:3011", "s:3020", "s:7", "s:0", "s:3001", "s:3002")), npcs, 3000, 3000);
    assertSame(wide, npcs[5]);
    assertEquals(11, wide.historyX[0]);
    assertNotSame(one, npcs[7]);
    assertEquals(0, npcs[7].definition.id);

    // An empty list empties every slot.
    NPC.readNpcs(new ByteReader(table("s:0")), npcs, 3000, 3000);
    assertNull(npcs[5]);
    assertNull(npcs[7]);
  }
}
