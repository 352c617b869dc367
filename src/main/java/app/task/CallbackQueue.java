/*
 * Serves several unrelated roles chosen by the constructor, with buffer and data cast differently
 * in each. With no arguments, buffer is a plain lock and data a queue of CompletionDispatchers
 * that enqueue fills and drain empties. The ByteReader and array constructors build an int header
 * table with one int row per entry. The RegistryOwner constructor backs the saved-state methods,
 * and the int constructor backs the DeviceKeyService sample buffer. Each method only works for the
 * role whose field types its casts match.
 */
package app.task;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.savedstate.Recreator;

import app.journal.GameClient;
import app.io.ByteReader;
import app.render.DeviceKeyService;
import app.savedstate.RegistryAttacher;
import app.savedstate.RegistryOwner;
import app.savedstate.StateProvider;
import app.savedstate.StateRegistry;

import collect.EntryIterator;
import collect.LinkedEntryMap;

import com.badlogic.gdx.utils.BufferUtils;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayDeque;
import java.util.Map;

public final class CallbackQueue implements DeviceKeyService {
    public final Object buffer;
    /**
     * Its meaning depends on the role. In the dispatcher role it is true while a thread is
     * draining. In the table roles it records whether any header equals 241, in the saved-state
     * role whether attachRegistry has run, and in the sample role whether the requested capacity
     * was zero.
     */
    public boolean ready;

    public Object data;

    public CallbackQueue() {
        this.buffer = new Object();
    }

    /**
     * Reads the entry count, then one header per entry, then one row length per entry, then every
     * row's values. For example, count 2, headers 5 and 9, and lengths 3 and 1 are followed by
     * four more values, three for row 0 and one for row 1. compactEncoding only chooses
     * readCompactInt over readInt.
     */
    public CallbackQueue(ByteReader reader) {
        boolean shouldRebuildIndex;

        if (!GameClient.compactEncoding) {
            int entryCount = reader.readInt();
            this.buffer = new int[entryCount];
            this.data = new int[entryCount][];

            for (int i = 0; i < entryCount; i++) {
                ((int[]) this.buffer)[i] = reader.readInt();
            }

            for (int i = 0; i < entryCount; i++) {
                ((int[][]) this.data)[i] = new int[reader.readInt()];
            }

            for (int i = 0; i < entryCount; i++) {
                for (int k = 0; k < ((int[][]) this.data)[i].length; k++) {
                    ((int[][]) this.data)[i][k] = reader.readInt();
                }
            }
        } else {
            int entryCount = reader.readCompactInt();
            this.buffer = new int[entryCount];
            this.data = new int[entryCount][];

            for (int i = 0; i < entryCount; i++) {
                ((int[]) this.buffer)[i] = reader.readCompactInt();
            }

            for (int i = 0; i < entryCount; i++) {
                ((int[][]) this.data)[i] = new int[reader.readCompactInt()];
            }

            for (int i = 0; i < entryCount; i++) {
                for (int k = 0; k < ((int[][]) this.data)[i].length; k++) {
                    ((int[][]) this.data)[i][k] = reader.readCompactInt();
                }
            }
        }

        // Only the header values are searched for 241; the row values are not.
        boolean hasMarker = false;
        for (int value : (int[]) this.buffer) {
            if (value == 241) {
                hasMarker = true;
                break;
            }
        }

        shouldRebuildIndex = hasMarker;
        this.ready = shouldRebuildIndex;
    }

    public CallbackQueue(RegistryOwner fragment) {
        this.buffer = fragment;
        this.data = new StateRegistry();
    }

    public CallbackQueue(int minCapacity) {
        // A zero capacity still allocates one element but reports as empty.
        boolean malformed = minCapacity == 0;
        this.ready = malformed;

        int safeCapacity = malformed ? 1 : minCapacity;
        // The byte size is twice the element count because asShortBuffer maps two bytes to each
        // short, so a capacity of 512 requests 1024 bytes.
        ByteBuffer buffer = BufferUtils.newUnsafeByteBuffer(safeCapacity * 2);
        this.data = buffer;
        // Both views are flipped right after creation, which sets their limit to 0, so getCount
        // reports 0 until the first write.
        this.buffer = buffer.asShortBuffer();

        ((ShortBuffer) this.buffer).flip();
        ((ByteBuffer) this.data).flip();
    }

    /**
     * Null arguments become empty arrays, which leaves ready false.
     */
    public CallbackQueue(int[] buffer, int[][] data) {
        this.buffer = buffer == null ? new int[0] : buffer;
        this.data = data == null ? new int[0][] : data;

        boolean hasMarker = false;
        for (int value : (int[]) this.buffer) {
            if (value == 241) {
                hasMarker = true;
                break;
            }
        }

        this.ready = hasMarker;
    }

    @Override
    public void reset() {
    }

