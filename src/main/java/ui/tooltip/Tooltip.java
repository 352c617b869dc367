package ui.tooltip;

import app.journal.GameClient;

public abstract class Tooltip {

	public String text;
	public int posX;
	public int posY;

	public long startTime;
	public long duration;

	public Tooltip(String text, int x, int y) {
		posX = x;
		posY = y;
		this.text = text;
	}

	/**
	 * Timed tooltip that records its creation time. The three-argument form leaves duration 0,
	 * which draws without fading.
	 */
	public Tooltip(int x, int y, String text, long duration) {
		posX = x;
		posY = y;
		this.text = text;
		this.duration = duration;
		this.startTime = System.currentTimeMillis();
	}

	public abstract void draw(GameClient client);

}
