/*
 * A call made on a connected remote service: the client and the sink its result completes.
 */
package remote;

import android.os.RemoteException;

public interface ScriptArg {
    void accept(Object client, Object completion) throws RemoteException;
}
