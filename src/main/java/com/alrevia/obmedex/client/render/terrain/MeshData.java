/*
 * Holds read-only views of a keyed set of scene nodes and their keys, with a count, a stamp and
 * the MeshSlot captured for them. The stamp is the base stamp plus a caller-given delta. When
 * hashing is requested, the constructor feeds each key in ascending order, then its node's
 * serialized geometry, into a SessionStore digest. It finishes the digest only if every present
 * node serialized.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.encoding.SessionStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Immutable view over the mesh entries plus their mesh-state stamp. */
public final class MeshData {
  public final Map entries;
  public final MeshSlot slot;
  public final Set keys;
  public final boolean hashed;
  public final long baseStamp;
  public final int count;
  private final Object tag;
  public final long stamp;

  public MeshData(
      LinkedHashMap values,
      LinkedHashSet sortedKeys,
      boolean hashed,
      long stampBase,
      int keyCount,
      Object tag,
      long stampDelta,
      MeshSlot slot) {
    // Wraps rather than copies, so later changes to the caller's map or set show through these
    // views.
    this.entries = Collections.unmodifiableMap(values);
    this.slot = slot;
    this.keys = Collections.unmodifiableSet(sortedKeys);
    this.hashed = hashed;
    this.baseStamp = stampBase;
    this.count = keyCount;
    this.tag = tag;
    // For example, a base of 100 and a delta of 5 give a stamp of 105.
    this.stamp = stampBase + stampDelta;

    // Hash each key with its serialized geometry snapshot in sorted key
    // order; a missing snapshot stops hashing.
    SessionStore md = new SessionStore(6);
    ArrayList sorted = new ArrayList(sortedKeys);
    // Sorting makes the digest independent of insertion order. The keys must be Long, or the cast
    // in the loop fails.
    Collections.sort(sorted); // Long natural ordering = primitive long ordering
    if (hashed) {
      for (Long key : (ArrayList<Long>) sorted) {
        md.writeLong(key);
        SceneNode rs = (SceneNode) values.get(key);
        if (rs == null) {
          // A missing node still contributes its key followed by 0, so absent and present keys
          // feed different input.
          md.writeLong(0L);
          continue;
        }
        byte[] snapshot = StaticAreaMesh.serializeGeometry(new BuildSnapshot(rs.cachedSnapshot, null));
        if (snapshot == null) {
          hashed = false;
          break;
        }
        // The snapshot length goes in before its bytes, so two snapshots split at different points
        // give different input.
        md.writeInt(snapshot.length);
        md.flush();
        ((MessageDigest) md.digest).update(snapshot);
      }
    }
    if (hashed) {
      md.toByteArray();
    }
  }

  public static Map entriesOf(MeshData data) {
    return data.entries;
  }

  public static Set keysOf(MeshData data) {
    return data.keys;
  }

  public static int countOf(MeshData data) {
    return data.count;
  }

  public long getStamp() {
    return stamp;
  }

  public long getBaseStamp() {
    return baseStamp;
  }

  public boolean isSlotCurrent() {
    return slot.isCurrent();
  }

  public boolean isHashed() {
    return hashed;
  }
}
