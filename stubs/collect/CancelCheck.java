/*
 * Stand-in for androidx.arch.core's SafeIterableMap.SupportRemove under the project's name: an
 * iterator LinkedEntryMap tells about a node before it unlinks it.
 */
package collect;

public interface CancelCheck {
   void onRemove(Quad node);
}
