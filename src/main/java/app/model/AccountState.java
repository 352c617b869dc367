/*
 * A winch line from a ship to a crate of a wreck, with its mode and tension.
 */
package app.model;

public final class AccountState {
    public final int shipId;
    public final int wreckId;
    public final int crateIndex;
    public final int mode;
    public final int tension;

    public AccountState(int shipId, int wreckId, int crateIndex, int mode, int tension) {
        this.shipId = shipId;
        this.wreckId = wreckId;
        this.crateIndex = crateIndex;
        this.mode = mode;
        this.tension = tension;
    }
}
