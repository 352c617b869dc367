/*
 * One node of a JSON tree. type is 1 object, 2 array, 3 string, 4 double, 5 long, 6 boolean, 7 null
 * (the codes DeviceKeyUtil.describeValueKind names). An object's or array's children form a list
 * from child through next; size counts them. Text is read and written through libGDX's JsonReader
 * and JsonValue (JsonParser, toJson).
 */
package app.buffer;

import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;

public class JsonNode {
    public static final int OBJECT = 1;
    public static final int ARRAY = 2;
    public static final int STRING = 3;
    public static final int DOUBLE = 4;
    public static final int LONG = 5;
    public static final int BOOLEAN = 6;
    public static final int NULL = 7;

    /**
     * A code from the constants above. isValue relies on STRING through NULL being the highest
     * codes, 3 to 7, so any new code changes what counts as a value.
     */
    public int type;
    public String name;
    public String stringValue;
    public double doubleValue;
    /**
     * Also holds a boolean node's value as 1 or 0.
     */
    public long longValue;
    public JsonNode child;
    public JsonNode next;
    public JsonNode prev;
    public JsonNode parent;
    /**
     * Counts only the children appended by addChild. A replacement in place leaves it unchanged,
     * and remove lowers it by one.
     */
    public int size;

    /** An empty node of the given type code, e.g. new JsonNode(1) for an object. */
    public JsonNode(int type) {
        this.type = type;
    }

    public JsonNode(String value) {
        // A null string gives a NULL node rather than a STRING node with no text.
        if (value == null) {
            type = NULL;
        } else {
            type = STRING;
            stringValue = value;
        }
    }

    public JsonNode(long value) {
        type = LONG;
        longValue = value;
        // The double field is kept in step so that a LONG node reads the same through either
        // field.
        doubleValue = value;
    }

    public JsonNode(double value) {
        type = DOUBLE;
        doubleValue = value;
        // The cast truncates toward zero, e.g. 2.9 keeps 2 and -2.9 keeps -2.
        longValue = (long) value;
    }

    public JsonNode(boolean value) {
        type = BOOLEAN;
        // Booleans live in longValue as 1 or 0, which asString, asLong and asBoolean read back.
        longValue = value ? 1L : 0L;
    }

    /** The child named name, or null. */
    public JsonNode get(String name) {
        // A linear scan in which the first match wins. Children with a null name, such as array
        // elements, never match.
        for (JsonNode node = child; node != null; node = node.next) {
            if (node.name != null && node.name.equals(name)) return node;
        }
        return null;
    }

    public JsonNode field(String name) {
        return get(name);
    }

    /** The index-th child, or null. */
    public JsonNode getChild(int index) {
        JsonNode node = child;
        while (node != null && index-- > 0) node = node.next;
        return node;
    }

    public JsonNode element(int index) {
        return getChild(index);
    }

    public JsonNode require(String name) {
        JsonNode node = get(name);
        if (node == null) throw new IllegalArgumentException("Named value not found: " + name);
        return node;
    }

    public JsonNode require(int index) {
        JsonNode node = getChild(index);
        if (node == null) throw new IllegalArgumentException("Indexed value not found: " + index);
        return node;
    }

    public String getString(String name) {
        return require(name).asString();
    }

    public String getString(String name, String defaultValue) {
        JsonNode node = get(name);
        // The default covers a missing member, an object or array member, and a member holding
        // JSON null.
        return node == null || !node.isValue() || node.isNull() ? defaultValue : node.asString();
    }

    public String stringField(String name) {
        return getString(name);
    }

    public String stringFieldOr(String name, String defaultValue) {
        return getString(name, defaultValue);
    }

    public int getInt(String name) {
        return require(name).asInt();
    }

    public int intField(String name) {
        return getInt(name);
    }

    /**
     * The default comes first here, unlike getString's order, and the same three cases fall back
     * to it.
     */
    public long getLong(long defaultValue, String name) {
        JsonNode node = get(name);
        return node == null || !node.isValue() || node.isNull() ? defaultValue : node.asLong();
    }

    public int intAt(int index) {
        return require(index).asInt();
    }

    public String stringAt(int index) {
        return require(index).asString();
    }

    /** The "owner_id" member as a long, 0 when absent. */
    public long ownerId() {
        return getLong(0L, "owner_id");
    }

    public boolean isObject() {
        return type == OBJECT;
    }

    public boolean isArray() {
        return type == ARRAY;
    }

    public boolean isString() {
        return type == STRING;
    }

    public boolean isNumber() {
        return type == DOUBLE || type == LONG;
    }

    public boolean isNull() {
        return type == NULL;
    }

    public boolean isValue() {
        return type >= STRING;
    }

    public String asString() {
        switch (type) {
            case STRING:
                return stringValue;
            case DOUBLE:
                // stringValue stays null for numbers built by these constructors, so the number's
                // own text is used.
                return stringValue != null ? stringValue : Double.toString(doubleValue);
            case LONG:
                return stringValue != null ? stringValue : Long.toString(longValue);
            case BOOLEAN:
                return longValue != 0L ? "true" : "false";
            case NULL:
                return null;
            default:
                throw new IllegalStateException("Value cannot be converted to string: " + type);
        }
    }

