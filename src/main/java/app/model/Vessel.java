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
    public final int boatType;
    public final int hullClass;
    public final boolean docked;
    public final ShipState[] crew;
    public final EntityInfo[] rigs;
    public final Mast[] masts;
    public final ActivityHook hull;
    public final DialogLayout model;
    public final Routes roads;
    public final List waypoints;
    public final Hull layout;
    public final List decks;
    public final List fittings;
    public final PointerState navigation;
    public final ItemState portSide;
    public final ItemState starboardSide;
    public final Reefback[] reefbacks;
    public final Chart chart;
    public final PortSet ports;
    public final Vessel parent;
    public final int rank;
    /**
     * startTick and endTick are stored as passed; the constructor does not check their order.
     */
    public final long startTick;
    public final long endTick;

    public Vessel(int boatType, int hullClass, boolean docked, ShipState[] crew, EntityInfo[] rigs,
                  Mast[] masts, ActivityHook hull, DialogLayout model, Routes roads, List waypoints,
                  Hull layout, List decks, List fittings, PointerState navigation,
                  ItemState portSide, ItemState starboardSide, Reefback[] reefbacks, Chart chart,
                  PortSet ports, Vessel parent, int rank, long startTick, long endTick) {
        this.boatType = boatType;
        this.hullClass = hullClass;
        this.docked = docked;
        this.crew = crew;
        this.rigs = rigs;
        this.masts = masts;
        this.hull = hull;
        this.model = model;
        this.roads = roads;
        this.waypoints = waypoints;
        this.layout = layout;
        this.decks = decks;
        this.fittings = fittings;
        this.navigation = navigation;
        this.portSide = portSide;
        this.starboardSide = starboardSide;
        this.reefbacks = reefbacks;
        this.chart = chart;
        this.ports = ports;
        this.parent = parent;
        this.rank = rank;
        this.startTick = startTick;
        this.endTick = endTick;
    }
}
