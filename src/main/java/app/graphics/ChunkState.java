/*
 * The render state ParticleRenderer keeps beside its model matrix. Nothing in the tree reads or
 * fills it, so it holds nothing.
 */
package app.graphics;

public final class ChunkState {
}
