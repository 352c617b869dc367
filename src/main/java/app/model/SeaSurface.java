/*
 * Computes sea surface height at a position and time as a sum of eight directional sine waves.
 * sampleHeight takes a calm value from the optional height map and a bilinear blend of cell
 * coverage, then passes both to waveHeight. waveHeight mixes them with a slowly varying swell
 * factor into one wave strength. It then finds, by a few fixed-point passes, the undisplaced point
 * whose horizontal wave offset lands on the query point. Finally it sums the wave heights at that
 * point. The eight entries of the static arrays describe the same wave, index by index.
 */
package app.model;

import app.base.StringUtil;

public final class SeaSurface {
    public final ShipWorld heightMap;
    public static final double[] dirX = new double[]{0.8, 0.6, -0.406138466, 0.913811549, 0.707106781, -0.707106781, 0.832050294, -0.554700196};
    public static final double[] dirY = new double[]{0.6, 0.8, 0.913811549, 0.406138466, -0.707106781, 0.707106781, -0.554700196, 0.832050294};
    public static final double[] amplitudes = new double[]{0.3, 0.24, 0.16, 0.12, 0.08, 0.05, 0.03, 0.02};
    public static final double[] periods = new double[]{1.0, 1.6, 2.3, 3.1, 4.2, 5.6, 7.4, 9.8};
    public static final double[] phases = new double[]{0.0, 0.9, 1.7, 2.6, 0.4, 1.2, 2.0, 2.8};
    public static final double[] speeds = new double[]{60.0, 77.0, 91.0, 108.0, 124.0, 147.0, 169.0, 198.0};

    public SeaSurface(ShipWorld heightMap) {
        this.heightMap = heightMap;
    }

    public static float swellFactor(double time, double x, double y) {
        // Three slow sines of time and position. With all three at zero the sum is 0.44, which
        // gives 0.14 + 0.92 * 0.44 = 0.5448.
        double operations = Math.sin(time / 431.0 + (x - 2500.0) / 650.0 + (y - 4000.0) / 1000.0);
        double basin = Math.sin(time / 811.0 - x / 900.0 + y / 700.0);
        double front = Math.sin(time / 139.0 + x / 350.0);
        double imbalance = basin * 0.17 + (0.44 + operations * 0.26) + front * 0.1;
        // The clamp keeps the result between 0.14 + 0.92 * 0.03 = 0.1676 and 0.14 + 0.92 * 0.98 =
        // 1.0416.
        double clamped = Math.max(0.03, Math.min(0.98, imbalance));
        return (float) (0.14 + 0.92 * clamped);
    }

    public static float waveHeight(double time, double x, double y, float tile, float calm) {
        double cycle = 1200.0;
        double wrapped = time % cycle;
        // The second modulo maps negative times into [0, 1200); for example, -300 becomes 900.
        // Every speed is a whole number, so wrapping shifts each phase by a multiple of 2π and the
        // waves stay continuous.
        wrapped = (wrapped + cycle) % cycle;
        double strength = StringUtil.mix(calm, 0.58f, SeaSurface.swellFactor(time, x, y), tile);
        double wx = x;
        double wy = y;
        // Fixed-point iteration for the undisplaced point that moves onto (x, y).
        for (int pass = 0; pass < 5; ++pass) {
            double dx = 0.0;
            double dy = 0.0;
            for (int i = 0; i < 8; ++i) {
                // The wavenumber makes wave i repeat every 12 / periods[i] units along its
                // direction. speeds[i] is the number of full cycles that wave completes per 1200
                // time units.
                double k = 6.283185307179586 * periods[i] / 12.0;
                double phase = k * (dirX[i] * wx + dirY[i] * wy) - 6.283185307179586 * speeds[i] / cycle * wrapped + phases[i];
                // The horizontal offset uses a fifth of the vertical amplitude, which keeps the
                // fixed-point passes converging toward a single undisplaced point.
                double magnitude = 0.2 * strength * amplitudes[i];
                double offset = magnitude * Math.cos(phase);
                dx += dirX[i] * offset;
                dy += dirY[i] * offset;
            }
            wx = x - dx;
            wy = y - dy;
        }
        double surfaceY = 0.0;
        for (int i = 0; i < 8; ++i) {
            double amplitude = amplitudes[i] * strength;
            double k = 6.283185307179586 * periods[i] / 12.0;
            double phase = k * (dirX[i] * wx + dirY[i] * wy) - 6.283185307179586 * speeds[i] / cycle * wrapped + phases[i];
            surfaceY += amplitude * Math.sin(phase);
        }
        return (float) surfaceY;
    }

    public final float sampleHeight(double time, double x, double y) {
        float calm = this.heightMap == null
                ? 0.0f
                : this.heightMap.swellHeightAt((float) x, (float) y);
        // Shifting by half a cell treats cell centres as sample points. For example, x = 3.2 gives
        // cell 2 with step 0.7, so the result mixes 0.3 of cell 2 with 0.7 of cell 3.
        float localX = (float) x - 0.5f;
        float localY = (float) y - 0.5f;
        int cellX = (int) Math.floor(localX);
        int cellY = (int) Math.floor(localY);
        float localStepX = localX - (float) cellX;
        float localStepY = localY - (float) cellY;
        // Bilinear interpolation of the coverage of the four surrounding cells.
        float top = ShipWorld.coverage(cellX, cellY) * (1.0f - localStepX)
                + localStepX * ShipWorld.coverage(cellX + 1, cellY);
        float cluster = ShipWorld.coverage(cellX, cellY + 1) * (1.0f - localStepX)
                + localStepX * ShipWorld.coverage(cellX + 1, cellY + 1);
        float tile = (1.0f - localStepY) * top + localStepY * cluster;
        return SeaSurface.waveHeight(time, x, y, tile, calm);
    }
}
