/*
 * Holds shared maritime state: four ship deck layouts and a coastal water grid loaded once from
 * bundled resources when the class initialises, plus per-instance snapshots of ships and radar
 * contacts. A producer calls publish, which keeps a parentless copy of the prior snapshot as the
 * new one's parent. Each frame, updateWakes copies the newest snapshot into liveSnapshot, derives
 * the blend factor and scene time, and appends wake records to a ring buffer. The accessors then
 * interpolate each ship or contact between its entry in the parent and in the current snapshot by
 * blend. Static geometry helpers intersect view rays with deck planes and part boxes in a ship's
 * rotated frame.
 */
package maritime;

import app.loop.TextureRaster;
import app.passkey.GlConstants;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

public final class MaritimeModel {
    /**
     * Expected first int of decks.bin, followed by a version short that must equal
     * AUTHORED_LAYOUT_VERSION and a ship count byte that must be 4.
     */
    private static final int AUTHORED_LAYOUT_MAGIC = 0x5844454B;
    private static final int AUTHORED_LAYOUT_VERSION = 1;

    /**
     * Four layouts read in file order, so the array index is the ship kind used by deckAt,
     * deckHeightAt and the ray helpers.
     */
    public static final ShipLayout[] decks;
    /**
     * Two bits per grid cell, so four cells share each byte; read by coverageAt.
     */
    public static final byte[] coverage;
    /**
     * One band byte per cell of the 2880-row by 4224-column grid, expanded from run-length data at
     * load time; read by distanceAt.
     */
    public static final byte[] distances;
    /**
     * Two rows, each holding a pair of unsigned shorts from the coastal header.
     */
    public static final int[][] pixelBounds;
    /**
     * Two rows, each holding a pair of floats read alongside the matching pixelBounds row.
     */
    public static final float[][] worldBounds;

    public final WaveSampler wakeField = new WaveSampler();
    /**
     * Ring buffer of 128 wake records, each 8 floats: start x, start y, direction x, direction y,
     * emission time, health, size factor and ship id.
     */
    public final float[] wakeData = new float[128 * 8];
    /**
     * Ship id owning each of the 8 wake slots; 0 marks a free slot.
     */
    public final int[] slotIds = new int[8];
    /**
     * Scene time of each slot's last wake emission, used to space emissions at least 0.65 s apart.
     */
    public final float[] slotTimes = new float[8];
    /**
     * Written only by the synchronized publish; volatile so the frame thread sees the newest
     * reference.
     */
    public volatile ScopeNode snapshot;
    /**
     * Copy of snapshot taken at the start of updateWakes, so every read in one frame sees the same
     * snapshot even if publish runs meanwhile.
     */
    public ScopeNode liveSnapshot;
    /**
     * blend ramps from 0 to 1 over the first 0.1 s of a snapshot; elapsed is the scene time;
     * lastElapsed lets updateWakes detect time running backwards.
     */
    public float elapsed, lastElapsed, blend;
    /**
     * wakeHead is the next record to overwrite in wakeData; wakeCount is how many records are
     * valid, capped at 128.
     */
    public int wakeHead, wakeCount;
    public int nextIdCounter;

