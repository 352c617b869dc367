package credentials.playservices.tasks;

import app.callbacks.Callback;
import app.tasks.CallbackTask;
import app.runtime.CancelCheck;
import app.util.Assertions;

import com.alrevia.obmedex.client.render.terrain.TerrainRenderer;
import com.alrevia.obmedex.client.render.terrain.TileEmitter;

import androidx.credentials.exceptions.GetCredentialException;

/**
 * Serves either as a terrain tile listener that sets a flag in a boolean
 * array on a hit, or as a callback that hands a credential error to the
 * hub's executor.
 */
public final class TerrainEventBridge implements Callback, TileEmitter {
	public final int index;
	/**
	 * Holds a boolean array when used as a tile listener and a CancelCheck when used as a
	 * callback; the other use throws ClassCastException.
	 */
	public final Object flags;

	public TerrainEventBridge(int index, Object flags) {
		this.index = index;
		this.flags = flags;
	}

	@Override
	public void emitTile(int x0, int y0, int z0, int x1, int y1, int z1, int x2, int y2, int z2, int x3, int y3) {
		boolean[] mask = (boolean[])flags;
		// Once the first slot is true, later tiles skip the range check.
		if (!mask[0]) {
			if (TerrainRenderer.isInRange(y1, z1, x2, z2, x3, y3))
				mask[0] = true;
		}
	}

	@Override
	public Object invoke(Object p1) {
		GetCredentialException e = (GetCredentialException)p1;
		Assertions.checkNotNull(e, "e");
		CancelCheck hub = (CancelCheck)flags;
		hub.getExecutor().execute(new CallbackTask(hub, e, 1));
		return kotlin.Unit.INSTANCE;
	}
}
