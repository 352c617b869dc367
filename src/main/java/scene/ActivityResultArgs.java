/*
 * Light-budget rules of LightGrid.cullAndUpdate: weightOf is how many slots of the budget
 * (LightGrid.getMaxLights: 16, 32 or 64) one light takes; every light takes four, so the budgets
 * hold 4, 8 and 16 lights.
 */
package scene;

import app.vertex.LightSource;

public final class ActivityResultArgs {
    public static int weightOf(LightSource light) {
        return 4;
    }
}
