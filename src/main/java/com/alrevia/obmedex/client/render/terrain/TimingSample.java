/*
 * Plain holder of start, last and end times for one span.
 */
package com.alrevia.obmedex.client.render.terrain;

public final class TimingSample {
    public long startTime;
    public long lastTime;
    public long endTime;
}
