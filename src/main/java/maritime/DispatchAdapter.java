/*
 * Implements several unrelated callback and factory interfaces in one class. Each method casts the
 * shared payload field to the type it needs: an ActionHost for the listener methods, an
 * ActionQueue for scheduling, a MapRegion for map redraws, a renderer for rectangle fills, a Type
 * or Class for create, a B_2 for permission results, a parcelable or credential request for binder
 * calls, and an eight-slot Model array for loadRigBinding. The instance must be built with a
 * payload that matches how it will be used, since a mismatch fails at the cast with a
 * ClassCastException.
 */
package maritime;

import app.api.ObjectFactory;
import app.client.GameClient;
import app.client.Model;
import app.keyinput.PixelSink;
import app.telemetry.TelemetryHelper;
import app.telemetry2.TelemetryBinderProxy;
import app.telemetry2.TelemetryServiceClient;
import com.google.android.gms.identitycredentials.GetCredentialRequest;
import com.alrevia.obmedex.client.render.terrain.InterfacePrimitiveRenderer;
import com.alrevia.obmedex.client.render.terrain.TerrainAtlas;
import com.badlogic.gdx.graphics.Texture;

import E0.TelemetryProxy;

import I0.ParcelHelper;

import Q0.LocEntry;

import f.ActionCallback;
import f.ActionEntry;
import f.ActionListener;
import f.ActionQueue;
import f.ActionRequest;
import f.ActionRequestBase;
import f.ActionRunnable;

import g.ActionHost;
import g.CachedPixels;

import identity.internal.IdentityCredentialClient;
import identity.internal.IdentityCredentialCallbacksStub;
import identity.internal.IdentityCredentialService;
import identity.internal.IdentityCredentialsProxy;

import q0.RequestOptions;
import q0.RequestWrapper;

import s0.ParcelablePayload;

import world.map.MapRegion;
import app.worldmap.ThreadContext;
import app.worldmap.ContextConsumer;

import android.content.pm.PackageManager;
import serialization.Compartment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Log;

import androidx.fragment.app.B_2;
import androidx.fragment.app.y_2;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

/**
 * The kind value only matters in two methods. In accept(Object, Object), kind 1 selects the
 * identity-credential call and any other value the telemetry call. In create, kind 3 selects class
 * instantiation and any other value EnumMap creation.
 */
public final class DispatchAdapter implements ObjectFactory, ContextConsumer, LocEntry, PixelSink, androidx.activity.result.b, CachedPixels, ActionListener {

	/**
	 * It is final, so an instance keeps one branch choice for its whole life.
	 */
	public final int kind;
	public Object payload;

	public DispatchAdapter(int kind) {
		this.kind = kind;
	}

	public DispatchAdapter(int kind, Object payload) {
		this.kind = kind;
		this.payload = payload;
	}

	/**
	 * Sets up the rig cache, where slot 2i holds the primary model and slot 2i+1 the secondary
	 * model for cloth index i (0 to 3).
	 */
	public DispatchAdapter() {
		this.kind = 0;
		this.payload = new Model[8];
	}

	/**
	 * The root of an ActionRequestBase is closed before forwarding, so it is closed even when the
	 * host has no listener.
	 */
	@Override
	public void onChanged(ActionRequest request, boolean success) {
		if (request instanceof ActionRequestBase) {
			((ActionRequestBase)request).state.getRoot().close(false);
		}
		ActionHost host = (ActionHost)this.payload;
		ActionListener listener = host.listener;
		if (listener != null) {
			listener.onChanged(request, success);
		}
	}

