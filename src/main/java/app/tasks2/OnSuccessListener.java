/*
 * Callback handed the whole CacheBackend once it finishes.
 */
package app.tasks2;

public interface OnSuccessListener {
    void onSuccess(CacheBackend task);
}