    static {
        // A missing or malformed resource throws, and the catch wraps it so that class
        // initialisation fails instead of leaving decks unset.
        try (var in = new DataInputStream(new BufferedInputStream(
                MaritimeModel.class.getResourceAsStream("/maritime/decks.bin")))) {
            // Compares magic, version and ship count in one chain; the reads short-circuit, so
            // later fields stay unread once one check fails.
            if (in.readInt() != AUTHORED_LAYOUT_MAGIC || in.readUnsignedShort() != AUTHORED_LAYOUT_VERSION
                    || in.readUnsignedByte() != 4) {
                throw new IOException("Ship layout schema");
            }
            ShipLayout[] authored = new ShipLayout[4];
            for (int ship = 0; ship < authored.length; ship++) {
                // Each layout is preceded by its own index byte, which must match the loop
                // counter, so ships must appear in order 0 to 3.
                if (in.readUnsignedByte() != ship) {
                    throw new IOException("Ship layout type");
                }
                authored[ship] = new ShipLayout(in);
            }
            // The stream must end exactly after the fourth layout; any extra byte rejects the
            // file.
            if (in.read() != -1) {
                throw new IOException("Trailing ship layout bytes");
            }
            decks = authored;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load authored ship decks", e);
        }
        // The grid is 2880 by 4224 cells; four 2-bit cells per byte gives 3,041,280 coverage
        // bytes.
        coverage = new byte[2880 * 4224 / 4];
        distances = new byte[2880 * 4224];
        pixelBounds = new int[2][2];
        worldBounds = new float[2][2];
        try (var in = new DataInputStream(new BufferedInputStream(
                MaritimeModel.class.getResourceAsStream("/maritime/coastal-water.bin")))) {
            if (in.readInt() != 0x58534541) throw new IOException("Coastal magic");
            // The header must repeat this build's fixed grid: row origin 960, column origin 2048,
            // 2880 rows and 4224 columns, the same numbers inBounds and the index math use.
            if (in.readUnsignedShort() != 2 || in.readUnsignedShort() != 960
                    || in.readUnsignedShort() != 2048 || in.readUnsignedShort() != 2880
                    || in.readUnsignedShort() != 4224) {
                throw new IOException("Coastal resource");
            }
            in.readFully(new byte[32]); // skipped header bytes
            // Reads one row per pass: two pixel values followed by two world values.
            for (int y = 0; y < 2; y++) {
                pixelBounds[y][0] = in.readUnsignedShort();
                pixelBounds[y][1] = in.readUnsignedShort();
                worldBounds[y][0] = in.readFloat();
                worldBounds[y][1] = in.readFloat();
            }
            // readFully fails with an exception if the stream ends before every coverage byte has
            // arrived.
            in.readFully(coverage);
            // The distance grid follows as runs of a band byte and an int length that are laid out
            // row after row.
            int runs = in.readInt(), cursor = 0;
            for (int i = 0; i < runs; i++) {
                int band = in.readUnsignedByte(), length = in.readInt();
                // The fill end is clamped to the array size, so an oversized run cannot write past
                // the end; the check after the loop still rejects it.
                Arrays.fill(distances, cursor, Math.min(cursor + length, distances.length), (byte) band);
                cursor += length;
            }
            // The run lengths must add up to exactly the cell count, so every cell is written
            // once.
            if (cursor != distances.length) throw new IOException("Coastal distance runs");
            if (in.read() != -1) throw new IOException("Trailing coastal resource");
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load coastal coverage", e);
        }
    }

    /**
     * Shared empty arrays returned when no live snapshot exists, so callers can iterate without
     * null checks.
     */
    public static final Ship[] noShips = {};
    public static final Contact[] noContacts = {};

    // Publishes a new snapshot, keeping the previous one as the interpolation base.
    public synchronized void publish(int time, int ctype, boolean pass,
                                      Ship[] ships, Contact[] radar, int caps) {
        // publish is synchronized, so reading and replacing snapshot happen as one step.
        ScopeNode prev = snapshot;
        // An equal time is accepted; only a time below the previous snapshot's columns is
        // rejected.
        if (prev != null && time < prev.columns) {
            throw new IllegalArgumentException("Stale maritime snapshot");
        }
        // The parent is rebuilt with a null parent of its own, so the chain never goes deeper than
        // one level and older snapshots can be collected.
        ScopeNode ageBase = prev == null ? null
                : new ScopeNode(prev.columns, prev.rows, prev.flagged,
                        prev.aliases, prev.tokens, null, prev.depth);
        snapshot = new ScopeNode(time, ctype, pass, ships, radar, ageBase, caps);
    }

