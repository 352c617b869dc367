/*
 * Indexes sprite states by id and resolves them depth-first. Resolving normalises transformCount,
 * expands content triples whose widget id is 3214, and follows linkIndices. Problems are collected
 * rather than thrown: missing, unresolved and cyclic ids go into sorted sets, and text goes into
 * warnings. loadStates shares visit marks across calls so that each id is processed once.
 * Separately, registerCombatIcon turns certain icon paths into EffectEntry records on effectQueue
 * and can keep a PendingSprite for later.
 */
package app.responsive;

import gfx.buffer.WidgetArchive;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

public final class SpriteLoader {

    /**
     * Valid ids are 0 through 65534. getSprite returns null for anything outside that range.
     */
    public final SpriteState[] sprites = new SpriteState[65535];
    public final int[] slotCounts = new int[15];
    public final ArrayList pendingSprites = new ArrayList();
    public final ArrayList effectQueue = new ArrayList();
    /**
     * Tree sets keep the reported ids sorted and store each id only once, however often it is hit.
     */
    public final TreeSet missingIds = new TreeSet();
    public final TreeSet unresolvedIds = new TreeSet();
    public final TreeSet cyclicIds = new TreeSet();
    public final ArrayList warnings = new ArrayList();
    // 0 = not visited, 1 = being resolved, 2 = resolved
    public final byte[] loadStates = new byte[65535];
    public final WidgetArchive source;

    public SpriteLoader(WidgetArchive source) {
        this.source = source;
    }

    /**
     * Adds extra triples for the icon values 554 to 557 and 560, and nothing for any other value.
     * For example, icon 555 adds nine (10, 1688, w) triples plus (4, 3214, s) and (4, 19283, s)
     * for each of 4694, 4695 and 4698, which makes 15 triples.
     */
    public static void appendCombatTriples(ArrayList target, int icon) {
        int[] primaryWidgets;
        int[] secondaryIds;
        if (icon == 554) {
            primaryWidgets = new int[]{1387, 1393, 1401, 3053, 3054, 18342, 22422, 22423, 22424, 22425};
            secondaryIds = new int[]{4694, 4697, 4699};
        } else if (icon == 555) {
            primaryWidgets = new int[]{1383, 1395, 1403, 6563, 18342, 22422, 22423, 22424, 22425};
            secondaryIds = new int[]{4694, 4695, 4698};
        } else if (icon == 556) {
            primaryWidgets = new int[]{1381, 1397, 1405, 14117, 18342, 22422, 22423, 22424, 22425};
            secondaryIds = new int[]{4695, 4696, 4697};
        } else if (icon == 557) {
            primaryWidgets = new int[]{1385, 1399, 1407, 6563, 18342, 22422, 22423, 22424, 22425, 3053, 3054};
            secondaryIds = new int[]{4696, 4698, 4699};
        } else {
            primaryWidgets = null;
            secondaryIds = null;
        }
        if (primaryWidgets != null) {
            for (int value : primaryWidgets) {
                WidgetSet.addTriple(target, 10, 1688, value);
            }
        }
        // Icon 560 has no widget lists and only adds these two fixed triples.
        if (icon == 560) {
            WidgetSet.addTriple(target, 100, 1688, 3);
            WidgetSet.addTriple(target, 21477, 21478, 21479);
        }
        // Each secondary id is added twice, once with widget 3214 and once with 19283, matching
        // the pair that resolveSprite adds for the source triple.
        if (secondaryIds != null) {
            for (int secondaryId : secondaryIds) {
                WidgetSet.addTriple(target, 4, 3214, secondaryId);
                WidgetSet.addTriple(target, 4, 19283, secondaryId);
            }
        }
    }

    // Drops repeated triples, keeping first occurrences, and appends a terminating 0.
    public static int[] dedupeTriples(ArrayList source) {
        Set seen = new LinkedHashSet();
        ArrayList deduped = new ArrayList();
        // Steps three at a time and ignores a trailing group of fewer than three values.
        for (int i = 0; i + 2 < source.size(); i += 3) {
            int type = (Integer) source.get(i);
            int widgetId = (Integer) source.get(i + 1);
            int extra = (Integer) source.get(i + 2);
            // Packs the triple into one long; for example, (4, 3214, 4694) becomes 4<<40 |
            // 3214<<20 | 4694. A repeat produces the same key, seen.add returns false, and the
            // repeat is dropped.
            long key = (long) type << 40 | (long) widgetId << 20 | extra;
            if (seen.add(key))
                WidgetSet.addTriple(deduped, type, widgetId, extra);
        }
        // One extra slot holds the 0 that resolveSprite treats as the end marker when it scans a
        // type field.
        int[] result = new int[deduped.size() + 1];
        for (int i = 0; i < deduped.size(); i++)
            result[i] = (Integer) deduped.get(i);
        result[deduped.size()] = 0;
        return result;
    }

