/*
 * One entry of the item metal-material table (ModelData.itemMetalMaterials): the model's
 * triangle count, the SHA-256 hex digest its bytes must have, and per face the material it is
 * expected to resolve to (Integer.MIN_VALUE for a face not listed).
 */
package app.journal;

public final class ExpiredJob {
    public final int triangleCount;
    public final String hash;
    public final int[] expected;

    public ExpiredJob(int triangleCount, String hash, int[] expected) {
        this.triangleCount = triangleCount;
        this.hash = hash;
        this.expected = expected;
    }
}
