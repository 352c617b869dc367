/*
 * Stand-in for androidx.lifecycle's LifecycleOwner under the shrunk build's name: d() is
 * getLifecycle().
 */
package androidx.lifecycle;

public interface k_2 {
    m_2 d();
}