    /**
     * Call once per frame before the interpolating accessors, which use the blend, elapsed and
     * liveSnapshot it sets.
     */
    public void updateWakes() {
        liveSnapshot = snapshot;
        if (liveSnapshot == null) return;
        // Wall-clock seconds since the snapshot's createdNanos, floored at zero.
        float realElapsed = Math.max(0f, (System.nanoTime() - liveSnapshot.createdNanos) / 1_000_000_000f);
        blend = Math.min(1f, realElapsed / 0.1f);
        // Scene time is the snapshot's columns times 0.05 s, less 0.1 s, plus up to 1.2 s of real
        // time; for example columns 20 and 0.05 s real give 0.95.
        elapsed = Math.max(0f, Math.min(realElapsed, 1.2f) + (liveSnapshot.columns * 0.05f - 0.1f));
        boolean live = snapshotLive();
        // A dead snapshot, or scene time that moved backwards because an older base arrived,
        // clears every wake and frees all slots.
        if (!live || elapsed < lastElapsed) {
            wakeCount = 0;
            wakeHead = 0;
            Arrays.fill(slotIds, 0);
        }
        lastElapsed = elapsed;
        // Runs only after lastElapsed is stored, so a dead snapshot still records its time.
        if (!snapshotLive()) return;

        // Frees the slots of ships that no longer appear in the snapshot before new ships claim
        // slots.
        for (int i = 0; i < slotIds.length; i++) {
            if (slotIds[i] != 0 && findShip(liveSnapshot, slotIds[i]) == null) {
                slotIds[i] = 0;
            }
        }

        // A ship keeps its existing slot, or takes the first free one; with all 8 slots taken it
        // emits no wake.
        for (Ship ship : liveSnapshot.aliases) {
            int slot = -1;
            for (int i = 0; i < slotIds.length; i++) {
                if (slotIds[i] == ship.id) { slot = i; break; }
            }
            if (slot < 0) {
                for (int i = 0; i < slotIds.length; i++) {
                    if (slotIds[i] == 0) {
                        slot = i;
                        slotIds[i] = ship.id;
                        // Back-dated so the new slot emits a wake right away.
                        slotTimes[i] = elapsed - 0.7f;
                        break;
                    }
                }
            }
            if (slot < 0) continue;
            // Wakes come only from ships with health of at least 0.08 and state 0, and at most
            // once every 0.65 s per slot.
            if (ship.health < 0.08f || ship.state != 0 || elapsed - slotTimes[slot] < 0.65f) continue;
            slotTimes[slot] = elapsed;
            // The direction vector is (sin h, cos h) of the interpolated heading, despite the
            // variable names.
            float cosHeading = (float) Math.sin(shipHeading(ship));
            float sinHeading = (float) Math.cos(shipHeading(ship));
            float sizeFactor = shipScale(ship.kind);
            // The wake starts behind the ship along the heading; the offset is 2.9 times 4 (11.6)
            // for kind 3, 3.3 for kind 0, 2.7 times 4 (10.8) for kind 2 and 2.7 for kind 1.
            float trailFactor = (ship.kind == 3 ? 2.9f
                    : ship.kind == 0 ? 3.3f : 2.7f) * sizeFactor;
            int idx = wakeHead * 8;
            wakeData[idx] = shipX(ship) - cosHeading * trailFactor;
            wakeData[idx + 1] = shipY(ship) - trailFactor * sinHeading;
            wakeData[idx + 2] = cosHeading;
            wakeData[idx + 3] = sinHeading;
            wakeData[idx + 4] = elapsed;
            wakeData[idx + 5] = ship.health;
            wakeData[idx + 6] = sizeFactor;
            wakeData[idx + 7] = ship.id;
            // Once 128 records exist, each new record overwrites the oldest one.
            wakeHead = (wakeHead + 1) % 128;
            wakeCount = Math.min(128, wakeCount + 1);
        }
    }

    /**
     * Takes absolute grid coordinates and returns 0 outside the grid.
     */
    public static float distanceAt(int absoluteRow, int absoluteColumn) {
        if (!inBounds(absoluteRow, absoluteColumn)) return 0f;
        int index = (absoluteRow - 960) * 4224 + absoluteColumn - 2048;
        // Maps a band to a fraction in eighths, rounded to 1/255 steps: band 4 gives round(127.5)
        // = 128, so 128/255, about 0.502; band 8 gives 1.0.
        return Math.round(distances[index] * 255 / 8f) / 255f;
    }

    /**
     * Rows run from 960 to 3839 and columns from 2048 to 6271, matching the 2880 by 4224 grid size
     * checked at load.
     */
    public static boolean inBounds(int absoluteRow, int absoluteColumn) {
        return absoluteRow >= 960 && absoluteColumn >= 2048 && absoluteRow < 3840 && absoluteColumn < 6272;
    }

    public static int coverageAt(int absoluteRow, int absoluteColumn) {
        if (!inBounds(absoluteRow, absoluteColumn)) return 0;
        int index = (absoluteRow - 960) * 4224 + absoluteColumn - 2048;
        // Picks the 2-bit field of the cell; index 6 is byte 1 at bit shift 4. The final mask
        // drops any sign extension from the signed byte.
        return coverage[index >> 2] >> ((index & 3) << 1) & 3;
    }

    /**
     * Kinds 2 and 3 are four times larger; this factor scales wakes and appears as size in wake
     * records.
     */
    public static int shipScale(int kind) {
        return kind == 2 || kind == 3 ? 4 : 1;
    }

    /**
     * Valid kinds are 0 to 3; any other value throws ArrayIndexOutOfBoundsException.
     */
    public static ShipLayout deckAt(int kind) {
        return MaritimeModel.decks[kind];
    }

    public static float deckHeightAt(int kind, float horizontal, float depth) {
        return (float) MaritimeModel.decks[kind].zoneValue(horizontal, depth);
    }

