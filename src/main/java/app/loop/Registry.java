/*
 * Holds one global list, shared by all users, starting with room for eight.
 */
package app.loop;

import java.util.ArrayList;

public abstract class Registry {
    public static final ArrayList entries = new ArrayList(8);
}
