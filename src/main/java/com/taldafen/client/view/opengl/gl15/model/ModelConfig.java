/*
 * Holds four public static flag tables indexed by texture id, each of length
 * Rasterizer.textureCount, which the static initializer fills once when the class loads.
 */
package com.taldafen.client.view.opengl.gl15.model;

import com.taldafen.client.view.Rasterizer;

public class ModelConfig {

    public static boolean[] oldTexture = new boolean[Rasterizer.textureCount];
    public static boolean[] basicTexture = new boolean[Rasterizer.textureCount];
    public static boolean[] flipUVTexture = new boolean[Rasterizer.textureCount];
    public static boolean[] animatedTexture = new boolean[Rasterizer.textureCount];

    static {
        // Indexes 40 and 34 are written directly, so textureCount must exceed 40 or class
        // initialization fails.
        animatedTexture[40] = true;
        animatedTexture[34] = true;
        for (int texID = 0; texID < oldTexture.length; texID++) {
            // Because && binds tighter than ||, this reads as three alternatives: 1321 to 1326,
            // 937 to 945, or exactly 50 or 45.
            if (texID >= 1321 && texID <= 1326 || texID >= 937 && texID <= 945 || texID == 50 || texID == 45) {
                oldTexture[texID] = true;
            }
            boolean alwaysDraw = false;
            boolean flipUV = false;
            // The first matching branch wins; for example, id 1322 misses every earlier range and
            // is marked both basic and UV-flipped.
            if (texID <= 50) {
                alwaysDraw = true;
            } else if (texID >= 962 && texID <= 964) {
                alwaysDraw = true;
            } else if (texID >= 937 && texID <= 945) {
                alwaysDraw = true;
            } else if (texID >= 933 && texID <= 935) {
                alwaysDraw = true;
            } else if (texID >= 1348 && texID <= 1351) {
                alwaysDraw = true;
            } else if (texID >= 1314 && texID <= 1316) {
                alwaysDraw = true;
            } else if (texID >= 1321 && texID <= 1326) {
                alwaysDraw = true;
                flipUV = true;
            } else if (texID == 922) {
                alwaysDraw = true;
            }
            // Every id receives an explicit value, which is false outside the listed ranges.
            basicTexture[texID] = alwaysDraw;
            flipUVTexture[texID] = flipUV;
        }
    }

}
