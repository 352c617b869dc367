package app.model;

import app.scene.ActivityHook;
import app.ui.DialogLayout;
import java.util.List;

/**
 * Aggregate of everything that describes one vessel instance: its type, crew states, rigs, masts,
 * routes, layout, decks, fittings, navigation, side items, nearby reefbacks, chart, ports, an
 * optional parent vessel, a rank and a tick range. All fields are final, but the arrays and lists
 * are stored as given, without copying. Changes the caller makes to them later therefore show
 * through this object.
 */
public final class Vessel {
    public final int tick;
    public final int focusId;
    public final boolean docked;
    public final ShipState[] ships;
    public final EntityInfo[] entities;
    public final Mast[] masts;
    public final ActivityHook physics;
    public final DialogLayout dialog;
    public final Routes routes;
    public final List swells;
    public final Hull hull;
    public final List segments;
    public final List storeBarrels;
    public final PointerState voyage;
    public final ItemState portSide;
    public final ItemState starboardSide;
    public final Reefback[] reefbacks;
    public final Chart chart;
    public final PortSet portSet;
    public final Vessel previous;
    public final int stage;
    /**
     * receivedAt and previousAt are stored as passed; the constructor does not check their order.
     */
    public final long receivedAt;
    public final long previousAt;

    public Vessel(int tick, int focusId, boolean docked, ShipState[] ships, EntityInfo[] entities,
                  Mast[] masts, ActivityHook physics, DialogLayout dialog, Routes routes, List swells,
                  Hull hull, List segments, List storeBarrels, PointerState voyage,
                  ItemState portSide, ItemState starboardSide, Reefback[] reefbacks, Chart chart,
                  PortSet portSet, Vessel previous, int stage, long receivedAt, long previousAt) {
        this.tick = tick;
        this.focusId = focusId;
        this.docked = docked;
        this.ships = ships;
        this.entities = entities;
        this.masts = masts;
        this.physics = physics;
        this.dialog = dialog;
        this.routes = routes;
        this.swells = swells;
        this.hull = hull;
        this.segments = segments;
        this.storeBarrels = storeBarrels;
        this.voyage = voyage;
        this.portSide = portSide;
        this.starboardSide = starboardSide;
        this.reefbacks = reefbacks;
        this.chart = chart;
        this.portSet = portSet;
        this.previous = previous;
        this.stage = stage;
        this.receivedAt = receivedAt;
        this.previousAt = previousAt;
    }
}
