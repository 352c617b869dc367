/*
 * Holds one progress entry in one of two shapes: a Player target with an int[] of values, or a
 * text label with a remaining-XP message. The static getters cast target and data, and throw
 * ClassCastException on the other shape.
 */
package app.journal;

import com.alrevia.obmedex.client.model.entity.Player;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Progress entry: either a player with per-slot values, or a current/max pair
 * with a formatted label.
 */
public final class ProgressInfo {
    public final Object target;
    public int index;
    public int current;
    public int max;
    public Serializable data;

    public ProgressInfo() {
        target = new ArrayList<>();
    }

    /**
     * Parameters land in fields by position, not by name: model goes to index, modelId to current,
     * current to max and animationId to data.
     */
    public ProgressInfo(final Player definition, final int model, final int modelId,
                 final int current, final int[] animationId) {
        this.target = definition;
        this.index = model;
        this.current = modelId;
        this.max = current;
        this.data = animationId;
    }

    public ProgressInfo(final int value, final int current, final int max, final int model) {
        this.index = value;
        this.current = current;
        this.max = max;
        this.target = current + " / " + max;
        // The label is "current / max". A model of 0 gives "Complete"; otherwise the message uses
        // grouped digits in Locale.ROOT, so 1500 gives "1,500 XP to go".
        this.data = model == 0 ? "Complete" : String.format(Locale.ROOT, "%,d XP to go", model);
    }

    public static int getCurrent(ProgressInfo info) {
        return info.current;
    }

    public static int getMax(ProgressInfo info) {
        return info.max;
    }

    public static Player getPlayer(ProgressInfo info) {
        return (Player) info.target;
    }

    public static int[] getData(ProgressInfo info) {
        return (int[]) info.data;
    }

    public boolean isComplete() { return current >= max; }

    public int getValueAt(int position) {
        // Position 0 returns current; later positions read data from offset max, so max 3 and
        // position 2 read data[4].
        return position == 0 ? current : ((int[]) data)[max + position - 1];
    }

}
