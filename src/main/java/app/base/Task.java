/*
 * A runnable job taking a Frustum and ClientCallback; cancel defaults to no-op.
 */
package app.base;

import app.encoding.ClientCallback;

public interface Task {

    public boolean isDone();

    public void run(Frustum data, ClientCallback callback);

    public default void cancel() {}

}