    /** Intersects the ray, rotated into deck space, with the deck surface and stores the hit in result. */
    public static boolean rayHitDeck(int kind, boolean keepCenterline,
                                     double originX, double originY, double originZ,
                                     double directionX, double directionY, double directionZ,
                                     double pitch, double yaw, float[] result) {
        // Rotates the ray about the vertical axis by yaw and then by pitch. After that, the
        // rotated x is height, the rotated y is depth and z is horizontal.
        double cy = Math.cos(yaw), sy = Math.sin(yaw), cp = Math.cos(pitch), sp = Math.sin(pitch);
        double x0 = originZ * cy - originX * sy;
        double x1 = directionZ * cy - directionX * sy;
        double z0 = originZ * sy + originX * cy;
        double z1 = directionZ * sy + directionX * cy;
        double x0r = x0 * cp - originY * sp;
        double y0r = x0 * sp + originY * cp;
        double dx = x1 * cp - directionY * sp;
        double dy = x1 * sp + directionY * cp;

        var layout = MaritimeModel.decks[kind];
        double bestDistance = Double.POSITIVE_INFINITY;
        // Slice -1 is the flat plane of height 0. With keepCenterline, only that plane is tested,
        // clipped to the coefficients rectangle. Otherwise, every zone plane is tested.
        for (int slice = -1; slice < (keepCenterline ? 0 : layout.zoneRects.length); slice++) {
            // A zone row holds its plane's base height at index 4 and its slope along depth at
            // index 5, so plane height = slope * depth + base.
            double base = slice < 0 ? 0 : layout.zoneRects[slice][4];
            double slope = slice < 0 ? 0 : layout.zoneRects[slice][5];
            double denominator = dx - dy * slope;
            // Skips planes the ray runs almost parallel to, which avoids dividing by a near-zero
            // value.
            if (Math.abs(denominator) < 1e-9) continue;
            // Solves x0r + t*dx = slope*(y0r + t*dy) + base for the ray parameter t.
            double distance = (y0r * slope + base - x0r) / denominator;
            // Only hits in front of the origin and nearer than the best one so far are kept.
            if (distance <= 0 || distance >= bestDistance) continue;
            double hitHorizontal = z0 + distance * z1;
            double hitDepth = y0r + distance * dy;
            if (keepCenterline) {
                double[] wind = layout.coefficients;
                if (hitHorizontal < wind[0] || hitHorizontal > wind[1]
                        || hitDepth < wind[2] || hitDepth > wind[3]) continue;
            } else {
                // Outside centerline mode, the height-0 plane is also subject to these checks. The
                // hit must lie inside the hull polygon, tested by counting edge crossings with the
                // even-odd rule.
                double[][] segments = layout.hullSegments;
                boolean inside = false;
                for (int current = 0, previous = segments.length - 1; current < segments.length; previous = current++) {
                    double[] a = segments[previous], b = segments[current];
                    if ((b[1] > hitDepth) != (a[1] > hitDepth)
                            && hitHorizontal < (hitDepth - b[1]) * (a[0] - b[0]) / (a[1] - b[1]) + b[0])
                        inside = !inside;
                }
                // The layout's zoneValue at the hit must agree with this plane to within 0.002.
                // This keeps only the plane that actually covers that point, rejecting hits on a
                // zone's plane outside its own area.
                if (!inside
                        || Math.abs(layout.zoneValue(hitHorizontal, hitDepth) - (slope * hitDepth + base)) > 0.002)
                    continue;
            }
            bestDistance = distance;
            result[0] = (float) hitHorizontal;
            result[1] = (float) hitDepth;
        }
        // result is written only when a nearer hit is found, so on a false return it keeps
        // whatever the caller put in it.
        return Double.isFinite(bestDistance);
    }

