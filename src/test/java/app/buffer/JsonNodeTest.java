/*
 * Tests JsonParser and JsonNode. It parses objects holding numbers, booleans, doubles, arrays,
 * escaped strings and nulls, reads their children through the child and next links, and
 * round-trips them through toJson. It also checks in-place replacement of named members, removal,
 * typed getters with defaults, and the exceptions for absent keys, wrong types and truncated
 * input.
 */
package app.buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JsonNodeTest {
    @Test
    public void parsesAndWritesBackAJournalEntry() {
        // After Java unescaping, the JSON text holds the escapes \" and \n, which the asserts
        // expect decoded.
        JsonNode root = new JsonParser().parse(
                "{\"owner_id\":42,\"sealed\":false,\"ratio\":0.5,\"errors\":[\"a\\\"b\",null],\"note\":\"x\\ny\"}");
        assertTrue(root.isObject());
        assertEquals(5, root.size);
        assertEquals(42L, root.ownerId());
        assertFalse(root.get("sealed").asBoolean());
        assertEquals(JsonNode.DOUBLE, root.get("ratio").type);
        JsonNode errors = root.get("errors");
        assertEquals(2, errors.size);
        assertEquals("a\"b", errors.child.asString());
        assertTrue(errors.child.next.isNull());
        assertEquals("x\ny", root.getString("note"));

        // Parsing the serialized text again and comparing both serializations shows the escapes
        // are written back out.
        JsonNode copy = new JsonParser().parse(root.toJson());
        assertEquals(root.toJson(), copy.toJson());
        assertEquals("a\"b", copy.get("errors").getChild(0).asString());
    }

    @Test
    public void addChildReplacesANamedMemberInPlace() {
        JsonNode node = new JsonNode(JsonNode.OBJECT);
        node.addChild(new JsonNode(0L), "owner_id");
        node.addChild(new JsonNode("v"), "level");
        // A second owner_id replaces the first where it stood: the size stays 2 and owner_id is
        // still the first child.
        node.addChild(new JsonNode(7L), "owner_id");
        assertEquals(2, node.size);
        assertEquals(7L, node.ownerId());
        assertEquals("owner_id", node.child.name);

        JsonNode array = new JsonNode(JsonNode.ARRAY);
        array.add(new JsonNode(1L));
        array.add(new JsonNode(2L));
        assertEquals("[1,2]", array.toJson());

        assertEquals("v", node.remove("level").asString());
        assertNull(node.remove("level"));
        assertEquals(1, node.size);
        assertEquals("{\"owner_id\":7}", node.toJson());
    }

    @Test
    public void missingValuesGiveTheirDefaultsAndMalformedOnesThrow() {
        JsonNode node = new JsonParser().parse("{\"created_ms\":\"12\",\"gone\":null}");
        assertEquals(0L, new JsonNode(JsonNode.OBJECT).ownerId());
        // The string "12" is read as the long 12; a member that is JSON null gives the default
        // passed in.
        assertEquals(12L, node.getLong(0L, "created_ms"));
        assertEquals(-1L, node.getLong(-1L, "gone"));
        assertEquals("d", node.getString("gone", "d"));
        // Without a default, an absent key throws; asLong on an object node throws
        // IllegalStateException, and text() on one gives null.
        assertThrows(IllegalArgumentException.class, () -> node.getString("absent"));
        assertThrows(IllegalStateException.class, () -> node.asLong());
        assertNull(node.text());
        assertThrows(RuntimeException.class, () -> new JsonParser().parse("{\"a\":"));
    }
}
