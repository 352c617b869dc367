/*
 * The collision map of one scene level: a flag word per tile of the 104x104 region. The region
 * loaders clear and set its bits as they read terrain and place objects.
 */
package app.render;

public final class Entity {
   public final int[][] flags = new int[104][104];
}