    /** Returns the index of the nearest part box hit by the ray in front of the deck hit, or -1. */
    public static int sweepDeckHit(int kind, boolean keepCenterline,
                                   double originX, double originY, double originZ,
                                   double directionX, double directionY, double directionZ,
                                   double pitch, double yaw, float[] screenHit, boolean hasTerrainHit,
                                   float paintedSeconds) {
        // Uses the same yaw-then-pitch transform as rayHitDeck: localX is height, localY is depth
        // and sideX is horizontal.
        double cy = Math.cos(yaw), sy = Math.sin(yaw), cp = Math.cos(pitch), sp = Math.sin(pitch);
        double relativeX = originZ * cy - originX * sy;
        double relativeDirectionX = directionZ * cy - directionX * sy;
        double sideX = originZ * sy + originX * cy;
        double localX = relativeX * cp - originY * sp;
        double localY = relativeX * sp + originY * cp;
        double sideDirectionX = directionZ * sy + directionX * cy;
        double localDirectionX = relativeDirectionX * cp - directionY * sp;
        double localDirectionY = relativeDirectionX * sp + directionY * cp;

        ShipLayout layout = MaritimeModel.decks[kind];
        // With a deck hit outside centerline mode, the limiting height is the deck height at that
        // hit; otherwise it is the flat plane at 0.
        double terrainY = keepCenterline || !hasTerrainHit ? 0 : layout.zoneValue(screenHit[0], screenHit[1]);
        // Distance along the ray to that height; parts farther away are behind the deck and cannot
        // win.
        double bestDistance = hasTerrainHit && Math.abs(localDirectionX) > 1e-9
                ? (terrainY - localX) / localDirectionX : Double.POSITIVE_INFINITY;
        if (bestDistance <= 0) bestDistance = Double.POSITIVE_INFINITY;
        int bestSlot = -1;
        // Centerline mode tests only slots 1, 3 and 4; otherwise those three are skipped and slots
        // 0, 2, 5, 6 and 7 are tested.
        for (int slot = 0; slot < 8; slot++) {
            if (keepCenterline ? slot != 1 && slot != 3 && slot != 4 : slot == 1 || slot == 3 || slot == 4) continue;
            double minX, minY, minZ, maxX, maxY, maxZ;
            double rayX = sideX, rayY = localY, stepX = sideDirectionX, stepY = localDirectionY;
            // Slots 0 and 1 are an arm turning at 1.45 rad per painted second, and larger kinds
            // have a longer arm.
            if (slot <= 1) {
                double length = kind >= 2 ? 0.95 : 0.76;
                double angle = paintedSeconds * 1.45;
                double ca = Math.cos(angle), sa = Math.sin(angle);
                double px = length / 2.0 + sideX;
                double py = localY - layout.coefficients[3] - 0.085;
                // The rotating part's box is tested in its own rotated frame.
                rayX = px * ca - py * sa;
                rayY = py * ca + px * sa;
                stepX = sideDirectionX * ca - localDirectionY * sa;
                stepY = ca * localDirectionY + sa * sideDirectionX;
                maxX = length + 0.045;
                minX = -0.045;
                minY = -0.06;
                maxY = 0.06;
                minZ = 0.03;
                maxZ = 1.62;
            } else if (slot == 3 || slot == 4) {
                // Slot 3 uses sail anchor 1 and slot 4 uses anchor 0, with a taller box for slot
                // 3.
                double[] sail = layout.sailAnchors[slot == 3 ? 1 : 0];
                minX = sail[0];
                maxX = sail[1];
                minY = sail[2];
                maxY = sail[3];
                minZ = 0.05;
                maxZ = slot == 3 ? 0.9 : 0.65;
            } else {
                // Slots 2, 5, 6 and 7 read mast entries 6, 0, 1 and 2; slot 5 sizes its box from
                // mastTop and radius instead.
                double[] mast = layout.mastPositions[slot == 2 ? 6 : slot == 5 ? 0 : slot == 6 ? 1 : 2];
                minZ = 0.05;
                maxZ = 1.4;
                if (slot == 2) {
                    minX = mast[0] - 0.16;
                    maxX = mast[0] + 0.16;
                    minY = mast[1] - 0.16;
                    maxY = mast[1] + 0.16;
                    minZ = 0.67;
                } else if (slot == 5) {
                    minY = layout.mastTop() - 0.2;
                    maxY = layout.mastTop() + 0.2;
                    double deckHeight = layout.radius;
                    minZ = deckHeight + 0.45;
                    maxZ = deckHeight + 1.4;
                    minX = -0.44;
                    maxX = 0.44;
                } else if (slot == 6) {
                    minY = mast[1] + 0.39;
                    maxY = mast[1] + 0.65;
                    minX = -0.26;
                    maxX = 0.26;
                    maxZ = 1.7;
                } else {
                    minY = mast[1] - 0.38;
                    maxY = mast[1] + 0.38;
                    minZ = -layout.height - 0.45;
                    maxZ = 0.4;
                    maxX = mast[0] + 0.13;
                    minX = mast[0] - 0.13;
                }
            }
            // Slab test: the interval starts at (0, bestDistance) and each axis narrows it; for
            // origin 0, direction 1 and box [2, 3], entry is 2 and exit is 3.
            double entered = 0, exited = bestDistance;
            for (int axis = 0; axis < 3; axis++) {
                double origin = axis == 0 ? rayX : axis == 1 ? rayY : localX;
                double direction = axis == 0 ? stepX : axis == 1 ? stepY : localDirectionX;
                double min = axis == 0 ? minX : axis == 1 ? minY : minZ;
                double max = axis == 0 ? maxX : axis == 1 ? maxY : maxZ;
                // A ray parallel to an axis misses unless its origin lies within that slab, and
                // the inverted interval forces the miss.
                if (Math.abs(direction) < 1e-9) {
                    if (origin < min || origin > max) {
                        entered = 1;
                        exited = -1;
                        break;
                    }
                } else {
                    double first = (min - origin) / direction, second = (max - origin) / direction;
                    entered = Math.max(entered, Math.min(first, second));
                    exited = Math.min(exited, Math.max(first, second));
                }
            }
            // The entry must be strictly nearer than the best so far, so on ties the lower slot
            // wins.
            if (exited >= entered && entered > 0 && entered < bestDistance) {
                bestDistance = entered;
                bestSlot = slot;
            }
        }
        // -1 when no part box lies in front of the limiting distance.
        return bestSlot;
    }

