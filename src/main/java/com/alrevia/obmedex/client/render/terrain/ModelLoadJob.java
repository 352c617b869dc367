package com.alrevia.obmedex.client.render.terrain;

/**
 * Build-and-accept lifecycle for a submitted model-load task.
 */
public abstract class ModelLoadJob {

    /**
     * submit stores getKey() as the slot's result.
     */
    public final Object key;

    public final String description;

    public ModelLoadJob(Object key, String description) {
        this.key = key;
        this.description = description;
    }

    public final String getDescription() {
        return this.description;
    }

    public final Object getKey() {
        return this.key;
    }

    /**
     * Builds the loader data.
     */
    public abstract Object build();

    /**
     * Takes built data; returns whether it was accepted.
     */
    public abstract boolean accept(Object result);

    /**
     * Handles a discarded load with the given reason code and error.
     */
    public abstract void fail(int reason, Throwable error);

    /**
     * BatchRenderer.sweep calls this only for slots that are not cancelled and carry no error. Its
     * return value decides which phase the slot retires with.
     */
    public final boolean tryAccept(Object result) {
        return this.accept(result);
    }

    /**
     * Reason codes passed by BatchRenderer: 1 = cancel, 2 = sweep timeout, 3 = no result, 4 =
     * accept threw, 5 = submit failed.
     */
    public final void discard(int reason, Throwable error) {
        this.fail(reason, error);
    }
}
