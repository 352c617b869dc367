package app.model;

import app.worldmap.MastSail;

/**
 * Mutable per-ship state: counters, capacities, motion values and several packed bit fields. The
 * accessors decode those fields. stateFlags uses bit 1 for docked, 2 for sailing, 4 for boarding
 * and 8 for retreating. alertBits uses bit 1 for watching and 2 for alert; sensorBits uses bit 1
 * for sensor present and 2 for an alert. Several slot queries depend on crewTotal through
 * ShipWorld.columnCount.
 */
public final class ShipState {
    public int rank;
    public int repairs;
    public int ammo;
    public int ammoCapacity;
    public int repairCapacity;
    public int stateFlags;
    public int mastMask;
    public int sailMask;
    public int loadedMask;
    public int slotBits;
    public int lanternBits;
    public int crewCount;
    public int sailCount;
    public int sailRigging;
    public int hullHealth;
    public int gunnerCount;
    public int rudderLeft;
    public int rudderRight;
    public int crewTotal;
    public int portLoad;
    public int starboardLoad;
    public int loadedMaskPacked;
    public int pitchIndex;
    public int helmMode;
    public int sensorBits;
    public int alertBits;
    public int turnIndex;
    public int trimAngle;
    public int pilotSkill;
    public int windSpeed;
    public int windBand;
    public int waveBand;
    public int fireTimer;
    public int cargoA;
    public int cargoB;
    public int cargoC;
    public float pitch;
    public float roll;
    public float yaw;
    public float speed;
    public float turnRate;
    public boolean anchored;
    public boolean mooredAtPier;
    public boolean signalled;
    public int cargoWeight;
    public String callSign;
    public int spare;
    public float posX;
    public float posY;
    public float posZ;
    public float velX;
    public float velY;
    public float velZ;
    public float headX;
    public float headY;
    public float headZ;
    public float targetX;
    public float targetY;
    public float targetZ;
    public int hullDamage;
    public float sway;
    public float surge;
    public MastSail[] decks;
    /*
     * Read by GameRenderShader.setMaritimeRig: the main sail's rotation used when the ship has no
     * sail data, the crew type (0 flips the livery), and the angle of the deck fittings. The game
     * server's snapshot (MaritimeCodec) carries none of them, so they stay 0.
     */
    public float mainSailRotation;
    public int crewType;
    public float fittingAngle;

    public final int getRank() {
        return this.rank;
    }

    public final int getRepairs() {
        return this.repairs;
    }

    public final int getAmmo() {
        return this.ammo;
    }

    public final boolean isDocked() {
        return (this.stateFlags & 1) != 0;
    }

    public final int getRepairCapacity() {
        return this.repairCapacity;
    }

    public final boolean isLoaded(int cargoIndex) {
        // Indices outside 0 to 5 are never loaded, even when higher bits of loadedMask are set.
        return cargoIndex >= 0 && cargoIndex < 6 && (this.loadedMask & 1 << cargoIndex) != 0;
    }

    public final int getSlotLevel(int slotIndex) {
        // Each slot takes two bits, so the level ranges from 0 to 3. Example: slot 2 reads bits 4
        // and 5, and slotBits 0b110000 gives 3. Out-of-range slots report 0.
        return slotIndex < 0 || slotIndex >= 6 ? 0 : this.slotBits >>> slotIndex * 2 & 3;
    }

    public final boolean isWatching() {
        return (this.alertBits & 1) != 0;
    }

    public final boolean isSailing() {
        return (this.stateFlags & 2) != 0;
    }

    public final boolean hasLanterns() {
        return this.lanternBits != 0;
    }

    public final int getLanternLevel(int slotIndex) {
        // Uses the same two-bit packing as getSlotLevel, but only for slots that pass isValidSlot.
        return !this.isValidSlot(slotIndex) ? 0 : this.lanternBits >>> slotIndex * 2 & 3;
    }

    public final boolean hasSailSet(int slotIndex) {
        return this.isValidSlot(slotIndex) && (this.sailMask & 1 << slotIndex) != 0;
    }

    public final boolean hasMast(int slotIndex) {
        return this.isValidSlot(slotIndex) && (this.mastMask & 1 << slotIndex) != 0;
    }

    public final boolean isValidSlot(int slotIndex) {
        // Slots 3 and 4 are always valid; slots 0 to 2 are valid only below
        // ShipWorld.columnCount(crewTotal). Slots 5 and above are never valid.
        return slotIndex >= 0 && slotIndex < 5 && (slotIndex >= 3 || slotIndex < ShipWorld.stationCount(this.crewTotal));
    }

    public final boolean isHelmed() {
        return this.helmMode == 1;
    }

    public final int packLoads() {
        // Packs three cargo values three bits apart. Example: 1, 2, 3 gives 1 + 16 + 192 = 209. A
        // value of 8 or more overlaps the next field.
        return this.cargoA | this.cargoB << 3 | this.cargoC << 6;
    }

    public final MastSail getDeck(int index) {
        // Returns null for a missing array or an out-of-range index instead of throwing.
        return this.decks == null || index < 0 || index >= this.decks.length ? null : this.decks[index];
    }

    public final boolean hasSensorAlert() {
        // An alert bit counts only when the sensor-present bit is also set.
        return this.hasSensor() && (this.sensorBits & 2) != 0;
    }

    public final boolean hasSensor() {
        return (this.sensorBits & 1) != 0;
    }

    public final boolean isBoarding() {
        return (this.stateFlags & 4) != 0;
    }

    public final boolean isRetreating() {
        return (this.stateFlags & 8) != 0;
    }

    public final int getSideLoad(int side) {
        // Only side 3 selects the port load; every other value, including invalid ones, returns
        // the starboard load.
        return side == 3 ? this.portLoad : this.starboardLoad;
    }

    public final boolean isAlert() {
        return (this.alertBits & 2) != 0;
    }

    public final int getAmmoCapacity() {
        return this.ammoCapacity;
    }
}
