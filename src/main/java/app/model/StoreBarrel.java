package app.model;

/**
 * Immutable description of a stores barrel: its model, type, scale, capacities and tier. The
 * barrel can say whether a ship still has room for its contents, and it gives a display label.
 */
public final class StoreBarrel {
    public final int modelId;
    public final int barrelType;
    public final float scaleX;
    public final float scaleY;
    public final int cannonCapacity;
    public final int repairCapacity;
    public final int stackLimit;
    public final int reserve;
    public final int tier;

    public StoreBarrel(int modelId, int barrelType, float scaleX, float scaleY,
                       int cannonCapacity, int repairCapacity, int stackLimit, int reserve, int tier) {
        this.modelId = modelId;
        this.barrelType = barrelType;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.cannonCapacity = cannonCapacity;
        this.repairCapacity = repairCapacity;
        this.stackLimit = stackLimit;
        this.reserve = reserve;
        this.tier = tier;
    }

    public final boolean canAccept(ShipState state) {
        // A null state is never accepted. Otherwise the ship accepts the barrel when it carries
        // cannonballs and ammo is below capacity, or when it carries repair boards and repairs are
        // below capacity.
        return state != null
                && (this.cannonCapacity > 0 && state.getAmmo() < state.getAmmoCapacity()
                || this.repairCapacity > 0 && state.getRepairs() < state.getRepairCapacity());
    }

    public final String describe() {
        // Type 2 and type 3 have their own labels; every other type is reported as mixed.
        if (this.barrelType == 2) {
            return "Cannonball barrel";
        }
        if (this.barrelType == 3) {
            return "Repair-board barrel";
        }
        return "Mixed stores barrel";
    }
}