    public static String nameOfClass(int classId) {
        return classId == 3 ? "BLACK LEVIATHAN (4X)"
                : classId == 2 ? "PIRATE SHIP (4X)" : classId == 1 ? "PIRATE SHIP" : "DEFAULT";
    }

    /**
     * Linear search that returns the first ship with the id, or null when the snapshot is null or
     * has no match.
     */
    public static Ship findShip(ScopeNode snap, int id) {
        if (snap != null)
            for (Ship s : snap.aliases) if (s.id == id) return s;
        return null;
    }

    // Accessors
    public ScopeNode activeSnapshot() { return liveSnapshot != null ? liveSnapshot : snapshot; }
    /**
     * Reads the volatile field directly, so it reflects a snapshot published after the last
     * updateWakes; it is live only when flagged and created less than 3 s ago.
     */
    public boolean snapshotLive() {
        ScopeNode active = snapshot;
        return active != null && active.flagged && System.nanoTime() - active.createdNanos < 3_000_000_000L;
    }

    public float compScrollTime() { return elapsed; }
    public int focusClass() {
        Ship ship = focusShip();
        return ship == null ? 0 : ship.shipClass;
    }
    public int focusTeam() {
        Ship ship = focusShip();
        return ship == null ? 0 : ship.team;
    }
    /**
     * Returns the shared empty arrays once the newest snapshot is no longer live.
     */
    public Ship[] shipsInView() { ScopeNode a = activeSnapshot(); return a != null && snapshotLive() ? a.aliases : noShips; }
    public Contact[] contactsInView() { ScopeNode a = activeSnapshot(); return a != null && snapshotLive() ? a.tokens : noContacts; }
    public WaveSampler getWakeField() { return wakeField; }

    /**
     * blend 0 returns the old value and 1 the new; old 2, new 6, blend 0.25 gives 3.
     */
    public float lerpBlend(float oldVal, float newVal) { return oldVal + (newVal - oldVal) * blend; }

    /**
     * Looks up the same ship id in the parent snapshot; when none exists, returning raw makes
     * every lerp yield the current value.
     */
    public Ship resolveShip(Ship raw) {
        ScopeNode a = activeSnapshot(); ScopeNode f = a != null ? a.parent : null;
        Ship smooth = findShip(f, raw.id);
        return smooth != null ? smooth : raw;
    }

    public Contact resolveContact(Contact raw) {
        ScopeNode a = activeSnapshot();
        ScopeNode f = a != null ? a.parent : null;
        // A previous contact is used only if id, shipId and state all match, so a contact that
        // changed state jumps rather than sliding.
        if (f != null)
            for (Contact c : f.tokens)
                if (c.id == raw.id && c.shipId == raw.shipId && c.state == raw.state) return c;
        return raw;
    }

    /**
     * Returns null once the newest snapshot is no longer live, even if liveSnapshot still holds
     * contacts.
     */
    public Contact contactById(int id) {
        ScopeNode a = activeSnapshot();
        if (snapshotLive() && a != null)
            for (Contact c : a.tokens) if (c.id == id) return c;
        return null;
    }

    /**
     * The newest snapshot's rows value serves as the focused contact's id.
     */
    public Contact focusContact() {
        ScopeNode a = snapshot;
        return a == null ? null : contactById(a.rows);
    }

