/*
 * The sail on one mast of a ship: how far it is set, its trim, reef and wear, and the crew
 * working it.
 */
package app.worldmap;

public final class MastSail {
    public final int setting;
    public final int trim;
    public final int reef;
    public final int wear;
    public final int crew;

    public MastSail(int setting, int trim, int reef, int wear, int crew) {
        this.setting = setting;
        this.trim = trim;
        this.reef = reef;
        this.wear = wear;
        this.crew = crew;
    }

    /** The sail's rotation for the rig shader; no snapshot carries one, so 0. */
    public float rotation() {
        return 0.0f;
    }
}
