package app.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class JsonReaderTest {
    private static JsonReader reader(String text) {
        return new JsonReader(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void walksAShardRecord() throws IOException {
        String hash = "00ff" + "11".repeat(28) + "abcd";
        JsonReader reader = reader(" {\"schema\": 1, \"e\": [[\"k\u00e9\\n\\u0041\", \"" + hash + "\", 7]]} ");
        reader.expect('{');
        assertEquals("schema", reader.readString());
        reader.expect(':');
        assertEquals(1, reader.readInt());
        reader.expect(',');
        assertEquals("e", reader.readString());
        reader.expect(':');
        reader.expect('[');
        reader.expect('[');
        assertEquals("k\u00e9\nA", reader.readString());
        reader.expect(',');
        byte[] out = new byte[34];
        reader.readBytes(2, out);
        assertEquals(0, out[2]);
        assertEquals((byte) 0xff, out[3]);
        assertEquals((byte) 0xcd, out[33]);
        reader.expect(',');
        assertEquals(7, reader.readInt());
        assertFalse(reader.tryConsume(','));
        assertTrue(reader.tryConsume(']'));
        reader.expect(']');
        reader.expect('}');
        reader.skipWhitespace();
        assertEquals(reader.buffer.length, reader.pos);
    }

    @Test
    public void rejectsMalformedTokens() {
        assertThrows(IOException.class, () -> reader("007").readInt());
        assertThrows(IOException.class, () -> reader("2147483648").readInt());
        assertThrows(IOException.class, () -> reader("-1").readInt());
        assertThrows(IOException.class, () -> reader("\"abc").readString());
        assertThrows(IOException.class, () -> reader("\"\\x\"").readString());
        assertThrows(IOException.class, () -> reader("\"a\tb\"").readString());
        assertThrows(IOException.class, () -> reader("\"" + "zz".repeat(32) + "\"").readBytes(0, new byte[32]));
        assertThrows(IOException.class, () -> reader("[").expect('{'));
    }
}
