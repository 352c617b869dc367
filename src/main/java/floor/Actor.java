/*
 * Keeps per-instance state on top of CacheBackend: a FrameInfo layer array read through
 * bounds-checked getters, sequence, spot animation and model references, ticks, position, counters
 * and a target. reset takes position and both ticks from its arguments and sets the other fields
 * it touches to fixed start values. It leaves flagBits and the array objects in place, and resets
 * and then detaches any linked actor.
 */
package floor;

import cache.CacheBackend;

import app.decode.DecoderState;
import app.decode.FrameInfo;
import app.decode.ImageState;
import decode.Model;
import app.decode.SceneObject;

import content.Sequence;
import content.ShoreData;

public final class Actor extends CacheBackend {

	/**
	 * Returns null when layerCount is 0 or less, or when the array is missing.
	 */
	public FrameInfo getFirstLayer() {
		if (layerCount > 0 && layers != null)
			return layers[0];
		return null;
	}

	/**
	 * Valid indices run from 0 to layerCount - 1, not to the array length; any other index gives
	 * null.
	 */
	public FrameInfo getLayer(int i) {
		if (i >= 0 && i < layerCount && layers != null)
			return layers[i];
		return null;
	}

	/**
	 * Needs layerSlots and layerIndices to be non-null, with layerIndices at least as long as
	 * layerSlots, because both are cleared using layerSlots' length.
	 */
	public void reset(int posX, int posY, int time) {
		this.startTick = time;
		this.endTick = time;
		this.x = posX;
		this.y = posY;
		for (int idx = 0; idx < layerSlots.length; idx++) {
			layerSlots[idx] = null;
			layerIndices[idx] = 0;
		}

		layerMask = 0;
		paused = false;
		stopped = false;
		waitTicks = 0;
		walkStep = 0;
		idleTicks = 0;
		sequence = null;
		spotAnimation = null;
		model = null;
		modelOverride = null;
		// Only the first layerCount entries are nulled; the array object itself stays assigned.
		if (layers != null)
			for (int idx = 0; idx < layerCount; idx++)
				layers[idx] = null;

		layerCount = 0;
		primaryLayer = null;
		targetX = -1;
		targetY = -1;
		targetFace = -1;
		colorValue = 6373407;
		scale = 0.0F;
		opacity = 4F;
		moveCounter = 0;
		locked = false;
		tickCounter = 0;
		stepCounter = 0;
		// The linked actor is reset to zero position and time before the link is dropped, and its
		// own linked actor is cleared the same way in turn.
		if (linkedActor != null) {
			linkedActor.reset(0, 0, 0);
			linkedActor = null;
		}
	}

	public ShoreData spotAnimation;
	public Sequence sequence;
	public int waitTicks;
	public int walkStep;
	public boolean paused;
	public boolean stopped;
	public int idleTicks;
	public int colorValue;
	public Model model;
	public ImageState modelOverride;
	public int layerCount;
	public DecoderState primaryLayer;
	public float opacity;
	public int startTick;
	public int x;
	public int y;
	public int endTick;
	public float scale;
	public int moveCounter;
	public boolean locked;
	public int tickCounter;
	public int stepCounter;
	public FrameInfo[] layers;
	public int targetX;
	public int targetY;
	public int targetFace;
	public int flagBits;
	public Actor linkedActor;
	public int[] layerIndices;
	public int layerMask;
	public SceneObject[] layerSlots;

}
