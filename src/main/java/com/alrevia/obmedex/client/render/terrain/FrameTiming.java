/*
 * Holds a start time, an end time and the elapsed time for one measured span.
 */
package com.alrevia.obmedex.client.render.terrain;

public final class FrameTiming {
   public long startTime;
   public long endTime;
   public long elapsed;
}
