package app.model;

import app.ui.Rect;

/**
 * Pairs port model entries with dock rectangles, with a shared empty instance. Both arrays are
 * stored as given, without copying.
 */
public final class PortSet {
    public static final PortSet EMPTY = new PortSet(new ModelEntry[0], new Rect[0]);
    public final ModelEntry[] ports;
    public final Rect[] docks;

    public PortSet(ModelEntry[] ports, Rect[] docks) {
        this.ports = ports;
        this.docks = docks;
    }
}