    public int focusShipId() { Contact c = focusContact(); return c != null ? c.shipId : 0; }
    /**
     * With no focused contact, the state defaults to 2, not 0.
     */
    public int focusState() { Contact c = focusContact(); return c != null ? c.state : 2; }
    public int focusDepth() { Contact c = focusContact(); return c != null ? c.phase : 0; }
    public boolean hasContact() { return focusContact() != null; }
    /**
     * -1 when nothing has been published yet.
     */
    public int snapshotId() { ScopeNode a = snapshot; return a != null ? a.rows : -1; }
    public Ship focusShip() { return findShipById(focusShipId()); }
    public Ship focusedShip() { return focusShip(); }
    public Ship findShipById(int id) { return findShip(activeSnapshot(), id); }
    public float contactPosX(Contact raw) { return lerpBlend(resolveContact(raw).x, raw.x); }
    public float contactPosY(Contact raw) { return lerpBlend(resolveContact(raw).y, raw.y); }

    public float contactDrift(Ship ship, Contact contact) {
        // State 3 and kinds 4 and 5 stay at height 0; others follow the owner ship's deck height
        // at their interpolated position.
        if (contact.state == 3 || contact.kind == 4 || contact.kind == 5) return 0f;
        return deckHeightAt(ship.kind, contactPosX(contact), contactPosY(contact));
    }

    /**
     * Tilts the (depth, height) offset by the shipSpeed angle, then rotates it together with
     * localZ by the shipRudder angle and returns the first component.
     */
    public float relativeX(Ship owner, Contact contact) {
        float localZ = contactPosX(contact), localY = contactPosY(contact), height = contactDrift(owner, contact);
        float slope = shipSpeed(owner), yaw = shipRudder(owner);
        double elevated = Math.sin(slope) * localY + Math.cos(slope) * height;
        return (float) (Math.cos(yaw) * localZ - Math.sin(yaw) * elevated);
    }

    /**
     * Synchronized so concurrent callers get distinct values, wrapped to 16 bits: after 65535
     * comes 0.
     */
    public synchronized int nextId() { return (nextIdCounter++) & 0xFFFF; }

    /**
     * Only moving contacts with an owner present in the active snapshot are placed relative to the
     * ship; the others use their interpolated position.
     */
    public float contactX(Contact contact) {
        Ship owner = findShipById(contact.shipId);
        if (!isMoving(contact) || owner == null) return contactPosX(contact);
        // Rotates the deck-local offset by the quantized heading (16.16 fixed-point tables).
        int quantized = headingIndex(owner);
        float cx = shipX(owner) + relativeX(owner, contact) * TextureRaster.cosTable[quantized] / 65536f;
        float localY = contactPosY(contact), height = contactDrift(owner, contact), slope = shipSpeed(owner);
        // Tilted depth component, matching the elevated term in relativeX but rotated the other
        // way.
        float downward = (float) (Math.cos(slope) * localY - Math.sin(slope) * height);
        return downward * TextureRaster.sinTable[quantized] / 65536f + cx;
    }

    /**
     * Same as contactX, using the opposite sine sign, so together the two form a rotation of the
     * deck offset by the quantized heading.
     */
    public float contactY(Contact contact) {
        Ship owner = findShipById(contact.shipId);
        if (!isMoving(contact) || owner == null) return contactPosY(contact);
        int quantized = headingIndex(owner);
        float cy = shipY(owner) - relativeX(owner, contact) * TextureRaster.sinTable[quantized] / 65536f;
        float localY = contactPosY(contact), height = contactDrift(owner, contact), slope = shipSpeed(owner);
        float downward = (float) (Math.cos(slope) * localY - Math.sin(slope) * height);
        return downward * TextureRaster.cosTable[quantized] / 65536f + cy;
    }

    /**
     * Vertical placement: contacts riding a ship sit at the ship surface plus their rotated deck
     * offset; the rest float 0.3 below the sampled wave.
     */
    public float contactOffset(Contact contact) {
        Ship s = findShipById(contact.shipId);
        float base;
        if (isMoving(contact) && s != null) {
            base = shipSurface(s);
            float localZ = contactPosX(contact), localY = contactPosY(contact), height = contactDrift(s, contact);
            float roll = shipSpeed(s), yaw = shipRudder(s);
            base += (float) (Math.sin(yaw) * localZ + Math.cos(yaw) * (Math.cos(roll) * height + Math.sin(roll) * localY));
        } else {
            base = WaveSampler.sampleWave(elapsed, contactX(contact), contactY(contact)) - 0.3f;
        }
        float alpha = contactAlpha(contact);
        // Kind 1 starts at least 0.7 below its base and rises as alpha reaches 1.
        if (contact.kind == 1)
            base -= (1f - alpha) * Math.max(0.7f, s == null ? 0f : shipSurface(s) - WaveSampler.sampleWave(elapsed, contactX(contact), contactY(contact)));
        // Kind 2 is blended with the ship surface by alpha through GlConstants.lerpValue.
        if (contact.kind == 2 && s != null)
            base = GlConstants.lerpValue(1f, alpha, shipSurface(s) - base, base);
        return base;
    }

