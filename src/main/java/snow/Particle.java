/*
 * Mutable per-particle state: position, target, speeds, rates, index, owning emitter, and
 * remaining and total time.
 */
package snow;

import app.math.Vector3;

public final class Particle {
    public double rateX;
    public double rateY;
    public Vector3 position;
    public double speedX;
    public double speedY;
    public int index;
    public ParticleEmitter tile;
    public Vector3 target;
    public double timeLeft;
    public double timeTotal;
}