    /** A value's text; null for an object or array. */
    public String text() {
        return type == OBJECT || type == ARRAY ? null : asString();
    }

    public double asDouble() {
        switch (type) {
            case STRING:
                // Text that is not a number throws NumberFormatException, e.g. "abc".
                return Double.parseDouble(stringValue);
            case DOUBLE:
                return doubleValue;
            case LONG:
                return longValue;
            case BOOLEAN:
                return longValue;
            default:
                throw new IllegalStateException("Value cannot be converted to double: " + type);
        }
    }

    public long asLong() {
        switch (type) {
            case STRING:
                return Long.parseLong(stringValue);
            case DOUBLE:
                // Truncates toward zero and saturates at the long range.
                return (long) doubleValue;
            case LONG:
            case BOOLEAN:
                return longValue;
            default:
                throw new IllegalStateException("Value cannot be converted to long: " + type);
        }
    }

    public int asInt() {
        // A string is parsed straight as an int, so "3000000000" throws. Other types go through
        // asLong and the int cast keeps the low 32 bits, e.g. 4294967297 gives 1.
        return type == STRING ? Integer.parseInt(stringValue) : (int) asLong();
    }

    public boolean asBoolean() {
        switch (type) {
            case STRING:
                // Any text other than "true", ignoring case, is false.
                return stringValue.equalsIgnoreCase("true");
            case DOUBLE:
                return doubleValue != 0.0;
            case LONG:
            case BOOLEAN:
                return longValue != 0L;
            default:
                throw new IllegalStateException("Value cannot be converted to boolean: " + type);
        }
    }

    /** Appends value as the last child; a node already named name is replaced in place. */
    public void addChild(JsonNode value, String name) {
        // The name and parent are set before the lookup, so a replaced node's successor already
        // carries both.
        value.name = name;
        value.parent = this;
        // Unnamed children never replace anything; they are always appended.
        JsonNode old = name == null ? null : get(name);
        if (old != null) {
            // The new node takes over the old one's links and position. size is not changed, and
            // the old node is detached.
            value.prev = old.prev;
            value.next = old.next;
            if (old.prev == null) child = value; else old.prev.next = value;
            if (old.next != null) old.next.prev = value;
            old.prev = old.next = old.parent = null;
            return;
        }
        value.next = null;
        if (child == null) {
            value.prev = null;
            child = value;
        } else {
            // Finds the tail by walking the list, so each append costs time in proportion to the
            // number of children.
            JsonNode last = child;
            while (last.next != null) last = last.next;
            last.next = value;
            value.prev = last;
        }
        size++;
    }

    public void put(JsonNode value, String name) {
        addChild(value, name);
    }

    /** Appends an unnamed child, as an array element. */
    public void add(JsonNode value) {
        addChild(value, null);
    }

    /** Removes the child named name and returns it, or null. */
    public JsonNode remove(String name) {
        JsonNode node = get(name);
        if (node == null) return null;
        // Relinks the neighbours, or moves the head when the removed node was first, then detaches
        // it.
        if (node.prev == null) child = node.next; else node.prev.next = node.next;
        if (node.next != null) node.next.prev = node.prev;
        node.prev = node.next = node.parent = null;
        size--;
        return node;
    }

    /** Compact JSON text of this node. */
    public String toJson() {
        // Builds a libGDX JsonValue tree and writes it with the plain json output type.
        return toValue().toJson(JsonWriter.OutputType.json);
    }

    @Override
    public String toString() {
        return toJson();
    }

    JsonValue toValue() {
        JsonValue value;
        switch (type) {
            case OBJECT:
            case ARRAY:
                value = new JsonValue(type == OBJECT ? JsonValue.ValueType.object : JsonValue.ValueType.array);
                for (JsonNode node = child; node != null; node = node.next) {
                    JsonValue item = node.toValue();
                    // Object members keep their names; array elements are added without one.
                    if (type == OBJECT) value.addChild(node.name, item); else value.addChild(item);
                }
                return value;
            case STRING:
                return new JsonValue(stringValue);
            case DOUBLE:
                // Any stored text form is handed to libGDX along with the number.
                return new JsonValue(doubleValue, stringValue);
            case LONG:
                return new JsonValue(longValue, stringValue);
            case BOOLEAN:
                return new JsonValue(longValue != 0L);
            default:
                // NULL, and any code outside 1 to 6, writes as JSON null.
                return new JsonValue(JsonValue.ValueType.nullValue);
        }
    }

    static JsonNode of(JsonValue value) {
        JsonNode node;
        switch (value.type()) {
            case object:
            case array:
                node = new JsonNode(value.isObject() ? OBJECT : ARRAY);
                for (JsonValue item = value.child; item != null; item = item.next) {
                    // Built recursively through addChild, so an object with a repeated name keeps
                    // only the last value, at the first one's position. Array items pass a null
                    // name and are all kept.
                    node.addChild(of(item), value.isObject() ? item.name : null);
                }
                return node;
            case stringValue:
                return new JsonNode(value.asString());
            case doubleValue:
                return new JsonNode(value.asDouble());
            case longValue:
                return new JsonNode(value.asLong());
            case booleanValue:
                return new JsonNode(value.asBoolean());
            default:
                // JSON null, and any other libGDX type, becomes a NULL node.
                return new JsonNode(NULL);
        }
    }
}