	/**
	 * Rethrows any checked exception, such as a RemoteException from transact, unchanged through
	 * sneakyThrow instead of wrapping it.
	 */
	@Override
	public void accept(Object remote, Object task) {
		try {
			switch (this.kind) {

				default:
					TelemetryServiceClient client = (TelemetryServiceClient)remote;
					M0.d_2 source = (M0.d_2)task;
					TelemetryProxy binderProxy = (TelemetryBinderProxy)client.q();
					Parcel data = Parcel.obtain();
					// The interface descriptor goes first so the receiving side can match the call
					// to its interface.
					data.writeInterfaceToken(binderProxy.descriptor);

					int calIdx = TelemetryHelper.VERSION;
					ParcelablePayload payload = (ParcelablePayload)this.payload;
					// A leading flag of 0 or 1 tells the reader whether a payload follows, so a
					// null payload still gives a well-formed parcel.
					if (payload == null) {
						data.writeInt(0);
					} else {
						data.writeInt(1);
						payload.writeToParcel(data, 0);
					}

					try {
						// FLAG_ONEWAY returns without waiting for the remote side, so no reply
						// parcel is passed.
						binderProxy.binder.transact(1, data, null, IBinder.FLAG_ONEWAY);
					} finally {
						data.recycle();
					}
					// Runs only when transact returns without throwing.
					source.b(null);
					break;
				case 1:
					M0.d_2 completionSource = (M0.d_2)task;
					IdentityCredentialClient identityClient = (IdentityCredentialClient)remote;
					// The task goes into a callbacks binder sent to the service, and this branch
					// never passes a value to the task itself.
					IdentityCredentialCallbacksStub callbacks = new IdentityCredentialCallbacksStub(completionSource);
					IdentityCredentialService service = (IdentityCredentialService)identityClient.q();
					RequestOptions options = new RequestOptions(-1, -1, 0, true);
					RequestWrapper wrapper = new RequestWrapper(options);
					IdentityCredentialsProxy identityProxy = (IdentityCredentialsProxy)service;
					Parcel inParcel = Parcel.obtain();
					inParcel.writeInterfaceToken("com.google.android.gms.identitycredentials.internal.IIdentityCredentialService");

					int marParam = ParcelHelper.VERSION;
					// Parcel contents are positional, so the callback binder, the request and the
					// wrapper must stay in this order.
					inParcel.writeStrongBinder(callbacks);

					ParcelHelper.writeParcelable(inParcel, (GetCredentialRequest)this.payload);

					ParcelHelper.writeParcelable(inParcel, wrapper);

					Parcel outParcel = Parcel.obtain();
					try {
						identityProxy.binder.transact(1, inParcel, outParcel, 0);
						// readException rethrows any exception the service wrote into the reply.
						// Both parcels are recycled on every path.
						outParcel.readException();
					} finally {
						inParcel.recycle();
						outParcel.recycle();
					}

			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public void accept(ThreadContext mapState) {
refresh: {
			MapRegion region = (MapRegion)this.payload;
			if (region.disposed) {
				break refresh;
			}

			if (region.loader.needsUpdate(region)) {
				GameClient gameState = region.client;
				// The draw offsets are static, so they are swapped to this region's offsets under
				// the client's monitor. They are restored in finally, which leaves them unchanged
				// for other code even if draw throws.
				synchronized (gameState) {
					int prevOffsetX = GameClient.drawOffsetX;
					int prevOffsetY = GameClient.drawOffsetY;
					try {
						GameClient.drawOffsetX = region.offsetX;
						GameClient.drawOffsetY = region.offsetY;
						mapState.reset();
						region.draw(mapState, true);
					} finally {
						GameClient.drawOffsetX = prevOffsetX;
						GameClient.drawOffsetY = prevOffsetY;
					}
				}
			}
		}
	}

	/**
	 * The host's active request always gets false. Any other request is deferred to host.listener,
	 * with false when there is no listener.
	 */
	@Override
	public boolean canHandle(ActionRequest requestStack) {
		ActionHost host = (ActionHost)this.payload;
		ActionRequest active = host.active;
		if (requestStack == active) {
			return false;
		}
		ActionListener listener = host.listener;
		if (listener != null) {
			return listener.canHandle(requestStack);
		}
		return false;
	}

	/**
	 * Neither branch returns null on failure; both throw instead.
	 */
	@Override
	public Object create() {
		switch (this.kind) {

			default:
				Type type = (Type)this.payload;
				// Example: a payload of EnumMap<Color, String> yields new EnumMap(Color.class). A
				// raw Class payload, or a type argument that is a wildcard or is itself
				// parameterized, throws Compartment.
				if (type instanceof ParameterizedType) {
					Type elementType = ((ParameterizedType)type).getActualTypeArguments()[0];
					if (elementType instanceof Class) {
						return new EnumMap((Class<Enum>) elementType);
					}
					throw new Compartment("Invalid EnumMap type: " + type.toString());
				}
				throw new Compartment("Invalid EnumMap type: " + type.toString());
			case 3:
				Class<?> rawType = (Class<?>)this.payload;
				try {
					// Any exception from this call is wrapped in a RuntimeException whose message
					// names the class.
					Object instance = Q0.v_2.a.a(rawType);
					return instance;
				} catch (Exception e) {
					throw new RuntimeException("Unable to create instance of " + rawType + ". Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.", e);
				}

		}
	}

	/**
	 * Stretches the white texture over the rectangle in one colour. A zero or negative size, or a
	 * null texture, draws nothing.
	 */
	@Override
	public void fillRect(int x, int y, int width, int height, int rgb) {
		if (width > 0 && height > 0) {
			InterfacePrimitiveRenderer renderer = (InterfacePrimitiveRenderer)this.payload;
			Texture tex = TerrainAtlas.whiteTexture();
			if (tex != null) {
				renderer.drawRect(tex, x, y, width, height, rgb, false);
			}
		}
	}

	@Override
	public void f(Object result) {
		Map results = (Map)result;
		// The arrays are paired by index, which relies on keySet and values of the same map
		// iterating in the same order.
		String[] permissions = (String[])results.keySet().toArray(new String[0]);
		ArrayList grants = new ArrayList(results.values());
		int[] grantResults = new int[grants.size()];
		for (int i = 0; i < grants.size(); i++) {
			// Example: {CAMERA=true, MIC=false} gives [PERMISSION_GRANTED, PERMISSION_DENIED]. A
			// null value throws on unboxing.
			grantResults[i] = (Boolean)grants.get(i) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		}
		B_2 fm = (B_2)this.payload;
		y_2 record = (y_2)fm.C.pollFirst();
		// When pollFirst yields null, the result is logged and dropped.
		if (record == null) {
			Log.w("FragmentManager", "No permissions were requested for " + this);
			return;
		}
		String who = record.b;
		androidx.fragment.app.n_2 fragment = fm.c.g(who);
		if (fragment == null) {
			Log.w("FragmentManager", "Permission request result delivered for unknown Fragment " + who);
		} else {
			fragment.onRequestPermissionsResult(record.c, permissions, grantResults);
		}
	}

	@Override
	public void onCancel(ActionRequest request, ActionCallback callback) {
		ActionQueue queue = (ActionQueue)this.payload;
		queue.handler.removeCallbacksAndMessages(request);
	}

	@Override
	public void onSchedule(ActionRequest request, ActionCallback callback) {
		ActionQueue queue = (ActionQueue)this.payload;
		Handler handler = queue.handler;
		// A null token clears every pending callback on the handler, so a step scheduled earlier
		// for any request is dropped.
		handler.removeCallbacksAndMessages(null);
		ArrayList entries = queue.entries;
		int idx = -1;
		int size = entries.size();
		for (int i = 0; i < size; i++) {
			if (request == ((ActionEntry)entries.get(i)).target) {
				idx = i;
				break;
			}
		}
		if (idx == -1) {
			return;
		}
		int nextIdx = idx + 1;
		// Example: with entries [A, B, C] and request B, the runnable carries C. With request C it
		// carries null. A request not in the list posts nothing.
		ActionEntry nextEntry = (nextIdx < entries.size()) ? (ActionEntry)entries.get(nextIdx) : null;
		ActionRunnable runnable = new ActionRunnable(this, nextEntry, callback, request);
		long triggerTime = SystemClock.uptimeMillis() + 200L;
		// Using the request as token lets onCancel remove this runnable. postAtTime expects
		// uptimeMillis time, and 200 ms is added.
		queue.handler.postAtTime(runnable, request, triggerTime);
	}

	/**
	 * Draws a vertical gradient: both top corners use topRgb and both bottom corners use
	 * bottomRgb, with texture coordinates running from (0,0) at the top-left to (1,1) at the
	 * bottom-right.
	 */
	@Override
	public void fillRectAlpha(int x, int y, int width, int height, int topRgb, int bottomRgb) {
		if (width > 0 && height > 0) {
			InterfacePrimitiveRenderer renderer = (InterfacePrimitiveRenderer)this.payload;
			Texture tex = TerrainAtlas.whiteTexture();
			if (renderer.isReady(tex) && width > 0 && height > 0) {
				float left = x;
				// Converts to a bottom-left origin. With viewHeight 480, y 10 and height 20,
				// bottom is 450 and top is 470.
				float bottom = renderer.viewHeight - y - height;
				float right = left + width;
				float top = bottom + height;
				// putVertex returns the next write offset, so each call must receive the previous
				// result. The quad is flushed only after all four vertices are written.
				int vOff = renderer.putVertex(renderer.quadVerts, 0, left, bottom, InterfacePrimitiveRenderer.colorToFloat(bottomRgb), 0.0F, 1.0F);
				vOff = renderer.putVertex(renderer.quadVerts, vOff, left, top, InterfacePrimitiveRenderer.colorToFloat(topRgb), 0.0F, 0.0F);
				vOff = renderer.putVertex(renderer.quadVerts, vOff, right, top, InterfacePrimitiveRenderer.colorToFloat(topRgb), 1.0F, 0.0F);
				vOff = renderer.putVertex(renderer.quadVerts, vOff, right, bottom, InterfacePrimitiveRenderer.colorToFloat(bottomRgb), 1.0F, 1.0F);
				renderer.flushQuad(tex, false);
			}
		}
	}

	/**
	 * Returns the cached model for cloth index 0 to 3, using layoutId for the primary slot and
	 * mastId for the secondary. Example: clothIndex 2 with isSecondary true uses slot 5. An
	 * out-of-range index returns null.
	 */
	public Model loadRigBinding(int clothIndex, boolean isSecondary) {
		if (clothIndex < 0 || clothIndex >= 4) {
			return null;
		}
		ShipLayout source = MaritimeModel.entries[clothIndex];
		int bindingOffset = clothIndex * 2;
		int bindingIndex = bindingOffset + (isSecondary ? 1 : 0);
		Model[] bindings = (Model[])this.payload;
		// When the primary is requested while the secondary slot is empty, the mast model is also
		// acquired, but it is not cached.
		if (!isSecondary && bindings[bindingOffset + 1] == null) {
			Model.acquireModel(source.mastId, false, true);
		}
		if (bindings[bindingIndex] != null) {
			return bindings[bindingIndex];
		}
		int modelId = isSecondary ? source.mastId : source.layoutId;
		// A null model is stored as null, so later calls for that slot load it again.
		Model model = Model.acquireModel(modelId, false, true);
		if (model != null) {
			// Each index array gets its own clone of defaultIndices, so a change to one leaves the
			// others and the defaults untouched.
			model.indicesA = model.defaultIndices.clone();
			model.indicesB = model.defaultIndices.clone();
			model.indicesC = model.defaultIndices.clone();
			model.initRig();
			// The resource is read again on every cache miss. A missing resource fails on the
			// first read and ends up as IllegalStateException.
			try (DataInputStream input = new DataInputStream(DispatchAdapter.class.getResourceAsStream("/maritime/voyage-rigging.bin"))) {
				// The header int and a version short of 1 must both match before anything else is
				// read.
				if (input.readInt() != 1481787719 || input.readUnsignedShort() != 1) {
					throw new IOException("Rig schema");
				}
				int count = input.readUnsignedByte();
				// Scan the bundled rig entries for the one matching this model
				search: {
					for (int i = 0; i < count; i++) {
						int sourceModelId = input.readInt();
						int vertexCount = input.readInt();
						int weightCount = input.readUnsignedByte();
						// Every entry is checked and fully read, even when it is not the match, so
						// the stream stays aligned. The limits cap each weight array at 96 floats
						// and the topology at 65535 bytes.
						if (vertexCount < 1 || vertexCount > 65535 || weightCount < 1 || weightCount > 24) {
							throw new IOException("Rig limits");
						}
						// The floats are read in turns: four for A, then four for B. Example:
						// weightCount 2 puts floats 0-3 and 8-11 in A, and 4-7 and 12-15 in B.
						float[] weightsA = new float[weightCount * 4];
						float[] weightsB = new float[weightCount * 4];
						for (int j = 0; j < weightCount; j++) {
							for (int k = 0; k < 4; k++) {
								weightsA[j * 4 + k] = input.readFloat();
							}
							for (int k = 0; k < 4; k++) {
								weightsB[j * 4 + k] = input.readFloat();
							}
						}
						byte[] topology = new byte[vertexCount];
						input.readFully(topology);
						// The first entry with this id is used, and its vertex count must equal
						// the loaded model's.
						if (sourceModelId == modelId) {
							if (model.vertexCount != vertexCount) {
								throw new IOException("Native rig topology");
							}
							model.topology = topology;
							model.floatsA = weightsA;
							model.floatsB = weightsB;
							break search;
						}
					}
					throw new IOException("Missing native rig");
				}
			} catch (Exception ex) {
				throw new IllegalStateException("Cannot bind sailing rig " + modelId, ex);
			}
		}
		bindings[bindingIndex] = model;
		return model;
	}

	/**
	 * The cast targets an inferred type that erases to Throwable, so the original throwable is
	 * thrown unwrapped. The RuntimeException return type only lets callers write throw, and the
	 * method never returns.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
