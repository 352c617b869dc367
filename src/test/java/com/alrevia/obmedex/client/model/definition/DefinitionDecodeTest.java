/*
 * Builds config tables byte by byte, packs each into a one-entry archive and checks what the item,
 * NPC, loc, identity kit and bit variable loaders make of them. Each table starts with an entry
 * count (a short, or an int for identity kits), followed by the entries one after another. For
 * items, NPCs, locs and kits, each entry is a run of opcodes with their operands, ended by opcode
 * 0. Bit variable entries are fixed records with no opcodes. Loading and reading back both go
 * through static members, so each test loads its own table before checking it.
 */
package com.alrevia.obmedex.client.model.definition;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.loader.Archive;
import config.BitVariable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

import org.junit.Test;
import standin.CacheServer;

/** The config archive's opcode tables (items, NPCs, locs, identity kits, bit variables) as their loaders decode them. */
public class DefinitionDecodeTest {
    /** Writes bytes, shorts (as "s:" values), ints ("i:") and text ("t:", ended by byte 10). */
    public static byte[] table(Object... values) throws IOException {
        // DataOutputStream writes shorts and ints big-endian, high byte first.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The prefix of each value picks its width. A plain Integer is written as its low byte, so
        // -5 goes out as 0xFB. A plain value that is not an Integer fails with ClassCastException.
        for (Object value : values) {
            String text = value.toString();
            if (text.startsWith("s:")) {
                // writeShort keeps only the low 16 bits, so "s:65535" becomes FF FF and "s:-8"
                // becomes FF F8. The item and loc assertions show 65535 read back as -1.
                out.writeShort(Integer.parseInt(text.substring(2)));
            } else if (text.startsWith("i:")) {
                out.writeInt(Integer.parseInt(text.substring(2)));
            } else if (text.startsWith("t:")) {
                // writeBytes drops the high byte of each char. The appended newline is the byte 10
                // that ends a string.
                out.writeBytes(text.substring(2) + "\n");
            } else {
                out.writeByte((Integer) value);
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Packs the single named file through CacheServer.archive and opens the result as an Archive,
     * which the loaders take.
     */
    public static Archive config(String name, byte[] data) throws IOException {
        return new Archive(CacheServer.archive(Map.of(name, data)));
    }

    @Test
    public void itemsAreDecodedOnLookupFromTheirOpcodes() throws IOException {
        // Two items: the first sets models, recolours, links and stack variants; the second sets
        // only a name.
        ItemDefinition.load(config("obj.dat", table("s:2",
                1, "s:7", 2, "t:Coins", 23, "s:65535", 25, "s:9", 40, 1, "s:100", "s:200",
                97, "s:1", 98, "s:65535", 100, 2, "s:1", "s:2", "s:1", "s:5", 0,
                2, "t:Noted", 0)));
        // Nothing is decoded until asked for, so a look-up with false on an item not yet decoded
        // gives null.
        assertNull(ItemDefinition.lookup(0, false));
        ItemDefinition coins = ItemDefinition.lookup(0, true);
        assertEquals("Coins", coins.name);
        assertEquals(7, coins.inventoryModelId);
        // A model short of 65535 reads back as -1.
        assertEquals(-1, coins.maleModelId);
        assertEquals(9, coins.femaleModelId);
        assertArrayEquals(new int[] { 100 }, coins.recolorFrom);
        assertArrayEquals(new int[] { 200 }, coins.recolorTo);
        assertEquals(1, coins.linkedId);
        assertEquals(-1, coins.templateId);
        // After opcode 100 comes a count of 2, then id-amount short pairs (1, 2) and (1, 5). These
        // split into the two arrays.
        assertArrayEquals(new int[] { 1, 1 }, coins.stackIds);
        assertArrayEquals(new int[] { 2, 5 }, coins.stackAmounts);
        // Once decoded, the definition is kept, and later look-ups return the same object.
        assertSame(coins, ItemDefinition.lookup(0, false));
        assertEquals("Noted", ItemDefinition.lookup(1, true).name);
        // Index 2 is past the count of 2, and -1 is below 0, so both give null.
        assertNull(ItemDefinition.lookup(2, true));
        assertNull(ItemDefinition.lookup(-1, true));
    }

    @Test
    public void anUnknownOpcodeRefusesTheWholeTableAtLoad() throws IOException {
        String[] names = { "obj.dat", "npc.dat", "loc.dat" };
        for (int i = 0; i < names.length; i++) {
            // Entry 0 is empty (just opcode 0). Entry 1 opens with 99, which none of the three
            // loaders knows, so the error names entry 1.
            Archive archive = config(names[i], table("s:2", 0, 99, 0));
            try {
                if (i == 0) {
                    ItemDefinition.load(archive);
                } else if (i == 1) {
                    NpcDefinition.load(archive);
                } else {
                    LocDefinition.load(archive);
                }
                fail(names[i] + " was accepted");
            } catch (IllegalArgumentException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().endsWith("1: unknown opcode 99"));
            }
        }
    }

    @Test
    public void npcVariantsResolveToTheFirstThatExists() throws IOException {
        // Entry 0 gives models, size, a varbit short (65535, so -1), a config short (3), a count
        // of 3 and three variant ids. Entry 1 has only a name. Entry 2 has a name and one head
        // model.
        NpcDefinition.load(config("npc.dat", table("s:3",
                1, 2, "s:4", "s:5", 12, 2, 77, "s:65535", "s:3", 3, "s:65535", "s:9", "s:2", 107, 0,
                2, "t:Unused", 0,
                2, "t:Shown", 60, 1, "s:8", 0)));
        NpcDefinition npc = NpcDefinition.forId(0);
        assertArrayEquals(new int[] { 4, 5 }, npc.modelIds);
        assertEquals(2, npc.size);
        assertEquals(-1, npc.varbitId);
        assertEquals(3, npc.configId);
        assertFalse(npc.cacheable);
        assertArrayEquals(new int[] { -1, 9, 2 }, npc.variants);
        // -1 is skipped and 9 is not in the table.
        assertEquals("Shown", npc.resolveBase().name);
        assertArrayEquals(new int[] { 8 }, NpcDefinition.forId(2).headModelIds);
        // Entry 1 lists no variants, so it resolves to nothing.
        assertNull(NpcDefinition.forId(1).resolveBase());
    }

    @Test
    public void locsTakeShapesScalesCollisionAndMorphs() throws IOException {
        // Entry 0 lists models with shapes (11 as shape 0, 12 as shape 4). Entry 1 lists one model
        // (13) with no shape.
        LocDefinition.load(config("loc.dat", table("s:2",
                1, 2, "s:11", 0, "s:12", 4, 14, 2, 74, 24, "s:65535", 29, -5, 65, "s:64", 70, "s:-8",
                77, "s:1", "s:65535", 2, "s:65535", "s:1", 90, 94, 0,
                5, 1, "s:13", 19, 1, 0)));
        LocDefinition wall = LocDefinition.forId(0);
        assertArrayEquals(new int[] { 11, 12 }, wall.modelIds);
        assertEquals(2, wall.sizeX);
        assertFalse(wall.unClippable);
        assertFalse(wall.wallShadow);
        assertEquals(-1, wall.animationId);
        assertEquals(-5, wall.ambient);
        assertEquals(64, wall.scaleX);
        // Operands are signed: the byte -5 (0xFB) and the short -8 (0xFFF8) read back negative,
        // while the scale of 64 stays positive.
        assertEquals(-8, wall.offsetX);
        assertEquals(1, wall.varbitId);
        assertEquals(-1, wall.configId);
        assertTrue(LocDefinition.adjustsForBridge(0));
        assertTrue(LocDefinition.isSyntheticId(0));
        // Types 5-8 are drawn with the shape-4 model; type 10 has none here.
        assertTrue(wall.hasModelType(0));
        assertTrue(wall.hasModelType(7));
        assertFalse(wall.hasModelType(10));
        // After varbit 1 and config -1, the morph list is -1 then 1, and the morph that resolves
        // is the loc with id 1.
        LocDefinition morph = wall.getMorph();
        assertEquals(1, morph.id);
        // Models listed without shapes serve shape 10 and type 11 only.
        assertTrue(morph.hasModelType(11));
        assertFalse(morph.hasModelType(0));
        assertTrue(morph.blocksWalk());
        // Only ids 0 and 1 exist in this table.
        assertNull(LocDefinition.forId(2));
    }

    @Test
    public void identityKitsReadIntModelsAndSlotZeroIsFixedAfterEachKit() throws IOException {
        // Here the count and model ids are ints, so 70000, which would not fit in a short,
        // survives.
        IdentityKit2.load(config("idk.dat", table("i:2",
                1, 4, 2, 2, "i:70000", "i:5", 3, 41, "i:11", 51, "i:22", 40, "i:1", 62, "i:9", 0,
                1, 0, 0)));
        assertEquals(2, IdentityKit2.count);
        IdentityKit2 kit = IdentityKit2.definitions[0];
        assertEquals(4, kit.bodyPart);
        assertArrayEquals(new int[] { 70000, 5 }, kit.modelIds);
        assertTrue(kit.female);
        assertArrayEquals(new int[] { 9 }, kit.getEquippedIds());
        // The second kit sets only its body part, so it has no models and an empty equipped list.
        assertNull(IdentityKit2.definitions[1].modelIds);
        assertEquals(0, IdentityKit2.definitions[1].getEquippedIds().length);
        // The second kit's constructor cleared the shared attributes; the fixed pair is set again.
        assertEquals(55232, IdentityKit2.attributeIds[0]);
        assertEquals(6798, IdentityKit2.attributeValues[0]);
        assertEquals(0, IdentityKit2.attributeIds[1]);
    }

    @Test
    public void bitVariablesNameTheirConfigAndBitRange() throws IOException {
        // Each record is a short config index, then a low-bit byte and a high-bit byte.
        BitVariable.load(config("varbit.dat", table("s:2", "s:7", 3, 5, "s:600", 0, 31)));
        assertEquals(2, BitVariable.definitions.length);
        assertEquals(7, BitVariable.definitions[0].settingIndex);
        assertEquals(3, BitVariable.definitions[0].lowBit);
        assertEquals(5, BitVariable.definitions[0].highBit);
        // The second record spans bits 0 to 31.
        assertEquals(600, BitVariable.definitions[1].settingIndex);
        assertEquals(31, BitVariable.definitions[1].highBit);
    }
}
