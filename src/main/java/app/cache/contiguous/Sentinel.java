/*
 * The other build's name for a linked-list node that also carries a hash key: what it draws and
 * keeps in lists (renderable entities, sprites) and the entries of SessionStore's hashed lists.
 * The links and unlink are SpriteBase's (a ListHead); key is the hash the entry is filed under. A
 * node whose next and prev point to itself is the head of an empty list.
 */
package app.cache.contiguous;

import app.loader.SpriteBase;

public class Sentinel extends SpriteBase {
    public long key;
}
