/*
 * Samples a position from a Random and reports the radius that sampling uses.
 */
package snow;

import app.math.Vector3;

import java.util.Random;

public interface PositionGenerator {
    Vector3 generate(Random random);

    float getRadius();
}
