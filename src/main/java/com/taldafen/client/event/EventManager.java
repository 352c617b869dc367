package com.taldafen.client.event;

import java.util.ArrayList;
import java.util.List;

public class EventManager implements Runnable {

	/**
	 * Used to determine the loop within the lowest seek wait time.
	 * 
	 * Example: Say X event has the lowest seek wait time out of all the other 
	 * events, this will cause the thread to wait for a specific period of time before
	 * checking all the other events.
	 */
	private static final double WAIT_FOR_FACTOR = 0.5;
	
	
	/**
	 * Allows this thread to run or not.
	 */
	public static volatile boolean shutdown = false;
	
	
	/**
	 * The single instance.
	 */
	private static EventManager singleton = null;
	
	
	/**
	 * The thread running this singleton.
	 */
	private Thread thread;
	
	
	/**
	 * A list of events within the queue.
	 */
	private List<EventContainer> events = new ArrayList<EventContainer>();
	
	
	private EventManager() {
		
	}
	
	
	/**
	 * Retrieves the singleton, creating it and starting its thread on first use.
	 */
	public static synchronized EventManager getSingleton() {
		if(singleton == null) {
			singleton = new EventManager();
			singleton.thread = new Thread(singleton);
			singleton.thread.start();
		}
		return singleton;
	}
	
	
	/**
	 * Creates the singleton and starts its thread.
	 */
	public static void initialise() {
		getSingleton();
	}
	
	
	/**
	 * Runs every event in the list whose tick has elapsed, then waits until the
	 * next check.
	 */
	@Override
	public synchronized void run() {
		
		/*
		 * Create a remove type event list.
		 */
		List<EventContainer> remove = new ArrayList<EventContainer>();
		while(true) {
			
			long waitFor = -1;
			
			for(EventContainer container : new ArrayList<EventContainer>(events)) {
				
				/*
				 * This event is now stopped.
				 */
				if(!container.isRunning()) {
					// Stopped containers are removed after the loop.
					remove.add(container);
					continue;
				}
				
				/*
				 * How long has it been since the last run?
				 */
				long time = (System.currentTimeMillis() - container.getLastRun());
				
				/*
				 * This time has exceeded the allotted time? While shut down, no events are executed.
				 */
				if(!shutdown && time >= container.getTick()) {
					container.execute();
				}
				
				/*
				 * Ensure the next wait does not exceed the current.
				 */
				if(container.getTick() < waitFor || waitFor == -1)
					waitFor = container.getTick();
			}
			
			/*
			 * Remove any events that have been finished for good.
			 */
			for(EventContainer container : remove) {
				events.remove(container);
			}
			remove.clear();
			
			// wait releases this monitor. That is the only point where the synchronized addEvent
			// can add an event while the loop runs.
			try {
				
				if(waitFor == -1) {
					// With no running events the thread sleeps until addEvent calls notify.
					this.wait();
				} else {
					// The wait is half the smallest tick, rounded up. For example, a smallest tick
					// of 25 gives ceil(12.5) = 13 ms. A smallest tick of 0 waits 1 ms, since wait(0)
					// would block until notified.
					int decimalWaitFor = Math.max(1, (int) Math.ceil(waitFor * WAIT_FOR_FACTOR));
					this.wait(decimalWaitFor);
				}
				
			} catch(InterruptedException e) {
				// After an interrupt the singleton is dropped along with every pending event, so
				// the next getSingleton starts a fresh manager and thread.
				singleton = null;
				events = null;
				thread = null;
				break;
			}
		}
	}

	
	/**
	 * Add a event to the population of the singleton. 
	 * 
	 * @param event The event which gets executed.
	 * @param tick The ticks between executions.
	 */
	public synchronized void addEvent(Event event, int tick) {
		events.add(new EventContainer(event, tick));
		// Wakes the loop so the new event's tick is checked without waiting out the current wait.
		this.notify();
	}
	
	
	/**
	 * Shutdowns the thread from running currently.
	 */
	public static void shutdown() {
		shutdown = true;
	}
}
