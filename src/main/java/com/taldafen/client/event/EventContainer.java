package com.taldafen.client.event;

/**
 * Holds a single event together with its timing and running state.
 *
 */
public class EventContainer {

	/**
	 * Ticks of time in between runs.
	 */
	private int tick;

	/**
	 * The class which is going to be executed upon running.
	 */
	private Event event;

	/**
	 * Checks if the event is running (dead state).
	 */
	private boolean isRunning;

	/**
	 * The last time is was ran.
	 */
	private long lastRun;

	/**
	 * The constructor for a event container class.
	 *
	 * @param evt The event to piggy back off of.
	 * @param tick The ticks between executions.
	 */
	protected EventContainer(Event evt, int tick) {
		// EventManager compares this against elapsed milliseconds, so the tick is a millisecond
		// interval.
		this.tick = tick;
		this.event = evt; 
		this.isRunning = true;
		// Starting from construction time means the first run comes one full tick after the event
		// is added.
		this.lastRun = System.currentTimeMillis();
	}

	public void stop() {
		isRunning = false;
	}

	public boolean isRunning() {
		return isRunning;
	}

	public int getTick() {
		return tick;
	}

	public void execute() {
		// Stamped before the event runs, so the next interval counts from the start of this run.
		lastRun = System.currentTimeMillis();
		event.execute(this);
	}

	public long getLastRun() {
		return lastRun;
	}
}