    /**
     * Must run while the owner's lifecycle state is still INITIALIZED, and only once per registry. It
     * passes a Recreator and then a RegistryAttacher to lifecycle.addObserver, and sets ready so
     * restoreState will not attach again.
     */
    public void attachRegistry() {
        Lifecycle lifecycle = ((LifecycleOwner) this.buffer).getLifecycle();
        if (lifecycle.getCurrentState() != Lifecycle.State.INITIALIZED) {
            throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
        }
        Recreator observer = new Recreator((RegistryOwner) this.buffer);
        lifecycle.addObserver(observer);

        StateRegistry registry = (StateRegistry) this.data;

        if (registry.attached) {
            throw new IllegalStateException("SavedStateRegistry was already attached.");
        }

        RegistryAttacher attachObserver = new RegistryAttacher(registry);
        lifecycle.addObserver(attachObserver);
        registry.attached = true;
        this.ready = true;
    }

    /**
     * Attaches first if needed, then rejects an owner whose state is at or past STARTED and a
     * registry that was already restored. restoredState becomes the nested bundle under the
     * registry key, or null when savedState is null or lacks that key.
     */
    public void restoreState(Bundle savedState) {
        if (!this.ready) {
            attachRegistry();
        }

        Lifecycle lifecycle = ((LifecycleOwner) this.buffer).getLifecycle();
        if (lifecycle.getCurrentState().compareTo(Lifecycle.State.STARTED) >= 0) {
            throw new IllegalStateException("performRestore cannot be called when owner is " + lifecycle.getCurrentState());
        }

        StateRegistry registry = (StateRegistry) this.data;
        if (!registry.attached) {
            throw new IllegalStateException("You must call performAttach() before calling performRestore(Bundle).");
        }
        if (registry.restored) {
            throw new IllegalStateException("SavedStateRegistry was already restored.");
        }

        registry.restoredState = savedState != null ? savedState.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key") : null;
        registry.restored = true;
    }

    public void saveState(Bundle outBundle) {
        StateRegistry registry = (StateRegistry) this.data;

        // Starting from restoredState carries restored entries forward, and a component's freshly
        // saved bundle replaces any restored entry under the same key.
        Bundle snapshot = new Bundle();
        Bundle restoredState = registry.restoredState;
        if (restoredState != null) {
            snapshot.putAll(restoredState);
        }

        LinkedEntryMap components = registry.components;

        EntryIterator iterator = new EntryIterator(components);
        components.iterators.put(iterator, Boolean.FALSE);

        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            snapshot.putBundle((String) entry.getKey(), ((StateProvider) entry.getValue()).saveState());
        }

        if (!snapshot.isEmpty()) {
            outBundle.putBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", snapshot);
        }
    }

    /**
     * Creates the deque lazily on the first enqueue; buffer must be the lock object from the
     * no-argument constructor.
     */
    public void enqueue(CompletionDispatcher dispatcher) {
        synchronized (this.buffer) {
            if (this.data == null) {
                this.data = new ArrayDeque();
            }
            ((ArrayDeque) this.data).add(dispatcher);
        }
    }

    /**
     * Copies the first numSamples values into the short view and sets both views to cover them, so
     * 100 samples give a short limit of 100 and a byte limit of 200. numSamples must not exceed
     * the capacity or the length of samples.
     */
    @Override
    public void write(short[] samples, int numSamples) {
        ShortBuffer buffer = (ShortBuffer) this.buffer;
        buffer.clear();
        buffer.put(samples, 0, numSamples);
        buffer.flip();

        ByteBuffer bytes = (ByteBuffer) this.data;
        bytes.position(0);
        bytes.limit(numSamples << 1);
    }

    @Override
    public int getMaxCount() {
        // Both counts report 0 in the zero-capacity case, which hides the single placeholder
        // element.
        return this.ready ? 0 : ((ShortBuffer) this.buffer).capacity();
    }

    @Override
    public void flush() {
    }

    @Override
    public void rewind() {
    }

    @Override
    public int getCount() {
        return this.ready ? 0 : ((ShortBuffer) this.buffer).limit();
    }

    @Override
    public void release() {
        BufferUtils.disposeUnsafeByteBuffer((ByteBuffer) this.data);
    }

    /**
     * ready guards against a second drainer: a call made while another thread is draining, or
     * before any deque exists, returns at once. The draining thread polls one dispatcher at a time
     * under the lock and notifies it outside the lock. It clears ready only when the deque is
     * empty, so dispatchers enqueued during the drain are still reached, and each polled
     * dispatcher is removed so it is notified at most once.
     */
    public void drain(CharterTerms task) {
        synchronized (this.buffer) {
            if (this.data == null || this.ready) {
                return;
            }
            this.ready = true;
        }

        while (true) {
            CompletionDispatcher dispatcher;
            synchronized (this.buffer) {
                dispatcher = (CompletionDispatcher) ((ArrayDeque) this.data).poll();
                if (dispatcher == null) {
                    this.ready = false;
                    return;
                }
            }

            dispatcher.notifyListener(task);
        }
    }

    @Override
    public ShortBuffer getBuffer() {
        return (ShortBuffer) this.buffer;
    }
}