    /**
     * 325.949 is about 2048 / 2π, so a full turn maps onto 2048 table steps: π/2 gives 512, and
     * -0.1 gives -33, masked to 2015.
     */
    public int headingIndex(Ship ship) {
        return Math.round(shipHeading(ship) * 325.949f) & 2047;
    }

    /**
     * The focused contact must belong to this ship and either be in state 3 or be a kind 4 contact
     * faded in past 0.28.
     */
    public boolean isFocusedTarget(Ship ship) {
        Contact c = focusContact();
        return c != null && c.shipId == ship.id && (c.state == 3 || (c.kind == 4 && contactAlpha(c) > 0.28f));
    }

    public static boolean isMoving(Contact contact) {
        return contact != null && (contact.state == 0 || contact.state == 3);
    }
    /**
     * Only moving contacts in phase 0 count, and the summed x and y change from the previous
     * snapshot must exceed 0.005.
     */
    public boolean contactMoved(Contact raw) {
        Contact smooth = resolveContact(raw);
        return isMoving(raw) && raw.phase == 0 && Math.abs(raw.y - smooth.y) + Math.abs(raw.x - smooth.x) > 0.005f;
    }

    public float contactAlpha(Contact contact) {
        ScopeNode a = activeSnapshot();
        // Seconds of scene time past this snapshot's base of columns times 0.05.
        float interpolation = a != null ? Math.max(0f, elapsed - a.columns * 0.05f) : 0f;
        // Kind 2 fades in over 1 s and other kinds over 1.2 s, starting from the contact's own
        // alpha and capped at 1.
        float life = contact.kind == 2 ? 1f : 1.2f;
        return Math.min(1f, interpolation / life + contact.alpha);
    }

    /**
     * Returns the focused ship's interpolated heading, or 0 without a focus ship.
     */
    public float focusWaterline() {
        Ship s = focusShip();
        return s != null ? shipHeading(s) : 0f;
    }
    public float focusSpeed() {
        Ship s = focusShip();
        return s != null ? shipSpeed(s) : 0f;
    }
    public float focusHealth() {
        Ship s = focusShip();
        return s != null ? s.health : 0f;
    }

    public boolean hasFocus() {
        return focusShip() != null;
    }

    public float shipOffset(Ship s) { return lerpBlend(resolveShip(s).drift, s.drift); }
    /**
     * The interpolated wake value is scaled by 0.75.
     */
    public float shipWake(Ship s) { return lerpBlend(resolveShip(s).wake, s.wake) * 0.75f; }
    public float shipX(Ship s) { return lerpBlend(resolveShip(s).x, s.x); }
    public float shipY(Ship s) { return lerpBlend(resolveShip(s).y, s.y); }

    public float shipHeading(Ship s) {
        float oldValue = resolveShip(s).heading;
        // atan2 of sin and cos gives the shortest signed turn, so old 3.1 and new -3.1 yield about
        // 0.083 and the blend passes through π instead of swinging back around.
        float delta = (float) Math.atan2(Math.sin(s.heading - oldValue), Math.cos(s.heading - oldValue));
        return oldValue + delta * blend;
    }

    public float shipSurface(Ship s) {
        ScopeNode a = activeSnapshot();
        float base;
        // Snapshots with depth 4 or more carry a surface value that is interpolated; lower depths
        // sample the wave at the ship's interpolated position.
        if (a == null || a.depth >= 4) {
            base = lerpBlend(resolveShip(s).surface, s.surface);
        } else {
            base = WaveSampler.sampleWave(elapsed, shipX(s), shipY(s));
        }
        // The deck layout height of the ship's kind is added to the water level in both cases.
        return base + (float) decks[s.kind].height;
    }

    public float shipSpeed(Ship s) {
        return lerpBlend(resolveShip(s).speed, s.speed);
    }

    public float shipRudder(Ship s) {
        return lerpBlend(resolveShip(s).rudder, s.rudder);
    }

    /**
     * Interpolates contact heading along the shortest turn, as shipHeading does for ships.
     */
    public float contactHeading(Contact c) {
        Contact oldValue = resolveContact(c);
        float delta = (float) Math.atan2(Math.sin(c.heading - oldValue.heading), Math.cos(c.heading - oldValue.heading));
        return oldValue.heading + delta * blend;
    }
}
