/*
 * Computes water height at a point and time as a sum of eight directional sine waves. The sum is
 * scaled by a slow swell factor and by a value interpolated bilinearly from
 * MaritimeModel.distanceAt. Before summing, five rounds of horizontal displacement find the source
 * point. The static tables are parallel arrays indexed by wave 0 to 7.
 */
package maritime;

public final class WaveSampler {
	/**
	 * Each pair (xWeights[i], yWeights[i]) is a unit vector, for example (0.8, 0.6), that gives
	 * wave i's direction.
	 */
	public static final double[] xWeights = new double[]{
		0.8, 0.6, -0.406138466, 0.913811549, 0.707106781, -0.707106781, 0.832050294, -0.554700196
	};

	public static final double[] yWeights = new double[]{
		0.6, 0.8, 0.913811549, 0.406138466, -0.707106781, 0.707106781, -0.554700196, 0.832050294
	};

	public static final double[] amplitudes = new double[]{0.30,0.24,0.16,0.12,0.08,0.05,0.03,0.02};

	public static final double[] periods = new double[]{  // 8
		1.00, 1.60, 2.30, 3.10, 4.20, 5.60, 7.40, 9.80
	};

	public static final double[] offsets = new double[]{       // 8
    0.0, 0.9, 1.7, 2.6, 0.4, 1.2, 2.0, 2.8
  };

	/**
	 * The speeds are whole numbers, so each wave completes a whole number of phase turns per 1200
	 * time units. This is why wrapping the time gives no jump.
	 */
	public static final double[] speeds = new double[] {                 // 8
    60.0*(1.0), 77.0*(1.0), 91.0*(1.0), 108.0*(1.0), 124.0*(1.0), 147.0*(1.0), 169.0*(1.0), 198.0*(1.0)
  };

	public WaveSampler() {
	}
	
	/**
	 * Three slow sines around 0.44 are clamped to [0.03, 0.98] and mapped through 0.14 + a*0.92,
	 * which gives 0.1676 to 1.0416. It uses the unwrapped time.
	 */
	public static float swellHeight(double time, double x, double y) {
		double amplitude = 0.44 +
			0.26 * Math.sin(time / 431.0 + (x - 2500.0) / 650.0 + (y - 4000.0) / 1000) +
			0.17 * Math.sin(time / 811.0 - x / 900.0 + y / 700.0) +
			0.10 * Math.sin(time / 139.0 + x / 350.0);
		amplitude = Math.max(0.03, Math.min(0.98, amplitude));
		return (float)(0.14 + amplitude * 0.92);
	}

	public static float sampleWave(double time, double x, double y) {
    // Wrap the time into a single 1200-unit cycle
    double period = 1200.0;
    double cycleTime = ((time % period) + period) % period;

    float d = swellHeight(time, x, y);

    // Bilinear interpolation of the grid values around the sample point
    float dtx = (float)x - 0.5F;
    float dty = (float)y - 0.5F;
    // floor, not a cast, keeps the cell right for negative coordinates. Example: x 3.2 gives dtx
    // 2.7, cell 2 and fracX 0.7.
    int ggx0 = (int)Math.floor((double)dtx);
    int ggy0 = (int)Math.floor((double)dty);
    float fracX = dtx - (float)ggx0;
    float fracY = dty - (float)ggy0;
    float u0 = (float)MaritimeModel.distanceAt(ggx0, ggy0);
    float u1 = (float)MaritimeModel.distanceAt(ggx0 + 1, ggy0);
    float u2 = (float)MaritimeModel.distanceAt(ggx0, ggy0 + 1);
    float u3 = (float)MaritimeModel.distanceAt(ggx0 + 1, ggy0 + 1);
    float base = u0 * (1.0F - fracX) + u1 * fracX;
    float neighbor = u2 * (1.0F - fracX) + u3 * fracX;
    float interped = base * (1.0F - fracY) + neighbor * fracY;
    // baseHeight scales every amplitude, so where the interpolated value is 0 the surface is flat.
    double baseHeight = interped * d;

    double sampleX = x;
    double sampleY = y;

    // Iteratively undo the horizontal displacement to find the source point
    for (int j = 0; j < 5; j++) {

      double displaceX = 0.0;
      double displaceY = 0.0;
      for (int i = 0; i < 8; i++) {
        // This phase formula must stay identical to the one in the height loop.
        double angle = 6.283185307179586 * periods[i] / 12.0 * (xWeights[i] * sampleX + yWeights[i] * sampleY) - speeds[i] * 6.283185307179586 / 1200.0 * cycleTime + offsets[i];
        // Pushes the point along wave i's own direction by 0.2 times its scaled amplitude times
        // cos(angle).
        double strength = 0.2 * baseHeight * amplitudes[i] * Math.cos(angle);
        displaceX += xWeights[i] * strength;
        displaceY += yWeights[i] * strength;
      }

      sampleX = x - displaceX;
      sampleY = y - displaceY;
    }

    double waveHeight = 0.0;
    for (int i = 0; i < 8; i++) {
      double amp2 = amplitudes[i] * baseHeight;
      double angle = 6.283185307179586 * periods[i] / 12.0 * (xWeights[i] * sampleX + yWeights[i] * sampleY) - speeds[i] * 6.283185307179586 / 1200.0 * cycleTime + offsets[i];
      waveHeight += amp2 * Math.sin(angle);
    }

    return (float)waveHeight;
  }
}