    /**
     * Same lookup as getSprite, but records the id in missingIds when no state exists for it.
     */
    public final SpriteState getOrLog(int id) {
        SpriteState sprite = getSprite(id);
        if (sprite == null)
            missingIds.add(id);
        return sprite;
    }

    /**
     * Depth-first resolution with three marks. An out-of-range id is recorded as unresolved,
     * re-entry while the id is still marked 1 is recorded as a cycle, and an id already marked 2
     * returns at once.
     */
    public final void resolveSprite(int spriteId) {
        if (spriteId < 0 || spriteId >= sprites.length) {
            unresolvedIds.add(spriteId);
            return;
        }

        byte state = loadStates[spriteId];
        if (state == 1) {
            cyclicIds.add(spriteId);
            return;
        }
        if (state == 2)
            return;

        SpriteState sprite = sprites[spriteId];
        // An empty slot is never marked, so every later request for it records the id in
        // missingIds again.
        if (sprite == null) {
            missingIds.add(spriteId);
            return;
        }

        // Marked before the links are followed, so a link leading back to this id shows up as a
        // cycle instead of recursing forever.
        loadStates[spriteId] = 1;

        // Folds 7040819 into 11495962 and 16773120 into 16685087; every other value is left as it
        // is.
        int interaction = sprite.transformCount;
        if (interaction == 11495962 || interaction == 7040819) {
            sprite.transformCount = 11495962;
        } else if (interaction == 16685087 || interaction == 16773120) {
            sprite.transformCount = 16685087;
        }

        int[][] content = sprite.contentArrays;
        // Runs at most once per state. If no array changes, the flag stays false and the scan
        // repeats on the next unvisited resolve.
        if (content != null && !sprite.contentRewritten) {
            boolean rewritten = false;
            for (int contentIndex = 0; contentIndex < content.length; contentIndex++) {
                int[] source = content[contentIndex];
                if (source == null) {
                    warnings.add("slot " + sprite.widthOffset + " has null contentArrays[" + contentIndex + "]");
                    continue;
                }

                ArrayList target = new ArrayList();
                boolean changed = false;
                // Scans triples until a type of 0. For example, [4, 3214, 555, 0] gives (4, 3214,
                // 555), (4, 19283, 555) and the 15 triples for 555, which is 17 triples, or 52
                // ints with the terminator.
                for (int pos = 0; pos < source.length; pos += 3) {
                    int type = source[pos];
                    if (type == 0)
                        break;
                    // A triple cut off by the end of the array stops the scan with a warning, and
                    // the values already collected are kept.
                    if (pos + 2 >= source.length) {
                        warnings.add("slot " + sprite.widthOffset + " contentArrays[" + contentIndex + "] has incomplete triple at " + pos);
                        break;
                    }

                    int widgetId = source[pos + 1];
                    int contentIcon = source[pos + 2];
                    // Existing type-4 triples with icons 4694 to 4699 are dropped, so they appear
                    // again only if appendCombatTriples regenerates them. If nothing in the array
                    // changes, target is discarded and these triples remain in place.
                    if (type == 4 && contentIcon >= 4694 && contentIcon <= 4699)
                        continue;

                    WidgetSet.addTriple(target, type, widgetId, contentIcon);
                    // Only source triples trigger expansion. Appended triples whose widget is 3214
                    // are not scanned again.
                    if (widgetId == 3214) {
                        WidgetSet.addTriple(target, type, 19283, contentIcon);
                        appendCombatTriples(target, contentIcon);
                        changed = true;
                    }
                }

                // Only arrays that gained expansion are replaced, with a deduplicated copy that
                // ends in 0. Unchanged arrays keep their original contents.
                if (changed) {
                    content[contentIndex] = dedupeTriples(target);
                    rewritten = true;
                }
            }
            if (rewritten)
                sprite.contentRewritten = true;
        }

        int[] links = sprite.linkIndices;
        if (links != null) {
            for (int link : links) {
                // Links that are in range and filled are resolved recursively; any other link id
                // goes into unresolvedIds.
                if (link >= 0 && link < sprites.length && sprites[link] != null)
                    resolveSprite(link);
                else
                    unresolvedIds.add(link);
            }
        }

        // Marked done only after every link has returned, so ancestors still marked 1 catch a
        // cycle.
        loadStates[spriteId] = 2;
    }

