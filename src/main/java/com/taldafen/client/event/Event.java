package com.taldafen.client.event;

/**
 * A task that EventManager runs every tick; it gets its container, through which it can stop itself.
 */
public interface Event {

	void execute(EventContainer container);
}
