/*
 * Reads JSON text into a JsonNode tree through libGDX's JsonReader. Text that is not JSON throws
 * libGDX's SerializationException, a RuntimeException.
 */
package app.buffer;

import com.badlogic.gdx.utils.JsonReader;

public final class JsonParser {
    public JsonNode parse(String text) {
        return JsonNode.of(new JsonReader().parse(text));
    }
}
