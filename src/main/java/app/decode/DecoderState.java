/*
 * Holds up to five Animable images, each with an index, and mirrors slots 0 to 2 into image0 to
 * image2 and index0 to index2. Reads use slots and slotIndices once count is nonzero, and fall
 * back to the named fields while count is 0. setImage writes to both places, so either read path
 * sees the same values.
 */
package app.decode;

import app.passkey.SessionStore;
import anim.cache.Animable;

public final class DecoderState extends SessionStore {

    public int       count;
    public int       depth;
    public int       height;
    public int       kind;
    public long      offset;
    public final Animable[] slots;
    public final int[]   slotIndices;
    public int       width;

    public Animable image0,image1,image2;
    public int index0,index1,index2;


    public DecoderState() {
        super(0);
        kind = 0;
        index0 = -1;
        index1 = -1;
        index2 = -1;
        slots        = new Animable[5];
        slotIndices  = new int[] {-1, -1, -1, -1, -1};
    }

    /**
     * Slots outside 0 to 4 give null, and slots 3 and 4 also give null while count is 0.
     */
    public final Animable getImage(int slot) {
        if(slot < 0 || slot >= 5) return null;

      if(count != 0) return slots[slot];

      switch(slot) {
      case 0:return image0;
      case 1:return image1;
      case 2:return image2;
      }
        return null;
    }

    public final int getImageCount() {
        // With count at 0, the result comes from the highest named image that is set, so having
        // only image1 set gives 2.
        if(count != 0) return count;
        if(image2 != null) {return 3;}
        if(image1 != null) {return 2;}
        if(image0 != null) return 1;

        return 0;
    }

    public final int getSlotIndex(int slot) {
        if(slot < 0 || slot >= 5) return -1;

        if(count != 0)return slotIndices[slot];

        switch(slot) {
        case 0: return index0;
        case 1: return index1;
        case 2: return index2;
        }
        return -1;
    }

    public final void setImage(int slot, Animable image, int index) {
        if(slot < 0 || slot >= 5) return;

        slots[slot]        = image;
        slotIndices[slot]  = index;
        // count is one past the highest slot ever set and never shrinks, even for a null image;
        // setting slot 3 and then slot 1 leaves count at 4.
        count   = Math.max(count, slot + 1);

        if(slot == 0) {
            image0 = image;
            index0 = index;
        }
        else if(slot == 1) {
            image1 = image;
            index1 = index;
        }
        else if(slot == 2) {
            image2 = image;
            index2 = index;
        }
    }
}
