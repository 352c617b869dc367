/*
 * A marker record with a reference count, a state and a mask. parse reads one "a|b|c|d" record,
 * and parseList reads a count-prefixed list whose records are separated by U+001E; both return
 * null on any bad field. retain and release defer a state change: the first retain resets mask to
 * -1, setMask records a value only while retained, and the last release copies mask into state and
 * reports whether it changed.
 */
package app.worldmap;

import app.journal.TaskJournalUi;

public final class MapMarker {
   public int state;
   public int mask;
   public int refCount;

   public MapMarker(int refCount, int state, int mask) {
      this.refCount = refCount;
      this.state = state;
      this.mask = mask;
   }

   /**
    * Kind 4 sets state and mask to -1; any other kind leaves all fields zero.
    */
   public MapMarker(int kind) {
      switch(kind) {
      case 4:
         this.state = -1;
         this.mask = -1;
         return;
      default:
         return;
      }
   }

   public static MapMarker parse(String s) {
      if(s != null && s.length() <= 28) {
         // The -1 limit keeps trailing empty fields, so "1|2|3|" splits into four parts and then
         // fails on the empty one.
         String[] parts = s.split("\\|", -1);
         if(parts.length != 4) {
            return null;
         } else {
            try {
               int refCount = Integer.parseInt(parts[0]);
               int state = Integer.parseInt(parts[1]);
               int mask = Integer.parseInt(parts[2]);
               int trailer = Integer.parseInt(parts[3]);
               // The fourth field must be positive but is not stored; mask must be from 2 to
               // 65534.
               return refCount > 0 && refCount < 65535 && state >= 0 && state < 65535 && mask > 1 && mask < 65535 && trailer > 0?new MapMarker(refCount, state, mask):null;
            } catch (NumberFormatException e) {
               return null;
            }
         }
      } else {
         return null;
      }
   }

   public static MapMarker[] parseList(String encoded) {
      if(encoded != null && encoded.length() <= 1003) {
         String[] parts = encoded.split("\u001e", -1);

         int count;
         try {
            count = Integer.parseInt(parts[0]);
         } catch (NumberFormatException e) {
            return null;
         }

         if(count >= 0 && count <= 100 && parts.length == count + 1) {
            MapMarker[] result = new MapMarker[count];

            for(int i = 0; i < count; ++i) {
               String[] fields = parts[i + 1].split("\\|", -1);
               if(fields.length != 3) {
                  return null;
               }

               try {
                  int tabId = Integer.parseInt(fields[0]);
                  int state = Integer.parseInt(fields[1]);
                  int mask = Integer.parseInt(fields[2]);
                  // One bad record rejects the whole list, not just that entry.
                  if(!TaskJournalUi.isValidTab(tabId) || state < 0 || state > 65535 || mask < 0 || mask > 2) {
                     return null;
                  }

                  // 65535 marks an unset state
                  if(state == 65535) {
                     state = -1;
                  }

                  // The three-argument constructor takes refCount first, so the tab id is stored
                  // in refCount.
                  result[i] = new MapMarker(tabId, state, mask);
               } catch (NumberFormatException e) {
                  return null;
               }
            }

            return result;
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   public boolean hasFlag(int flag) {
      return (flag & this.mask) != 0;
   }

   public void retain() {
      // The post-increment means mask is reset only when the count goes from 0 to 1.
      if(this.refCount++ == 0) {
         this.mask = -1;
      }

   }

   public boolean isValid() {
      return this.state != -1;
   }

   /**
    * State is overwritten even when mask is negative, but only a non-negative change returns true.
    * With state 3, retain, setMask(5) and release, state becomes 5 and the call returns true;
    * without setMask, state becomes -1 and the call returns false.
    */
   public boolean release() {
      if(this.refCount <= 0) {
         return false;
      } else {
         --this.refCount;
         if(this.refCount != 0) {
            return false;
         } else {
            int newState = this.mask;
            boolean changed = newState >= 0 && newState != this.state;
            this.state = newState;
            return changed;
         }
      }
   }

   public boolean hasSecondFlag() {
      return (this.mask & 2) != 0;
   }

   public boolean hasFirstFlag() {
      return (this.mask & 1) != 0;
   }

   public void setMask(int newMask) {
      // Ignored unless the marker is retained.
      if(this.refCount > 0) {
         this.mask = newMask;
      }

   }
}
