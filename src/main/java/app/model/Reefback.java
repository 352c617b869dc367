package app.model;

/**
 * Immutable reefback: position, species, growth stage, health and flag bits. The constructor
 * derives extra, group and subtype from the stage.
 */
public final class Reefback {
    public final int species;
    public final int variant;
    public final float x;
    public final float y;
    public final float z;
    public final int stage;
    public final int health;
    public final int flagMask;
    public final int extra;
    public final int group;
    public final int subtype;

    public Reefback(float x, float y, float z, int species, int variant, int stage, int health, int flagMask, int extra) {
        this.species = species;
        this.variant = variant;
        this.x = x;
        this.y = y;
        this.z = z;
        this.stage = stage;
        this.health = health;
        this.flagMask = flagMask;
        // Extra is kept only at stage 2 and is zero at every other stage.
        this.extra = stage == 2 ? extra : 0;
        // In stage 4, values below 102 belong to group 1 and the rest to group 2.
        if (stage == 4 && extra != 0) {
            if (extra < 102) {
                this.group = 1;
                this.subtype = extra - 1;
            } else {
                this.group = 2;
                this.subtype = extra - 102;
            }
        } else {
            this.subtype = 0;
            this.group = 0;
        }
    }

    public final boolean hasFlag(int flag) {
        // True when any bit of the given mask is set, not only when all of them are.
        return (flag & this.flagMask) != 0;
    }

    public final String speciesName() {
        return this.species == 0 ? "Sarim Reefback" : "Karamja Reefback";
    }
}
