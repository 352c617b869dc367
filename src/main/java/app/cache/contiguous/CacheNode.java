/*
 * Head of one bucket of SessionStore's hashed lists: a circular list that starts empty, linked to
 * itself, and that insertEntry adds entries to at the tail.
 */
package app.cache.contiguous;

public class CacheNode extends Sentinel {
}
