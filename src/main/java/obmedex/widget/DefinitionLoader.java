/*
 * Holds item definitions by id and prepares them for use. loadDefinition collapses some slotCount
 * values, expands zero-terminated content triples, and recursively loads every id named in
 * recolorTo. loadStates tracks each id through a load, so a reference cycle ends in retryIds
 * instead of recursing forever. Problems are recorded rather than thrown: unknown ids, bad
 * references and text messages go into shared sets and lists that callers read afterwards.
 * classifyCombatIcon works apart from loading: it turns combat icon sprite names into LabelEntry
 * records in combatEntries and, when asked, queues SlotEntry records in pendingSlots.
 */
package obmedex.widget;

import gfx.buffer.WidgetArchive;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.TreeSet;

public final class DefinitionLoader {
   /**
    * Indexed by id. Ids outside 0..65534 are absent for peekDefinition and count as bad references
    * for loadDefinition.
    */
   public final MutableItemDefinition[] definitions = new MutableItemDefinition[65535];
   public final int[] levelCounts = new int[15];
   /**
    * Filled by classifyCombatIcon when its track argument is true.
    */
   public final ArrayList pendingSlots = new ArrayList();
   public final ArrayList combatEntries = new ArrayList();
   /**
    * Sorted set without duplicates. It holds ids that were asked for but had no definition, from
    * both getDefinition and loadDefinition.
    */
   public final TreeSet missingIds = new TreeSet();
   /**
    * Ids out of range, or recolorTo references that are out of range or have no definition.
    */
   public final TreeSet missingRefs = new TreeSet();
   /**
    * Ids reached again while their own load was still under way, that is, through a reference
    * cycle.
    */
   public final TreeSet retryIds = new TreeSet();
   public final ArrayList messages = new ArrayList();
   // per id: 1 while loading, 2 once loaded
   public final byte[] loadStates = new byte[65535];
   public final WidgetArchive source;

   public DefinitionLoader(WidgetArchive source) {
      this.source = source;
   }

   /**
    * Records a kind-1 LabelEntry that carries the label, sprite, scale and offset. It has no
    * detail and a value of 0.
    */
   public final void addCombatEntry(int slot, SpriteDescriptor sprite, String label, float scale, int offset, int mode) {
      this.combatEntries.add(new LabelEntry(1, label, null, sprite, 0, scale, -1, offset));
   }

   /**
    * Records a kind-4 LabelEntry with a fixed scale of 1.0 and Integer.MIN_VALUE in both trailing
    * positions.
    */
   public final void addHitEntry(String label, String detail, int slot, SpriteDescriptor sprite, int value) {
      this.combatEntries.add(new LabelEntry(4, label, detail, sprite, value, 1.0F, Integer.MIN_VALUE, Integer.MIN_VALUE));
   }

   /**
    * Null sprites and head icons return at once, so they add neither a combat entry nor a
    * SlotEntry. For the two legacy icon folders, the number after the last slash picks a label.
    * For example, legacy/combaticons2/16 parses to 16 and adds "arrow" at scale 0.5 with offset 1.
    * Numbers with no branch, and the -1 from a malformed name, add no entry. Even so, when track
    * is true every sprite that passed the first two checks is queued, whatever its name.
    */
   public final void classifyCombatIcon(int slot, String label, SpriteDescriptor sprite, boolean track) {
      if (sprite == null) {
         return;
      }

      if (sprite.isHeadicon()) {
         return;
      }

      String iconName = sprite.name;
      // startsWith is exact, so the trailing slash keeps combaticons2 names out of this branch.
      if (iconName.startsWith("legacy/combaticons/")) {
         int iconNumber = this.parseSlot(slot, iconName, label);
         if (iconNumber == 6) {
            this.addCombatEntry(slot, sprite, "slash", 0.6F, -1, 1);
         } else if (iconNumber == 8) {
            this.addCombatEntry(slot, sprite, "stab", 0.6F, Integer.MIN_VALUE, 0);
         }
      } else if (iconName.startsWith("legacy/combaticons2/")) {
         int iconNumber = this.parseSlot(slot, iconName, label);
         if (iconNumber == 2) {
            this.addCombatEntry(slot, sprite, "crush", 0.6F, Integer.MIN_VALUE, 0);
         } else if (iconNumber == 6) {
            this.addCombatEntry(slot, sprite, "bolt", 0.5F, 1, 1);
         } else if (iconNumber == 12) {
            this.addCombatEntry(slot, sprite, "thrown", 0.6F, Integer.MIN_VALUE, 0);
         } else if (iconNumber == 16) {
            this.addCombatEntry(slot, sprite, "arrow", 0.5F, 1, 0);
         }
      }

      if (track) {
         this.pendingSlots.add(new SlotEntry(slot, label, sprite));
      }
   }