    public final void addCombatEffect(int combatType, FrameTransform inset, String alias, float scale, int stackOrder, int hasLegacy) {
        // Queues a kind-1 entry that carries alias, inset and scale, with stackOrder in the last
        // position.
        effectQueue.add(new EffectEntry(1, alias, null, inset, 0, scale, -1, stackOrder));
    }

    public final void addSpecialEffect(String alias, String effectId, int legacyId, FrameTransform inset, int stackOrder) {
        // Queues a kind-4 entry with scale 1.0 and both trailing values set to Integer.MIN_VALUE.
        effectQueue.add(new EffectEntry(4, alias, effectId, inset, stackOrder, 1.0f, Integer.MIN_VALUE, Integer.MIN_VALUE));
    }

    public final void registerCombatIcon(int controlType, String role, FrameTransform inset, boolean keepForCache) {
        // A null or empty inset queues nothing, not even a pending sprite.
        if (inset == null)
            return;
        if (inset.isEmpty()) {
            return;
        }

        String iconKey = inset.name;
        if (iconKey.startsWith("legacy/combaticons/")) {
            // The number after the last '/' picks the effect. An unlisted number, or -1 from a
            // malformed name, queues no effect.
            int icon = parseIconId(controlType, iconKey, role);
            if (icon == 6)
                addCombatEffect(controlType, inset, "slash", 0.6f, -1, 1);
            else if (icon == 8)
                addCombatEffect(controlType, inset, "stab", 0.6f, Integer.MIN_VALUE, 0);
        } else if (iconKey.startsWith("legacy/combaticons2/")) {
            int icon = parseIconId(controlType, iconKey, role);
            if (icon == 2)
                addCombatEffect(controlType, inset, "crush", 0.6f, Integer.MIN_VALUE, 0);
            else if (icon == 6)
                addCombatEffect(controlType, inset, "bolt", 0.5f, 1, 1);
            else if (icon == 12)
                addCombatEffect(controlType, inset, "thrown", 0.6f, Integer.MIN_VALUE, 0);
            else if (icon == 16)
                addCombatEffect(controlType, inset, "arrow", 0.5f, 1, 0);
        }
        // Runs for any non-empty inset, whether or not its path matched one of the two prefixes.
        if (keepForCache)
            pendingSprites.add(new PendingSprite(controlType, role, inset));
    }

    public final FrameTransform getTransform(int key, boolean glowCorner) {
        SpriteState sprite = getOrLog(key);
        // glowCorner true yields idleTransform and false yields hoverTransform. A missing id
        // yields null and is logged.
        return sprite == null ? null : glowCorner ? sprite.idleTransform : sprite.hoverTransform;
    }

    public final String lastSegment(String value, String label) {
        if (value == null) {
            warnings.add(label + " is null");
            return null;
        }
        // Splits on '@' and returns the last piece; for example, "a@b@" gives ["a", "b"] and
        // returns "b". A value made only of '@' characters gives no pieces and a warning.
        String[] parts = value.split("[@]");
        if (parts.length == 0) {
            warnings.add(label + " has no non-empty @ segment");
            return null;
        }
        return parts[parts.length - 1];
    }

    // Parses the number after the last '/' of an icon path; -1 if it is not a number.
    public final int parseIconId(int anchor, String source, String field) {
        try {
            // For example, "legacy/combaticons2/16" yields 16. Without a '/', the whole string is
            // parsed, and a parse failure or a null source logs a warning and returns -1.
            return Integer.parseInt(source.substring(source.lastIndexOf('/') + 1));
        } catch (RuntimeException ex) {
            warnings.add("slot " + anchor + " " + field + " has malformed combat icon name " + source);
            return -1;
        }
    }

    public final SpriteState getSprite(int key) {
        // Out-of-range keys return null instead of throwing.
        return key < 0 || key >= sprites.length ? null : sprites[key];
    }
}
