/*
 * Gives the Euclidean distance from a candidate's scaleX, scaleY to the origin's pitch, roll, so
 * candidates sort nearest first.
 */
package app.journal;

import app.model.ShipState;
import app.model.StoreBarrel;

import java.util.function.ToDoubleFunction;

/** Distance from a fixed origin, used as a sort key. */
public final class DistanceFunction implements ToDoubleFunction<StoreBarrel> {
    public final ShipState origin;

    public DistanceFunction(ShipState origin) {
        this.origin = origin;
    }

    @Override
    public double applyAsDouble(StoreBarrel candidate) {
        return Math.hypot(candidate.scaleX - origin.pitch,
                candidate.scaleY - origin.roll);
    }
}