   /**
    * Goes through getDefinition, so an unknown id is added to missingIds before null is returned.
    * inventory true picks inventorySprite; false picks wornSprite.
    */
   public final SpriteDescriptor getSprite(int id, boolean inventory) {
      MutableItemDefinition definition = this.getDefinition(id);
      return definition == null ? null : (inventory ? definition.inventorySprite : definition.wornSprite);
   }

   /**
    * String.split drops trailing empty strings, so "a@b@" gives [a, b] and returns b. A value made
    * only of @ characters gives an empty array and is reported. Null input is reported too, and
    * both report cases return null.
    */
   public final String lastSegment(String value, String label) {
      if (value == null) {
         this.messages.add(label + " is null");
         return null;
      } else {
         String[] segments = value.split("[@]");
         if (segments.length == 0) {
            this.messages.add(label + " has no non-empty @ segment");
            return null;
         } else {
            return segments[segments.length - 1];
         }
      }
   }

   /**
    * lastIndexOf(47) finds the last '/'. A name without one gives -1 + 1 = 0, so the whole name is
    * parsed. A non-numeric tail throws NumberFormatException, which is caught here: a message is
    * logged and -1 is returned, a number no combat label matches.
    */
   public final int parseSlot(int slot, String iconName, String label) {
      int start = iconName.lastIndexOf(47) + 1;

      try {
         return Integer.parseInt(iconName.substring(start));
      } catch (RuntimeException e) {
         this.messages.add("slot " + slot + " " + label + " has malformed combat icon name " + iconName);
         return -1;
      }
   }

   /**
    * Unlike peekDefinition, records every id it cannot resolve in missingIds, including
    * out-of-range ones.
    */
   public final MutableItemDefinition getDefinition(int id) {
      MutableItemDefinition definition = this.peekDefinition(id);
      if (definition == null) {
         this.missingIds.add(id);
      }

      return definition;
   }

