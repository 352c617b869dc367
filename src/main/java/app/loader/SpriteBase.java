/*
 * Common base of what the client draws and keeps in linked lists: sprites and renderable
 * entities. A node of a circular list (ListHead), so a sprite or an entity can be queued and
 * unlinked without a wrapper.
 */
package app.loader;

public class SpriteBase extends ListHead {
}
