package app.worldmap;

/**
 * Callback that receives the world-map thread context of the pool thread it runs on.
 */
public interface ContextConsumer {

    /**
     * Implementations receive the context to read or change.
     */
    void accept(ThreadContext context);

}