   /**
    * An id with no definition goes to missingIds and keeps state 0, so a call after the slot is
    * filled still loads it. A finished id returns at once, so a definition's edits apply once per
    * loader.
    */
   public final void loadDefinition(int id) {
      if (id >= 0 && id < this.definitions.length) {
         byte state = this.loadStates[id];
         // State 1 means this id is further up the current recursion, and returning here breaks
         // the cycle.
         if (state == 1) {
            this.retryIds.add(id);
            return;
         } else if (state == 2) {
            return;
         } else {
            MutableItemDefinition definition = this.definitions[id];
            if (definition == null) {
               this.missingIds.add(id);
               return;
            } else {
               // Marked before any reference is followed, so a chain that leads back to this id
               // stops at the state 1 check.
               this.loadStates[id] = 1;
               // collapse equivalent values onto a single one
               if (definition.slotCount != 16685087 && definition.slotCount != 16773120) {
                  // Two pairs are merged: 7040819 becomes 11495962 here, and 16773120 becomes
                  // 16685087 in the else branch. Any other value is left unchanged.
                  if (definition.slotCount == 11495962 || definition.slotCount == 7040819) {
                     definition.slotCount = 11495962;
                  }
               } else {
                  definition.slotCount = 16685087;
               }

               // Skipped once hasContentArrays is set, which happens only after at least one array
               // was actually rewritten.
               if (definition.textureMaps != null && !definition.hasContentArrays) {
                  boolean changed = false;

                  for (int arrayIndex = 0; arrayIndex < definition.textureMaps.length; arrayIndex++) {
                     int[] content = definition.textureMaps[arrayIndex];
                     if (content == null) {
                        // Messages name the definition by its sizeX value.
                        this.messages.add("slot " + definition.sizeX + " has null contentArrays[" + arrayIndex + "]");
                     } else {
                        // entries are zero-terminated triples
                        ArrayList<Integer> triples = new ArrayList<>();
                        boolean expanded = false;
                        int position = 0;

                        // Parsing stops at a 0 kind, at the end of the array, or at a cut-short
                        // triple. Anything after that point is not copied, so a rewritten array
                        // loses it.
                        while (position < content.length) {
                           int kind = content[position];
                           if (kind == 0) {
                              break;
                           }

                           if (position + 2 >= content.length) {
                              this.messages.add("slot " + definition.sizeX + " contentArrays[" + arrayIndex + "] has incomplete triple at " + position);
                              break;
                           }

                           int itemId = content[position + 1];
                           int amount = content[position + 2];
                           // Kind-4 triples with amount 4694 to 4699 are left out of the rebuilt
                           // list. This only matters if the array is rewritten, and the 3214
                           // expansion adds such triples back for items 3214 and 19283.
                           if (kind == 4 && amount >= 4694 && amount <= 4699) {
                              position += 3;
                           } else {
                              ObmedexWidgetSet.addTriple(triples, kind, itemId, amount);
                              // Worked case: triple (1, 3214, 556) gives (1, 3214, 556) and (1,
                              // 19283, 556), then nine (10, 1688, id) triples from the 556 list.
                              // It also gives six kind-4 triples, for 4695, 4696 and 4697 under
                              // both 3214 and 19283. Amounts other than 554 to 557 and 560 get
                              // only the 19283 copy.
                              if (itemId == 3214) {
                                 ObmedexWidgetSet.addTriple(triples, kind, 19283, amount);
                                 int[] altIds = null;
                                 int[] altValues = null;
                                 if (amount == 554) {
                                    altIds = new int[]{1387, 1393, 1401, 3053, 3054, 18342, 22422, 22423, 22424, 22425};
                                    altValues = new int[]{4694, 4697, 4699};
                                 } else if (amount == 555) {
                                    altIds = new int[]{1383, 1395, 1403, 6563, 18342, 22422, 22423, 22424, 22425};
                                    altValues = new int[]{4694, 4695, 4698};
                                 } else if (amount == 556) {
                                    altIds = new int[]{1381, 1397, 1405, 14117, 18342, 22422, 22423, 22424, 22425};
                                    altValues = new int[]{4695, 4696, 4697};
                                 } else if (amount == 557) {
                                    altIds = new int[]{1385, 1399, 1407, 6563, 18342, 22422, 22423, 22424, 22425, 3053, 3054};
                                    altValues = new int[]{4696, 4698, 4699};
                                 }

                                 if (altIds != null) {
                                    for (int altId : altIds) {
                                       ObmedexWidgetSet.addTriple(triples, 10, 1688, altId);
                                    }
                                 }

                                 if (amount == 560) {
                                    ObmedexWidgetSet.addTriple(triples, 100, 1688, 3);
                                    ObmedexWidgetSet.addTriple(triples, 21477, 21478, 21479);
                                 }

                                 if (altValues != null) {
                                    for (int altValue : altValues) {
                                       ObmedexWidgetSet.addTriple(triples, 4, 3214, altValue);
                                       ObmedexWidgetSet.addTriple(triples, 4, 19283, altValue);
                                    }
                                 }

                                 // Only arrays containing item 3214 are rewritten. Others keep
                                 // their original contents, including any kind-4 triples skipped
                                 // above.
                                 expanded = true;
                              }

                              position += 3;
                           }
                        }

                        if (expanded) {
                           // drop repeated triples, keeping first-seen order
                           LinkedHashSet<Long> seen = new LinkedHashSet<>();
                           ArrayList<Integer> deduped = new ArrayList<>();

                           // Each key packs the three values at bit offsets 40, 20 and 0. The
                           // first triple with a given key is kept and later copies are dropped.
                           for (int offset = 0; offset + 2 < triples.size(); offset += 3) {
                              int first = triples.get(offset);
                              int second = triples.get(offset + 1);
                              int third = triples.get(offset + 2);
                              long key = ((long)first << 40) | ((long)second << 20) | third;
                              if (seen.add(key)) {
                                 int[] allSlotIds = ObmedexWidgetSet.allSlotIds;
                                 deduped.add(first);
                                 deduped.add(second);
                                 deduped.add(third);
                              }
                           }

                           // The extra element holds the 0 terminator, so the rewritten array
                           // keeps the zero-terminated format the parsing loop reads.
                           int[] merged = new int[deduped.size() + 1];

                           for (int index = 0; index < deduped.size(); index++) {
                              merged[index] = deduped.get(index);
                           }

                           merged[deduped.size()] = 0;
                           // textureMaps itself is final, but its elements can be replaced like
                           // this.
                           definition.textureMaps[arrayIndex] = merged;
                           changed = true;
                        }
                     }
                  }

                  if (changed) {
                     definition.hasContentArrays = true;
                  }
               }

               // Referenced ids are loaded depth first, before this id is marked done.
               // Out-of-range or undefined references are only recorded, not loaded.
               int[] references = definition.recolorTo;
               if (references != null) {
                  for (int reference : references) {
                     if (reference >= 0 && reference < this.definitions.length && this.definitions[reference] != null) {
                        this.loadDefinition(reference);
                     } else {
                        this.missingRefs.add(reference);
                     }
                  }
               }

               // Set last, so an exception above leaves the id in state 1, and later calls then
               // add it to retryIds instead of loading it.
               this.loadStates[id] = 2;
            }
         }
      } else {
         // Out-of-range ids go to missingRefs here, not to missingIds as in getDefinition.
         this.missingRefs.add(id);
      }
   }

   /**
    * Only a bounds check that records nothing, so lookups through it never count as missing.
    */
   public final MutableItemDefinition peekDefinition(int id) {
      return id >= 0 && id < this.definitions.length ? this.definitions[id] : null;
   }
}
