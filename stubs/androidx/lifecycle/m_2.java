/*
 * Stand-in for androidx.lifecycle's LifecycleRegistry under the shrunk build's name: c is the
 * current state and a(observer) is addObserver, which keeps the observer.
 */
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.List;

public class m_2 {
    public h_2 c = h_2.INITIALIZED;
    public final List<Object> observers = new ArrayList<>();

    public void a(Object observer) {
        observers.add(observer);
    }
}
