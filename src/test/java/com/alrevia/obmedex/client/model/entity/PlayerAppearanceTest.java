package com.alrevia.obmedex.client.model.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import animation.AnimationSequence;
import app.io.ByteReader;
import app.journal.ModelData;
import com.alrevia.obmedex.client.model.definition.IdentityKit2;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** A player's appearance record as the game server sends it, and the body rules built on it. */
public class PlayerAppearanceTest {

  /** A record: male, an item (1040) with its colour byte in slot 3, a kit (261) in slot 4. */
  private static byte[] record(String name, int[] extras, int trailing) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(0); // gender
    out.write(0); // body type
    out.write(0); // colour set
    for (int slot = 0; slot < 14; slot++) {
      if (slot == 3) {
        out.write(0x04);
        out.write(0x10);
        out.write(7); // item colour
      } else if (slot == 4) {
        out.write(0x01);
        out.write(0x05);
      } else {
        out.write(0);
      }
    }
    int[] colours = {2, 1, 9, 0, 1};
    for (int colour : colours) out.write(colour);
    int[] anims = {65535, 808, 819, 820, 821, 822, 824};
    for (int anim : anims) {
      out.write(anim >> 8);
      out.write(anim);
    }
    for (char c : name.toCharArray()) out.write(c);
    out.write(10);
    out.write(100); // combat appearance length
    out.write(0);
    out.write(3); // skill level
    for (int b : extras) out.write(b);
    for (int i = 0; i < trailing; i++) out.write(0);
    return out.toByteArray();
  }

  @Test
  public void decodesRecordAndKeysTheBody() {
    Player player = new Player();
    long before = player.lastAppearanceHash;
    player.decodeAppearance(new ByteReader(record("big_name", new int[] {0}, 0)));

    assertTrue(player.appearanceLoaded);
    assertEquals(1040, player.equipmentIds[3]);
    assertEquals(261, player.equipmentIds[4]);
    assertEquals(0, player.equipmentIds[5]);
    // A colour index past its option list falls back to 0.
    assertEquals(0, player.kitColors[2]);
    assertEquals(2, player.kitColors[0]);
    assertEquals(-1, player.healthValue);
    assertEquals(819, player.walkAnim);
    assertEquals("Big Name", player.displayName);
    assertEquals(3, player.skillLevel);
    assertEquals(100, player.activeAppearanceLength);
    assertEquals(before, player.previousHash);
    assertEquals(player.computeAppearanceHash(-1, -1), player.lastAppearanceHash);
    // No body is built yet, so there is still no complete body to fall back on.
    assertEquals(0L, player.cachedModelHash);
  }

  @Test
  public void rejectsRecordsWithATrailingByteOrACombatTailThatDoesNotAddUp() {
    int[][] extras = {
      {0}, // followed by a trailing byte
      {1, 1, 90, 20}, // base + extra != combat length
      {1, 2, 90, 10}, // unknown extra type
      {2}, // unknown extras count
    };
    for (int i = 0; i < extras.length; i++) {
      Player player = new Player();
      try {
        player.decodeAppearance(new ByteReader(record("ann", extras[i], i == 0 ? 1 : 0)));
        fail("record " + i + " was accepted");
      } catch (IllegalArgumentException expected) {
        assertFalse(player.appearanceLoaded);
      }
    }
    Player split = new Player();
    split.decodeAppearance(new ByteReader(record("ann", new int[] {1, 1, 90, 10}, 0)));
    assertTrue(split.hasExtraAppearance);
    assertEquals(90, split.activeAppearanceLength);
    assertEquals(10, split.extraAppearanceLength);
  }

  @Test
  public void aNewRecordWaitsForTheBodyBeingBuiltFromTheOldOne() throws InterruptedException {
    Player player = new Player();
    player.decodeAppearance(new ByteReader(record("ann", new int[] {0}, 0)));
    player.skipModelDraw = true;
    AnimationSequence[] sequences = AnimationSequence.sequences;
    AnimationSequence.sequences = new AnimationSequence[0];
    Player.bodyModelCache.put(new ModelData(), player.lastAppearanceHash);
    Thread build = new Thread(() -> player.buildModel(false));
    Thread decode = new Thread(() -> player.decodeAppearance(new ByteReader(record("bob", new int[] {0}, 0))));
    try {
      synchronized (Player.bodyModelCache) {
        // The build stops at its body look-up, the old record's hash in hand.
        build.start();
        while (build.getState() != Thread.State.BLOCKED) Thread.sleep(1);
        decode.start();
        decode.join(200);
        assertTrue(decode.isAlive());
      }
      build.join();
      decode.join();
      assertEquals("Bob", player.displayName);
    } finally {
      AnimationSequence.sequences = sequences;
    }
  }

  @Test
  public void overridesReachOnlyHeldSlotsAndTheHash() {
    Player player = new Player();
    player.decodeAppearance(new ByteReader(record("ann", new int[] {0}, 0)));
    assertEquals(1100, player.resolveEquipment(3, 1100, -1));
    assertEquals(1040, player.resolveEquipment(3, -1, 1100));
    assertEquals(1100, player.resolveEquipment(5, -1, 1100));
    assertEquals(player.lastAppearanceHash, player.computeAppearanceHash(-1, -1));
    assertNotEquals(player.lastAppearanceHash, player.computeAppearanceHash(-1, 1100));

    // Slot 6 set while slot 4 holds no kit is drawn as the fixed jaw kit.
    player.equipmentIds[6] = 300;
    assertEquals(300, player.resolveEquipment(6, -1, -1));
    player.equipmentIds[4] = 0;
    IdentityKit2.definitions = null;
    assertEquals(256 + 614, player.resolveEquipment(6, -1, -1));
    // A kit table too short for it gives the lower jaw kit.
    IdentityKit2.definitions = new IdentityKit2[100];
    assertEquals(256 + 26, player.resolveEquipment(6, -1, -1));
  }
}
