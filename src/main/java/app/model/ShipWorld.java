/*
 * Loads two bundled binary tables once, the per-type deck layouts and a run-length-coded coastal
 * grid, and keeps a client-side view of the most recent world snapshot received. updateSnapshot
 * stores each new Vessel linked to one predecessor. Almost every accessor reads through
 * getActiveSnapshot and returns an empty default unless isSnapshotFresh holds. The interpolated
 * getters pair an object with its match in the predecessor and blend the two with lerp.
 * advanceSimulation must run once per frame before those reads, because it pins overrideSnapshot,
 * sets interpolation, frameDelta and smoothedTime, and appends wake samples to a 128-entry ring.
 * Static helpers cast rays in ship-local deck space, both against deck planes and against boxes
 * around deck objects.
 */
package app.model;

import app.base.StringUtil;
import app.ui.DialogLayout;
import app.ui.Rect;
import app.worldmap.MapMarker;
import app.scene.ActivityHook;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import app.loop.TextureRaster;

public final class ShipWorld {

	/**
	 * Indexed directly by deckName, so a deck index outside 0..2 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final String[] DECK_NAMES = {"Main", "Aft", "Fore"};
	/**
	 * One layout per ship type 0..3, read from decks.bin in type order. Many methods index it with
	 * a raw type, so any type outside 0..3 throws.
	 */
	public static final ShipLayout[] DECK_LAYOUTS;
	/**
	 * Packed 2-bit values, four grid cells per byte. The grid is 2880 by 4224 cells, which is
	 * 12,165,120 cells, and a quarter of that gives 3,041,280 bytes.
	 */
	public static final byte[] COVERAGE;
	/**
	 * One byte per grid cell, at index (x - 960) * 4224 + (y - 2048). Its length equals the cell
	 * count that the run total must match exactly.
	 */
	public static final byte[] DISTANCE;
	/**
	 * Read from the coastal resource as two unsigned shorts per harbor. Row 0 is harbor 1 and row
	 * 1 is harbor 2.
	 */
	public static final int[][] HARBOR_TILES;
	/**
	 * Positions for harbors 1 and 2, read from the coastal resource. harborPosition uses them for
	 * ship types of scale 1.
	 */
	public static final float[][] HARBOR_POSITIONS;
	/**
	 * Fixed in code rather than read from the resource. harborPosition uses them for scale-4 ship
	 * types (2 and 3).
	 */
	public static final float[][] LARGE_HARBOR_POSITIONS;
	/**
	 * Looked up 1-based through getCargo, so id 1 is element 0.
	 */
	public static final BoatSpec[] CARGO;
	/**
	 * Empty fallback that getRoutes returns when no fresh snapshot exists.
	 */
	public static final Reefback[] routes;
	/**
	 * Zero-length arrays shared by every caller as "nothing visible" results. Because they have no
	 * elements, sharing them is harmless.
	 */
	public static final ShipState[] NO_SHIPS;
	public static final EntityInfo[] NO_ENTITIES;
	public static final Mast[] NO_HARBORS;

	/**
	 * Written only by the synchronized updateSnapshot and read without the lock elsewhere. The
	 * volatile modifier makes each new Vessel visible to those readers as a whole.
	 */
	public volatile Vessel snapshot;
	/**
	 * Set to snapshot at the start of advanceSimulation. getActiveSnapshot prefers it, so reads
	 * between two frames keep seeing the same Vessel even if updateSnapshot replaces snapshot in
	 * the meantime.
	 */
	public Vessel overrideSnapshot;
	/**
	 * Blend factor in 0..1 that lerp uses. advanceSimulation sets it to the time since previousAt
	 * divided by 0.1 s, capped at 1.
	 */
	public float interpolation;
	/**
	 * Seconds on the snapshot clock. advanceSimulation never lets it decrease. Wake timing, threat
	 * levels and wave sampling all read it.
	 */
	public float smoothedTime;
	/**
	 * Frame time from advanceSimulation, capped at 0.25 s. computeThreatLevel uses it for deck-gun
	 * actions.
	 */
	public float frameDelta;
	/**
	 * Only nextTick changes it, under the instance lock.
	 */
	public int tickCounter;
	/**
	 * Index of the next ring slot to write in wakeDeck, in 0..127.
	 */
	public int wakeHead;
	/**
	 * Number of valid samples in wakeDeck. It saturates at 128, and 0 marks the ring empty without
	 * erasing old values.
	 */
	public int wakeCount;
	/**
	 * Receives this instance. heightAt on it gives the fallback altitude when the stage is below
	 * 4, and the off-ship height in computeAimX.
	 */
	public final SeaSurface waveModel = new SeaSurface(this);
	// Ring buffer of 128 wake samples, 8 floats each
	public final float[] wakeDeck = new float[1024];
	/**
	 * Maps wake slots 0..7 to ship ids, with 0 meaning free. advanceSimulation allocates and frees
	 * the slots.
	 */
	public final int[] wakeShipId = new int[8];
	/**
	 * Per wake slot, the smoothedTime of the last sample written. It enforces the 0.65 s gap
	 * between samples of one ship.
	 */
	public final float[] wakeReadyAt = new float[8];

	static {
		// Declared outside the try block so the final field DECK_LAYOUTS can be assigned exactly
		// once after the block completes.
		ShipLayout[] layouts;
		// A missing resource makes the stream fail on its first read. The catch below turns that,
		// and every format error, into an IllegalStateException.
		try(DataInputStream stream = new DataInputStream(new BufferedInputStream(ShipWorld.class
				.getResourceAsStream("/maritime/decks.bin")))){
			// Header check: a fixed magic int, format version 1 and a layout count of 4. Any
			// mismatch aborts loading.
			if(stream.readInt() != 1480869195 || stream.readUnsignedShort() != 1 || stream.readUnsignedByte() != 4){
				throw new IOException("Ship layout schema");
			}
			layouts = new ShipLayout[4];
			for(int type = 0; type < 4; type++){
				// Each layout is prefixed by its own type byte, which must run 0, 1, 2, 3 in
				// order. The array index therefore equals the ship type.
				if(stream.readUnsignedByte() != type){
					throw new IOException("Ship layout type");
				}
				// The ShipLayout constructor consumes exactly its own bytes from the shared
				// stream, so each following type byte lines up.
				layouts[type] = new ShipLayout(stream);
			}
			// The stream must end here, so a longer file is rejected rather than partly read.
			if(stream.read() != -1){
				throw new IOException("Trailing ship layout bytes");
			}
		}catch(Exception e){
			// Throwing from a static initialiser makes class initialisation fail with
			// ExceptionInInitializerError. Every later use of the class then gets
			// NoClassDefFoundError.
			throw new IllegalStateException("Cannot load authored ship decks", e);
		}
		DECK_LAYOUTS = layouts;
		// Sizes follow from the grid dimensions checked in the coastal header: 2880 * 4224 cells,
		// with COVERAGE at a quarter of that.
		COVERAGE = new byte[3041280];
		DISTANCE = new byte[12165120];
		HARBOR_TILES = new int[2][2];
		HARBOR_POSITIONS = new float[2][2];
		LARGE_HARBOR_POSITIONS = new float[][]{{3060.5f, 3211.5f}, {2965.5f, 3121.5f}};
		try(DataInputStream stream = new DataInputStream(new BufferedInputStream(ShipWorld.class
				.getResourceAsStream("/maritime/coastal-water.bin")))){
			// Magic check for the coastal resource, done before any data is read.
			if(stream.readInt() != 1481852225){
				throw new IOException("Coastal magic");
			}
			// Version 2 and then grid origin 960, 2048 and size 2880, 4224. inCoastalArea and the
			// index formulas hardcode these same values (3840 - 960 = 2880, 6272 - 2048 = 4224),
			// so the file must agree with them.
			if(stream.readUnsignedShort() != 2 || stream.readUnsignedShort() != 960
					|| stream.readUnsignedShort() != 2048 || stream.readUnsignedShort() != 2880
					|| stream.readUnsignedShort() != 4224){
				throw new IOException("Coastal resource");
			}
			// These 32 header bytes are read and discarded without being checked.
			stream.readFully(new byte[32]);
			// Per harbor, the tile fields come first as two unsigned shorts, then the position as
			// two floats. The reads must stay in this order.
			for(int harbor = 0; harbor < 2; harbor++){
				HARBOR_TILES[harbor][0] = stream.readUnsignedShort();
				HARBOR_TILES[harbor][1] = stream.readUnsignedShort();
				HARBOR_POSITIONS[harbor][0] = stream.readFloat();
				HARBOR_POSITIONS[harbor][1] = stream.readFloat();
			}
			// readFully either fills all 3,041,280 bytes or throws EOFException, so a short file
			// cannot leave part of the grid unset.
			stream.readFully(COVERAGE);
			// Number of (value, length) runs that follow. Each run is one unsigned byte and one
			// int.
			final int runCount = stream.readInt();
			int run = 0;
			int offset = 0;
			// Distance values are stored as (value, length) runs
			while(run < runCount){
				final int value = stream.readUnsignedByte();
				final int length = stream.readInt();
				// A run may claim more than the remaining cells. Math.min clamps the fill to the
				// array end, and the check after the loop rejects the file anyway. A negative
				// length makes the fill range inverted, and Arrays.fill throws.
				final int end = length + offset;
				Arrays.fill(DISTANCE, offset, Math.min(end, DISTANCE.length), (byte)value);
				run++;
				offset = end;
			}
			// The runs must cover exactly 12,165,120 cells. For example, runs (2, 100) and (0,
			// 12,165,020) pass, while any total that is short or long fails.
			if(offset != DISTANCE.length){
				throw new IOException("Coastal distance runs");
			}
			if(stream.read() != -1){
				throw new IOException("Trailing coastal resource");
			}
		}catch(Exception e){
			throw new IllegalStateException("Cannot load coastal coverage", e);
		}
		// Four fixed entries that getCargo returns for ids 1 to 4.
		CARGO = new BoatSpec[]{new BoatSpec(1, 3, 1200, "Iron fittings", false), new BoatSpec(1, 2, 1600, "Glassware", true),
				new BoatSpec(2, 3, 1200, "Spice sacks", false), new BoatSpec(2, 2, 1600, "Preserved fruit", true)};
		// The shared empty arrays are created last, after both resources have loaded.
		routes = new Reefback[0];
		NO_SHIPS = new ShipState[0];
		NO_ENTITIES = new EntityInfo[0];
		NO_HARBORS = new Mast[0];
	}

	/**
	 * Returns harbor 1 or 2, whichever position for the given type is closer by Euclidean
	 * distance.
	 */
	public static int nearestHarbor(float x, float y, int type){
		final float[] first = harborPosition(1, type);
		final float[] second = harborPosition(2, type);
		// Ties go to harbor 1. Because the comparison is negated, a NaN distance, from a NaN
		// coordinate, yields 2.
		return !(Math.hypot(x - first[0], y - first[1]) <= Math.hypot(x - second[0], y - second[1])) ? 2 : 1;
	}

	public static float[] harborPosition(int harbor, int type){
		// Harbor ids are 1-based: 1 and 2 are valid, and 0 indexes -1 and throws.
		return (shipScale(type) == 4 ? LARGE_HARBOR_POSITIONS : HARBOR_POSITIONS)[harbor - 1];
	}

	/**
	 * Tests every deck surface inside the outline, not just the base plane inside the bounds.
	 */
	public static boolean raycastDeck(int type, double x, double y, double z, double dirX, double dirY, double dirZ,
			double pitch, double roll, float[] hit){
		return raycastDeckPlane(type, false, x, y, z, dirX, dirY, dirZ, pitch, roll, hit);
	}

	// Casts a ray in deck space against the deck planes (or only the base plane within the bounds)
	public static boolean raycastDeckPlane(int type, boolean boundsOnly, double x, double y, double z, double dirX,
			double dirY, double dirZ, double pitch, double roll, float[] hit){
		// Rotates the ray origin and direction into deck space. The roll is undone in the x/z
		// plane first, then the pitch in the z/y plane. Afterwards z points up from the deck and y
		// runs along the ship. pickDeckObject repeats the same transform, so both methods work in
		// one space.
		final double cosRoll = Math.cos(roll);
		final double sinRoll = Math.sin(roll);
		final double cosPitch = Math.cos(pitch);
		final double sinPitch = Math.sin(pitch);
		final double rolledZ = z * cosRoll + -x * sinRoll;
		final double rolledDirZ = dirZ * cosRoll + -dirX * sinRoll;
		final double localX = z * sinRoll + x * cosRoll;
		final double localZ = rolledZ * cosPitch + -y * sinPitch;
		final double localY = rolledZ * sinPitch + y * cosPitch;
		final double localDirX = dirZ * sinRoll + dirX * cosRoll;
		final double localDirZ = rolledDirZ * cosPitch + -dirY * sinPitch;
		final double localDirY = rolledDirZ * sinPitch + dirY * cosPitch;
		// Layout per ship type. A type outside 0..3 throws here.
		final ShipLayout layout = DECK_LAYOUTS[type];
		double best = Double.POSITIVE_INFINITY;
		// Index -1 is the base plane z = 0. Indices 0 and up are the layout surfaces, planes of
		// the form z = slope * y + offset. With boundsOnly set, only the base plane is tested.
		for(int plane = -1; plane < (boundsOnly ? 0 : layout.deckPoints.length); plane++){
			final double offset = plane < 0 ? 0.0 : layout.deckPoints[plane][4];
			final double slope = plane < 0 ? 0.0 : layout.deckPoints[plane][5];
			// Solves z0 + t*dz = slope * (y0 + t*dy) + offset for t. For example, with slope 0 and
			// offset 1, a ray from z = 3 going straight down (dz = -1) gives t = (1 - 3) / -1 = 2.
			// A near-zero denominator means the ray runs parallel to the plane, and that plane is
			// skipped.
			final double denominator = localDirZ - localDirY * slope;
			if(Math.abs(denominator) < 1e-09) continue;
			final double distance = (localY * slope + offset - localZ) / denominator;
			// Rejects hits behind the origin and hits no nearer than one already accepted, so the
			// loop keeps the nearest valid plane.
			if(distance <= 0.0 || distance >= best) continue;
			final double hitX = distance * localDirX + localX;
			final double hitY = distance * localDirY + localY;
			// bounds holds minX, maxX, minY and maxY in indices 0 to 3. In boundsOnly mode the
			// rectangle alone decides.
			if(boundsOnly){
				final double[] bounds = layout.bounds;
				if(hitX < bounds[0] || hitX > bounds[1] || hitY < bounds[2] || hitY > bounds[3]) continue;
			}else{
				// Even-odd crossing test. A horizontal line from the hit point toward smaller x
				// crosses the outline edges, and each edge whose crossing lies left of hitX flips
				// inside. An odd count means the point is inside the outline.
				final double[][] outline = layout.hullPoints;
				int previousIndex = outline.length - 1;
				boolean inside = false;
				for(int index = 0; index < outline.length; index++){
					final double[] current = outline[index];
					final double[] previous = outline[previousIndex];
					final double currentY = current[1];
					final double previousY = previous[1];
					if((currentY > hitY) != (previousY > hitY)){
						final double previousX = previous[0];
						final double currentX = current[0];
						if(hitX < (hitY - currentY) * (previousX - currentX) / (previousY - currentY) + currentX){
							inside = !inside;
						}
					}
					previousIndex = index;
				}
				// Besides being inside the outline, the plane must be the real surface at that
				// spot: heightAt must equal the plane's own height within 0.002. This rejects a
				// plane's extension where a different surface is on top.
				if(!inside || Math.abs(layout.deckHeightAt(hitX, hitY) - (slope * hitY + offset)) > 0.002) continue;
			}
			hit[0] = (float)hitX;
			hit[1] = (float)hitY;
			best = distance;
		}
		// hit[2] receives the distance, or positive infinity as a float when nothing was hit.
		// hit[0] and hit[1] are written only on an accepted hit.
		if(hit.length > 2){
			hit[2] = (float)best;
		}
		// True only when at least one plane was accepted.
		return Double.isFinite(best);
	}

	/**
	 * Ids are 1-based. Zero, negative values and values above CARGO.length return null.
	 */
	public static BoatSpec getCargo(int id){
		if(id >= 1 && id <= CARGO.length){
			return CARGO[id - 1];
		}
		return null;
	}

	// Returns the index of the nearest deck object hit by the ray, or -1
	public static int pickDeckObject(int type, boolean alternateSet, double x, double y, double z, double dirX,
			double dirY, double dirZ, double pitch, double roll, float[] hit, boolean clipToSurface, float wheelAngle,
			boolean includeMast, boolean includeStations, boolean includeLookout, boolean includeHatch,
			boolean includeCabin, ShipState ship){
		// Same ship-local transform as raycastDeckPlane. All object boxes below are defined in
		// this space, and only the wheel box adds a further rotation.
		final double cosRoll = Math.cos(roll);
		final double sinRoll = Math.sin(roll);
		final double cosPitch = Math.cos(pitch);
		final double sinPitch = Math.sin(pitch);
		final double rolledZ = z * cosRoll + -x * sinRoll;
		final double rolledDirZ = dirZ * cosRoll + -dirX * sinRoll;
		final double localX = z * sinRoll + x * cosRoll;
		final double localZ = rolledZ * cosPitch + -y * sinPitch;
		final double localY = rolledZ * sinPitch + y * cosPitch;
		final double localDirX = dirZ * sinRoll + dirX * cosRoll;
		final double localDirZ = rolledDirZ * cosPitch + -dirY * sinPitch;
		final double localDirY = rolledDirZ * sinPitch + dirY * cosPitch;
		final ShipLayout layout = DECK_LAYOUTS[type];
		// When clipping on the main set, hit must already hold a deck x and y, for example from
		// raycastDeck. The deck height there becomes the clip height. The alternate set, or
		// clipping off, uses height 0.
		final double surface = alternateSet || !clipToSurface ? 0.0 : layout.deckHeightAt(hit[0], hit[1]);
		double nearest = Double.POSITIVE_INFINITY;
		final double surfaceDistance;
		// Distance along the ray to the clip height. It seeds nearest, so any object box entered
		// beyond the deck surface is ignored.
		if(clipToSurface && Math.abs(localDirZ) > 1e-09){
			surfaceDistance = (surface - localZ) / localDirZ;
		}else{
			surfaceDistance = Double.POSITIVE_INFINITY;
		}
		// The negated test also accepts infinity, and only a hit behind the origin leaves nearest
		// unbounded.
		if(!(surfaceDistance <= 0.0)){
			nearest = surfaceDistance;
		}
		// stationLimit is the exclusive upper index of the always-eligible objects: 8 by default,
		// 9 with includeMast, or 8 + stationCount(type) with includeStations. For type 2 that is
		// 11.
		final int stationLimit;
		if(includeStations){
			stationLimit = stationCount(type) + 8;
		}else if(includeMast){
			stationLimit = 9;
		}else{
			stationLimit = 8;
		}
		// limit only bounds how far the loop scans. The later assignments win, so the alternate
		// set with a nonzero deckState scans up to 20 and reaches the cannon slots 14..19.
		int limit = includeLookout ? 12 : stationLimit;
		if(includeHatch && alternateSet){
			limit = 13;
		}
		if(includeCabin && !alternateSet){
			limit = 14;
		}
		if(alternateSet && ship != null && ship.rudderLeft != 0){
			limit = 20;
		}
		// An open hatch extends the scan to 21 so that object 20, the open-hatch box, is reached.
		final boolean hatchOpen = alternateSet && ship != null && ship.posZ > 0;
		final int objectCount = hatchOpen ? 21 : limit;
		int picked = -1;
		// Each object index is tested only if enabled. Either it is below stationLimit, or it is
		// an extra switched on by its flag (11, 12, 13), a live cannon or the open hatch. Its set
		// must also match alternateSet: objects 1, 3, 4, 12, cannons and 20 belong to the
		// alternate set, and everything else to the main set.
		for(int object = 0; object < objectCount; object++){
			// cannonSlot maps objects 14..19 to slots 0..5. A cannon counts only on a ship whose
			// cannonState for that slot is above 0.
			final int cannon = cannonSlot(object);
			final boolean cannonHit = cannon >= 0 && ship != null && ship.getSlotLevel(cannon) > 0;
			final boolean hatchObject = hatchOpen && object == 20;
			if(!((object < stationLimit || includeLookout && object == 11 || includeHatch && object == 12
					|| includeCabin && object == 13 || cannonHit || hatchObject)
					&& alternateSet == (object == 1 || object == 3 || object == 4 || object == 12 || cannonHit || hatchObject))){
				continue;
			}
			// Every branch below must assign all ten box variables. The slab test reads them all,
			// and the compiler enforces definite assignment.
			double cannonHalfLength = 0.44;
			double boxOriginX;
			double maxX;
			double minX;
			double maxZ;
			double minZ;
			double minY;
			double boxDirX;
			double boxDirY;
			double boxOriginY;
			double maxY;
			// Cannon box: 0.19 wide around cannonX, and 0.64 long for types 0 and 1 (0.88
			// otherwise) around cannonY. It spans heights 0.075 to 0.475.
			if(cannonHit){
				final float cannonX = cannonX(layout, cannon);
				final float cannonY = cannonY(layout, cannon);
				if(type < 2){
					cannonHalfLength = 0.32;
				}
				final double centerX = cannonX;
				final double centerY = cannonY;
				boxOriginX = localX;
				maxX = centerX + 0.095;
				maxY = centerY + cannonHalfLength;
				minX = centerX - 0.095;
				maxZ = 0.47500000476837156;
				boxOriginY = localY;
				minZ = 0.07500000476837157;
				minY = centerY - cannonHalfLength;
				boxDirX = localDirX;
				boxDirY = localDirY;
			}else if(object <= 1){
				final double wheelWidth = type >= 2 ? 0.95 : 0.76;
				// The 1.45 multiplier scales the caller's angle into the rotation applied to the
				// box.
				final double turn = wheelAngle * 1.45;
				final double cosTurn = Math.cos(turn);
				final double sinTurn = Math.sin(turn);
				final double pivotX = wheelWidth / 2.0 + localX;
				final double pivotY = localY - layout.bounds[3] - 0.085;
				boxOriginY = pivotY * cosTurn + pivotX * sinTurn;
				boxDirX = localDirX * cosTurn - localDirY * sinTurn;
				boxDirY = cosTurn * localDirY + sinTurn * localDirX;
				minY = -0.06;
				boxOriginX = pivotX * cosTurn - pivotY * sinTurn;
				minZ = 0.03;
				maxZ = 1.62;
				maxX = wheelWidth + 0.045;
				minX = -0.045;
				maxY = 0.06;
			}else{
				// Default top for the hatch-style boxes. Object 3 raises it to 0.9.
				maxZ = 0.65;
				// Object 3 reads hatches[1] and object 4 reads hatches[0]. Each entry holds minX,
				// maxX, minY and maxY in that order.
				if(object == 3 || object == 4){
					final double[] hatch = layout.keepOut[object == 3 ? 1 : 0];
					minX = hatch[0];
					maxX = hatch[1];
					minY = hatch[2];
					maxY = hatch[3];
					if(object == 3){
						maxZ = 0.9;
					}
					boxOriginY = localY;
					boxOriginX = localX;
					boxDirX = localDirX;
					boxDirY = localDirY;
					minZ = 0.05;
				}else{
					// Default bottom of 1.285. Object 12 resets it to 0, and the open-hatch box
					// (20) keeps it.
					minZ = 1.285;
					// Object 12 is a 0.72 by 0.51 box in the corner at bounds maxX and maxY. It is
					// 0.005 lower while the hatch is open.
					if(object == 12){
						final double[] bounds = layout.bounds;
						maxX = bounds[1];
						maxY = bounds[3];
						minY = maxY - 0.51;
						minX = maxX - 0.72;
						maxZ = hatchOpen ? 1.285 : 1.29;
						boxOriginX = localX;
						minZ = 0.0;
						boxDirX = localDirX;
						boxOriginY = localY;
						boxDirY = localDirY;
					}else if(!hatchObject){
						double halfDepth = 0.24;
						maxX = 0.26;
						// Object 13 is placed along the ship as a fraction of layout.length, with
						// scale-1 types using smaller sizes. Its bottom follows the deck height at
						// its centre line, so the box sits on sloped decks.
						if(object == 13){
							final boolean small = shipScale(type) == 1;
							final double length = layout.length;
							final double center = (small ? 0.448f : 0.433f) * length;
							minX = small ? -0.37 : -0.63;
							if(!small){
								maxX = 0.47;
							}
							if(small){
								halfDepth = 0.142;
							}
							minY = center - halfDepth;
							maxY = length * 0.4650000035762787 + 0.13;
							minZ = layout.deckHeightAt(0.0, center);
							boxOriginY = localY;
							boxOriginX = localX;
							maxZ = minZ + (small ? 0.43 : 0.69);
							boxDirY = localDirY;
							boxDirX = localDirX;
						}else if(object == 8){
							final double center = layout.length * 0.395;
							minZ = layout.deckHeightAt(0.0, center);
							minX = -0.35;
							maxX = 0.35;
							boxOriginX = localX;
							maxZ = minZ + 0.46;
							boxDirX = localDirX;
							minY = center - 0.35;
							maxY = center + 0.35;
							boxOriginY = localY;
							boxDirY = localDirY;
						}else if(object == 11){
							final boolean large = type >= 2;
							final double deckY = type >= 2 ? 1.75f : -0.125f;
							final double center = lookoutOffset(type) + deckY;
							if(large){
								maxX = 0.47;
							}else{
								maxX = 0.37;
							}
							minY = center - 0.06;
							minX = -maxX;
							maxY = center + 0.06;
							minZ = layout.deckHeightAt(0.0, deckY);
							maxZ = hullWidth(type) + (large ? 0.84 : 0.76);
							boxOriginY = localY;
							boxDirY = localDirY;
							boxOriginX = localX;
							boxDirX = localDirX;
						}else if(object >= 9){
							final double center;
							if(object == 9){
								if(type == 1){
									center = -1.875;
								}else{
									center = -7.375;
								}
							}else{
								center = 10.125;
							}
							minY = center - 0.22;
							maxY = center + 0.22;
							minZ = layout.deckHeightAt(0.0, center) + 0.05;
							maxZ = 1.65 + minZ;
							minX = -0.24;
							boxOriginX = localX;
							maxX = 0.24;
							boxDirX = localDirX;
							boxOriginY = localY;
							boxDirY = localDirY;
						}else{
							// Maps objects 2, 5, 6 and 7 to anchor rows 6, 0, 1 and 2. Each branch
							// then builds its box from that row's x and y.
							final int anchorIndex = object == 2 ? 6 : object == 5 ? 0 : object == 6 ? 1 : 2;
							final double[] anchor = layout.footprint[anchorIndex];
							// Object 2 is a 0.32 square around its anchor, between heights 0.67
							// and 1.4.
							if(object == 2){
								final double anchorX = anchor[0];
								final double anchorY = anchor[1];
								minY = anchorY - 0.16;
								minX = anchorX - 0.16;
								maxY = anchorY + 0.16;
								boxOriginY = localY;
								maxX = anchorX + 0.16;
								boxOriginX = localX;
								maxZ = 1.4;
								boxDirX = localDirX;
								minZ = 0.67;
								boxDirY = localDirY;
							}else if(object == 5){
								minY = layout.waterlineOffset() - 0.2;
								maxY = layout.waterlineOffset() + 0.2;
								final double platform = layout.draft;
								minX = -0.44;
								maxX = 0.44;
								boxOriginX = localX;
								maxZ = platform + 1.4;
								boxDirX = localDirX;
								minZ = platform + 0.45;
								boxOriginY = localY;
								boxDirY = localDirY;
							}else if(object != 6){
								final double anchorX = anchor[0];
								final double anchorY = anchor[1];
								minZ = -layout.keelOffset - 0.45;
								minX = anchorX - 0.13;
								boxOriginY = localY;
								maxX = anchorX + 0.13;
								boxOriginX = localX;
								maxZ = 0.4;
								boxDirX = localDirX;
								minY = anchorY - 0.38;
								boxDirY = localDirY;
								maxY = anchorY + 0.38;
							}else{
								final double anchorY = anchor[1];
								minX = -0.26;
								minZ = 0.05;
								maxY = anchorY + 0.65;
								boxOriginY = localY;
								boxOriginX = localX;
								maxZ = 1.7;
								boxDirX = localDirX;
								minY = anchorY + 0.39;
								boxDirY = localDirY;
							}
						}
					}else{
						// Object 20, the open-hatch box, is inset from the same corner as object
						// 12. It spans heights 1.285 to 1.7.
						final double[] bounds = layout.bounds;
						final double right = bounds[1];
						final double top = bounds[3];
						minY = top - 0.493;
						maxY = top - 0.037;
						minX = right - 0.715;
						maxX = right - 0.012;
						boxOriginX = localX;
						maxZ = 1.7;
						boxDirX = localDirX;
						boxOriginY = localY;
						boxDirY = localDirY;
					}
				}
			}
			// Slab test against the object's box
			double exit = nearest;
			// Slab test. entry is the largest of the per-axis near distances and exit the smallest
			// of the far distances, capped by nearest. For example, an origin at z = 2 heading
			// down (dz = -1) through z 0.05..0.65 gives 1.35 to 1.95 on that axis. The z axis
			// always uses the unrotated localZ and localDirZ.
			double entry = 0.0;
			for(int axis = 0; axis < 3; axis++){
				final double origin = axis == 0 ? boxOriginX : axis == 1 ? boxOriginY : localZ;
				final double direction = axis == 0 ? boxDirX : axis == 1 ? boxDirY : localDirZ;
				final double low = axis == 0 ? minX : axis == 1 ? minY : minZ;
				final double high = axis == 0 ? maxX : axis == 1 ? maxY : maxZ;
				// When the ray is parallel to an axis, it can hit only if the origin already lies
				// between that axis's bounds. Otherwise exit = -1 rejects the box.
				if(Math.abs(direction) < 1e-09){
					if(origin < low || origin > high){
						exit = -1.0;
						break;
					}
				}else{
					final double toLow = (low - origin) / direction;
					final double toHigh = (high - origin) / direction;
					entry = Math.max(entry, Math.min(toLow, toHigh));
					exit = Math.min(exit, Math.max(toLow, toHigh));
				}
			}
			// entry must be strictly positive, so a box containing the ray origin is never picked.
			// Because nearest shrinks, a later object must be strictly closer to replace an
			// earlier pick.
			if(entry > 0.0 && entry <= exit && entry < nearest){
				nearest = entry;
				picked = object;
			}
		}
		return picked;
	}

	/**
	 * Any id other than 1 or 2 gives an empty string.
	 */
	public static String harborName(int harbor){
		return harbor == 1 ? "Port Sarim" : harbor == 2 ? "Karamja quay" : "";
	}

	/**
	 * Half-open rectangle x in [960, 3840) and y in [2048, 6272), matching the 2880 by 4224
	 * coastal grid.
	 */
	public static boolean inCoastalArea(int x, int y){
		return x >= 960 && y >= 2048 && x < 3840 && y < 6272;
	}

	public static float deckHeight(float x, float y, int type){
		return (float)DECK_LAYOUTS[type].deckHeightAt(x, y);
	}

	public static EntityInfo findEntity(Vessel boats, int id){
		if(boats != null){
			for(final EntityInfo entity : boats.entities){
				if(entity.id == id) return entity;
			}
		}
		return null;
	}

	/**
	 * Scales the stored byte by 1/8 and rounds to a multiple of 1/255. For example, byte 4 gives
	 * round(4 * 255 / 8) = 128, so 128/255 ≈ 0.502. Cells outside the area give 0.
	 */
	public static float coastalDistance(int x, int y){
		return inCoastalArea(x, y) ? Math.round(DISTANCE[(x - 960) * 4224 + y - 2048] * 255.0f / 8.0f) / 255.0f : 0.0f;
	}

	public static ShipState findShip(Vessel boats, int id){
		if(boats != null){
			for(final ShipState boat : boats.ships){
				if(boat.hullHealth == id) return boat;
			}
		}
		return null;
	}

	public static boolean isAfloat(EntityInfo entity){
		if(entity != null){
			final int stance = entity.role;
			if(stance == 0 || stance == 3) return true;
		}
		return false;
	}

	/**
	 * Objects 14..19 map to cannon slots 0..5. Every other index gives -1.
	 */
	public static int cannonSlot(int object){
		final int slot = object - 14;
		return slot < 0 || slot >= 6 ? -1 : slot;
	}

	/**
	 * Roles 6, 9 and 10 map to station indices 0, 1 and 2. Any other role gives -1.
	 */
	public static int stationIndex(int role){
		if(role == 6) return 0;
		if(role == 9) return 1;
		if(role == 10) return 2;
		return -1;
	}

	public static int coverage(int x, int y){
		if(!inCoastalArea(x, y)) return 0;
		// Byte cell >> 2 holds the cell, and (cell & 3) * 2 selects the bit pair. For example,
		// cell 6 reads bits 4 and 5 of byte 1. Sign extension of the byte does not matter because
		// & 3 keeps only the two shifted bits.
		final int cell = (x - 960) * 4224 + y - 2048;
		// Four 2-bit values per byte
		return COVERAGE[cell >> 2] >> (cell & 3) * 2 & 3;
	}

	/**
	 * Winch mode 1 rises with winchPercent and mode 2 falls, so mode 2 at 30 percent gives 0.7.
	 * With no winch mode, anchorState 1 gives 1 and any other state gives 0.
	 */
	public static float anchorFraction(ShipState boat){
		final int mode = boat.helmMode;
		if(mode == 1) return boat.trimAngle / 100.0f;
		if(mode == 2) return 1.0f - boat.trimAngle / 100.0f;
		return boat.hullDamage != 1 ? 0.0f : 1.0f;
	}

	public static ShipLayout getDeckLayout(int type){
		return DECK_LAYOUTS[type];
	}

	public static boolean isMoored(EntityInfo entity){
		return entity != null && entity.role == 0 && entity.station == 8;
	}

	public static boolean isDeckGun(EntityInfo entity){
		if(entity != null){
			final int action = entity.action;
			if(action == 12 || action == 13) return true;
		}
		return false;
	}

	public static String shipTypeName(int type){
		return type == 3 ? "BLACK LEVIATHAN (4X)"
				: type == 2 ? "PIRATE SHIP (4X)" : type == 1 ? "PIRATE SHIP" : "COASTAL SLOOP";
	}

	/**
	 * Types 2 and 3 return 4. Every other value, including out-of-range types, returns 1.
	 */
	public static int shipScale(int type){
		return type != 2 && type != 3 ? 1 : 4;
	}

	/**
	 * Slots 0..2 lie on the negative x side and slots 3..5 on the positive side. Both sides are
	 * inset 0.054 from the mirrored bounds[1].
	 */
	public static float cannonX(ShipLayout layout, int slot){
		final double side = slot < 3 ? -1 : 1;
		return (float)((layout.bounds[1] - 0.054) * side);
	}

	public static float hullWidth(int type){
		return type >= 2 ? 13.375f : 7.0f;
	}

	/**
	 * Spaces the three slots per side at 1/6, 3/6 and 5/6 of the span from bounds[2] to bounds[3].
	 * With bounds 0..6 this gives y = 1, 3, 5, and slot 3 reuses slot 0's y.
	 */
	public static float cannonY(ShipLayout layout, int slot){
		final double[] bounds = layout.bounds;
		final double start = bounds[2];
		return (float)((bounds[3] - start) * (slot % 3 * 2 + 1) / 6.0 + start);
	}

	public static float lookoutOffset(int type){
		return type >= 2 ? 0.3f : 0.24f;
	}

	/**
	 * Types 0, 1, 2 and 3 have 1, 2, 3 and 3 stations. Any other type has 0.
	 */
	public static int stationCount(int type){
		return type >= 0 && type < 4 ? Math.min(type + 1, 3) : 0;
	}

	public static String deckName(int deck){
		return DECK_NAMES[deck];
	}

	/**
	 * True when any member of the fresh crew list has the bit with value 2 set in flags.
	 */
	public final boolean hasStunnedCrew(){
		for(final Segment member : (List<Segment>)getCrews()){
			if((member.flags & 2) != 0) return true;
		}
		return false;
	}

	public final boolean hasSelectedShip(){
		return getSelectedShip() != null;
	}

	public final boolean isWorldStateOpen(){
		return getWorldState().locked;
	}

	/**
	 * Compares squared distances, so the starting bound of 676 admits only buoys within 26 units.
	 * Because the test is strictly greater, a later buoy at equal distance replaces an earlier
	 * one.
	 */
	public final DiveSite findNearestBuoy(float x, float y){
		final Vessel boats = getActiveSnapshot();
		List buoys = Collections.emptyList();
		if(boats != null && boats.hull != null && isSnapshotFresh()) buoys = boats.hull.sections;
		float best = 676.0f;
		DiveSite nearest = null;
		for(final DiveSite buoy : (List<DiveSite>)buoys){
			final float dx = buoy.entryX - x;
			final float dy = buoy.entryY - y;
			final float distance = dx * dx + dy * dy;
			if(distance > best) continue;
			nearest = buoy;
			best = distance;
		}
		return nearest;
	}

	/*
	 * The deck fittings' offset on a ship and whether fitting damage is drawn, for
	 * GameRenderShader.setMaritimeRig. No snapshot carries fitting positions, so the offset is 0;
	 * damage is drawn whenever the model has damage data.
	 */
	public final float fittingX(ShipState boat){
		return 0.0f;
	}

	public final float fittingY(ShipState boat){
		return 0.0f;
	}

	public final boolean showsDamage(){
		return true;
	}

	public final float interpolatedRoll(ShipState boat){
		return lerp(findPreviousShip(boat).targetY, boat.targetY);
	}

	public final boolean hasStageAtLeast8(){ return getStage() >= 8; }

	/**
	 * Returns the counter's low 16 bits, so 65535 is followed by 0. The counter itself keeps
	 * growing, and the mask hides its int overflow.
	 */
	public final synchronized int nextTick(){ return tickCounter++ & 0xffff; }

	public final float getShipRatio(){
		final ShipState boat = getSelectedShip();
		return boat == null ? 0.0f : boat.speed;
	}

	public final ItemState getStarboardSide(){
		final Vessel boats = getActiveSnapshot();
		return boats == null ? null : boats.starboardSide;
	}

	public final ShipState getSelectedShip(){
		return findShipById(getSelectedId());
	}

	public final float interpolatedExtent(ShipState boat){
		return lerp(findPreviousShip(boat).targetZ, boat.targetZ) * 0.75f;
	}

	public final boolean hasStageAtLeast25(){ return getStage() >= 25; }

	public final Reefback findRouteForSelected(){
		final int selected = getSelectedId();
		if(selected != 0){
			for(final Reefback vessel : getRoutes()){
				if(vessel.variant == selected) return vessel;
			}
		}
		return null;
	}

	public final float interpolatedX(ShipState boat){ return lerp(findPreviousShip(boat).pitch, boat.pitch); }

	public final DialogLayout getDialogLayout(){
		final Vessel boats = getActiveSnapshot();
		return boats != null && isSnapshotFresh() ? boats.dialog : null;
	}

	public final float getSmoothedTime(){ return smoothedTime; }

	public final float interpolatedY(ShipState boat){ return lerp(findPreviousShip(boat).roll, boat.roll); }

	public final float getSelectedHeading(){
		final ShipState boat = getSelectedShip();
		return boat == null ? 0.0f : interpolatedHeading(boat);
	}

	public final boolean hasStageAtLeast12(){ return getStage() >= 12; }

	/**
	 * atan2 of sine and cosine wraps the change into (-π, π], so heading follows the short way.
	 * From 3.0 to -3.0 the change is 0.283 rather than -6.0, and at interpolation 0.5 the result
	 * is 3.14 instead of 0. The result is not normalised and may leave (-π, π].
	 */
	public final float interpolatedHeading(ShipState boat){
		final float previous = findPreviousShip(boat).yaw;
		return (float)Math.atan2(Math.sin(boat.yaw - previous), Math.cos(boat.yaw - previous)) * interpolation + previous;
	}

	public final ShipState[] getVisibleShips(){
		final Vessel boats = getActiveSnapshot();
		return isSnapshotFresh() && boats != null ? boats.ships : NO_SHIPS;
	}

	/**
	 * Returns the entity's match in the predecessor Vessel, not a newer one. id, shipId and stance
	 * must all match, so an entity that changed ship or stance jumps instead of being blended.
	 * Without a match it returns the argument, and lerp then yields the current value.
	 */
	public final EntityInfo findLatestEntity(EntityInfo entity){
		final Vessel boats = getActiveSnapshot();
		if(boats != null){
			final Vessel parent = boats.previous;
			if(parent != null){
				for(final EntityInfo previous : parent.entities){
					if(previous.id == entity.id && previous.shipId == entity.shipId && previous.role == entity.role) return previous;
				}
			}
		}
		return entity;
	}

	public final ModelEntry findRfqById(int id){
		for(final ModelEntry quote : getPortSet().ports){
			if(quote.index == id) return quote;
		}
		return null;
	}

	/**
	 * Reports hull.widthUnits, or 0 when there is no hull or the snapshot is stale.
	 */
	public final int getAuxLimit(){
		final Vessel boats = getActiveSnapshot();
		if(boats != null){
			final Hull hull = boats.hull;
			if(hull != null && isSnapshotFresh()) return hull.widthUnits;
		}
		return 0;
	}

	/**
	 * A predecessor event must share id, ownerId and kind. Otherwise the argument is returned and
	 * blending has no effect.
	 */
	public final StoreBarrel findPreviousEvent(StoreBarrel event){
		final Vessel boats = getActiveSnapshot();
		if(boats != null){
			final Vessel parent = boats.previous;
			if(parent != null){
				for(final StoreBarrel previous : (List<StoreBarrel>)parent.storeBarrels){
					if(previous.modelId == event.modelId && previous.stackLimit == event.stackLimit && previous.barrelType == event.barrelType) return previous;
				}
			}
		}
		return event;
	}

	public final boolean hasStageAtLeast29(){ return getStage() >= 29; }

	public final ActivityHook getShipPhysics(){
		final Vessel boats = getActiveSnapshot();
		return boats != null && isSnapshotFresh() ? boats.physics : null;
	}

	/**
	 * Variant 0 never searches. A match needs equal species and variant, and stage 4 on both sides
	 * or on neither, so entering or leaving stage 4 skips the blend.
	 */
	public final Reefback findPreviousRoute(Reefback vessel){
		final Vessel boats = getActiveSnapshot();
		if(vessel.variant != 0 && boats != null){
			final Vessel parent = boats.previous;
			if(parent != null){
				final boolean scored = vessel.stage == 4;
				for(final Reefback previous : parent.reefbacks){
					if(previous.species == vessel.species && previous.variant == vessel.variant && (previous.stage == 4) == scored) return previous;
				}
			}
		}
		return vessel;
	}

	public final PortSet getPortSet(){
		final Vessel boats = getActiveSnapshot();
		return boats != null && isSnapshotFresh() ? boats.portSet : PortSet.EMPTY;
	}

	public final boolean hasStageAtLeast11(){ return getStage() >= 11; }

	/**
	 * Matches by id alone in the predecessor. Without one it returns the ship itself, so every
	 * interpolated ship value falls back to its current reading.
	 */
	public final ShipState findPreviousShip(ShipState boat){
		final Vessel boats = getActiveSnapshot();
		final ShipState previous = findShip(boats == null ? null : boats.previous, boat.hullHealth);
		return previous != null ? previous : boat;
	}

	public final Rect findRouteByTag(int tag){
		for(final Rect market : getPortSet().docks){
			if(market.id == tag) return market;
		}
		return null;
	}

	public final CloudEntry findPreviousSwell(CloudEntry swell){
		final Vessel boats = getActiveSnapshot();
		if(boats != null){
			final Vessel parent = boats.previous;
			if(parent != null){
				for(final CloudEntry previous : (List<CloudEntry>)parent.swells){
					if(previous.kind == swell.kind) return previous;
				}
			}
		}
		return swell;
	}

	/**
	 * Blends only against a predecessor rect with the same id, kind and slot. Percent 0..100
	 * becomes a fraction, so 40 to 60 at interpolation 0.5 gives 0.5.
	 */
	public final float interpolatedTradeRoutePercent(Rect market){
		final Vessel boats = getActiveSnapshot();
		if(boats != null){
			final Vessel parent = boats.previous;
			if(parent != null){
				for(final Rect previous : parent.portSet.docks){
					if(previous.id == market.id && previous.kind == market.kind && previous.slot == market.slot){
						return lerp(previous.percent, market.percent) / 100.0f;
					}
				}
			}
		}
		final float percent = market.percent;
		return percent / 100.0f;
	}

	public final ShipState getActiveShip(){ return getSelectedShip(); }

	public final Segment findPreviousCrew(Segment member){
		final Vessel boats = getActiveSnapshot();
		if(boats != null){
			final Vessel parent = boats.previous;
			if(parent != null){
				for(final Segment previous : (List<Segment>)parent.segments){
					if(previous.index == member.index) return previous;
				}
			}
		}
		return member;
	}

	public final Rect[] getTradeRoutes(){ return getPortSet().docks; }

	/**
	 * Only a player in stance 4 has a target, found in the crew list by the player's shipId.
	 */
	public final Segment getTargetShip(){
		final EntityInfo target = getPlayerEntity();
		return target != null && target.role == 4 ? findCrewById(target.shipId) : null;
	}

	public final ItemState getLedger(){
		final Vessel boats = getActiveSnapshot();
		return boats != null && isSnapshotFresh() ? boats.portSide : null;
	}

	public final ModelEntry[] getHazards(){ return getPortSet().ports; }

	public final int getFleetCount(){
		final ShipState boat = getSelectedShip();
		return boat == null ? 0 : boat.crewCount;
	}

	public final boolean hasStageAtLeast24(){ return getStage() >= 24; }

	public final SeaSurface getWaveModel(){ return waveModel; }

	/**
	 * Synchronized so concurrent updates cannot interleave the read of snapshot with the write of
	 * the new Vessel.
	 */
	public final synchronized void updateSnapshot(final int tick, final int focusId, final boolean docked,
			final ShipState[] ships, final EntityInfo[] entities, final Mast[] masts, final ActivityHook physics,
			final DialogLayout dialog, final Routes routeState, final List swells, final Hull hull, final List segments,
			final List events, final PointerState voyage, final ItemState portSide,
			final ItemState starboardSide, final Reefback[] reefbacks, final Chart chart, final PortSet portSet,
			final int stage){
		final Vessel right = snapshot;
		// Ticks may repeat but never go back. An older tick throws, and the current snapshot stays
		// in place.
		if(right != null && tick < right.tick) throw new IllegalArgumentException("Stale maritime snapshot");
		final long now = System.nanoTime();
		final Vessel parentSnapshot; final long parentTime;
		// The first snapshot has no predecessor, so it anchors its interpolation time at now.
		if(right == null){ parentSnapshot = null; parentTime = now; }
		else{
			// A repeat of the same tick keeps the existing predecessor and its time, so blending
			// continues from the same base instead of restarting.
			final boolean sameTick = tick == right.tick;
			if(sameTick){ parentSnapshot = right.previous; parentTime = right.previousAt; }
			else{
				// A newer tick demotes the current Vessel to predecessor. The copy has no masts
				// and a null previous, so the chain is never more than two deep. Its time becomes
				// now, which restarts interpolation from 0.
				parentSnapshot = new Vessel(right.tick, right.focusId, right.docked, right.ships, right.entities,
										NO_HARBORS, right.physics, right.dialog, right.routes,
										right.swells, right.hull, right.segments, right.storeBarrels,
										right.voyage, right.portSide, right.starboardSide, right.reefbacks, right.chart,
										right.portSet, null, right.stage, right.receivedAt, right.previousAt);
				parentTime = now;
			}
			// Masts in state 0 inherit coordinates from the same-id state-0 mast in the old
			// snapshot: its current position on a repeated tick, its home position on a new tick.
			// The incoming array is modified in place.
			for(final Mast next : masts){
				if(next.deck != 0) continue;
				for(final Mast previous : right.masts){
					if(previous.slot != next.slot || previous.deck != 0) continue;
					next.posX = sameTick ? previous.posX : previous.homeX;
					next.posY = sameTick ? previous.posY : previous.homeY;
					next.posZ = sameTick ? previous.posZ : previous.homeZ;
					break;
				}
			}
		}
		// Copies the caller's event list into an unmodifiable list. Later changes by the caller do
		// not reach readers, and readers cannot modify it.
		final List exposedEvents = events.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList(events));
		snapshot = new Vessel(tick, focusId, docked, ships, entities, masts, physics, dialog,
									routeState, swells, hull, segments, exposedEvents, voyage,
									portSide, starboardSide, reefbacks, chart, portSet,
									parentSnapshot, stage, now, parentTime);
	}

	public final boolean hasStageAtLeast14(){ return getStage() >= 14; }

	/**
	 * Rotates the deck point (interpolated x across, y along, deck height up) by pitch and then
	 * roll, and returns the across component. computeRawX and computeRawY combine it with the
	 * heading tables.
	 */
	public final float computeTrajectoryX(ShipState boat, EntityInfo entity){
		final float deckX = computeBaseSpeed(entity);
		final float deckY = computeBaseHeight(entity);
		final float height = computeRange(boat, entity);
		final float pitch = interpolatedPitch(boat);
		final double roll = interpolatedRoll(boat);
		final double across = Math.cos(roll) * deckX;
		final double pitchAngle = pitch;
		final double raised = Math.cos(pitchAngle) * height;
		final double lifted = Math.sin(pitchAngle) * deckY + raised;
		return (float)(across - Math.sin(roll) * lifted);
	}

	/**
	 * Reports hull.lengthUnits, or 0 when there is no hull or the snapshot is stale.
	 */
	public final int getSpawnCount(){
		final Vessel boats = getActiveSnapshot();
		if(boats != null){
			final Hull hull = boats.hull;
			if(hull != null && isSnapshotFresh()) return hull.lengthUnits;
		}
		return 0;
	}

	public final float swellHeightAt(float x, float y){
		float height = 0.0f;
		for(final CloudEntry swell : (List<CloudEntry>)getSwells()){
			final CloudEntry previous = findPreviousSwell(swell);
			final float dx = x - lerp(previous.x, swell.x);
			final float dy = y - lerp(previous.y, swell.y);
			final float radius = swell.radius;
			// Radial falloff f = 1 - d²/r², clamped to 0..1: 1 at the centre and 0 at or beyond
			// the radius.
			final float falloff = Math.max(0.0f, Math.min(1.0f, 1.0f - (dy * dy + dx * dx) / (radius * radius)));
			// strength * f² * (3 - 2f) is a smoothstep curve. At half the radius f = 0.75 and the
			// factor is 0.84. The result is the largest value over all swells, not a sum.
			height = Math.max(height, (3.0f - falloff * 2.0f) * (lerp(previous.strength, swell.strength) * falloff * falloff));
		}
		return height;
	}

	/**
	 * Only entities that pass isAfloat and have role 0 are checked. It compares |dx| + |dy|
	 * against the predecessor with a 0.005 threshold.
	 */
	public final boolean hasMovedSignificantly(EntityInfo entity){
		final EntityInfo previous = findLatestEntity(entity);
		if(isAfloat(entity) && entity.station == 0){
			final float dx = Math.abs(entity.x - previous.x);
			if(Math.abs(entity.y - previous.y) + dx > 0.005f) return true;
		}
		return false;
	}

	public final Reefback findTradeRoute(int route){
		for(final Reefback vessel : getRoutes()){
			if(vessel.species == route) return vessel;
		}
		return null;
	}

	public final float interpolatedSwellStrength(CloudEntry swell){ return lerp(findPreviousSwell(swell).strength, swell.strength); }

	/**
	 * Without a predecessor holding the same effectId, the blend starts from 0, so a newly applied
	 * effect ramps up from nothing.
	 */
	public final float getMomentumFactor(EntityInfo entity){
		if(entity != null && entity.diveSite != 0){
			final Vessel boats = getActiveSnapshot();
			final EntityInfo previous = boats == null ? null : findEntity(boats.previous, entity.id);
			return lerp(previous != null && previous.diveSite == entity.diveSite ? previous.diveDepth : 0.0f, entity.diveDepth);
		}
		return 0.0f;
	}

	public final MapMarker findMarkerById(int id){
		for(final MapMarker marker : getWorldState().tiles){
			if(marker.refCount == id) return marker;
		}
		return null;
	}

	public final float interpolatedSwellX(CloudEntry swell){ return lerp(findPreviousSwell(swell).x, swell.x); }

	public final DiveSite findBuoyById(int id){
		final Vessel boats = getActiveSnapshot();
		List buoys = Collections.emptyList();
		if(boats != null && boats.hull != null && isSnapshotFresh()) buoys = boats.hull.sections;
		for(final DiveSite buoy : (List<DiveSite>)buoys){
			if(buoy.wreckId == id) return buoy;
		}
		return null;
	}

	public final MapMarker findActiveMarker(int level){
		for(final MapMarker marker : getWorldState().tiles){
			if(marker.isValid() && marker.state == level) return marker;
		}
		return null;
	}

	public final float interpolatedSwellY(CloudEntry swell){ return lerp(findPreviousSwell(swell).y, swell.y); }

	public final boolean hasStageAtLeast23(){ return getStage() >= 23; }

	public final boolean hasStageAtLeast27(){ return getStage() >= 27; }

	public final List getSwells(){
		final Vessel boats = getActiveSnapshot();
		return boats != null && isSnapshotFresh() ? boats.swells : Collections.emptyList();
	}

	public final PointerState getVoyage(){
		final Vessel boats = getActiveSnapshot();
		return boats != null && isSnapshotFresh() ? boats.voyage : null;
	}

	public final Chart getWorldState(){
		final Vessel boats = getActiveSnapshot();
		return boats != null && isSnapshotFresh() ? boats.chart : Chart.EMPTY;
	}

	public final boolean hasStageAtLeast21(){ return getStage() >= 21; }

	public final MapMarker[] getMarkerArray(){ return getWorldState().tiles; }

	public final int getMarkerLimit(){ return getWorldState().level; }

	public final StoreBarrel findEvent(int promotion){
		if(promotion != 0){
			for(final StoreBarrel event : (List<StoreBarrel>)getEvents()){
				if(event.stackLimit == promotion) return event;
			}
		}
		return null;
	}

	public final boolean hasStageAtLeast26(){ return getStage() >= 26; }

	/**
	 * Blends the percent only while state is unchanged. After a state change the current percent
	 * is used directly, so a reset to a new phase does not sweep backwards.
	 */
	public final float interpolatedEventPercent(StoreBarrel event){
		final StoreBarrel previous = findPreviousEvent(event);
		final int previousState = previous.reserve;
		final int state = event.reserve;
		final int percent = event.tier;
		return (previousState == state ? lerp(previous.tier, percent) : percent) / 100.0f;
	}

	/**
	 * Progress grows with the time elapsed since the snapshot tick (tick * 0.05 s) divided by a
	 * per-action duration, and is capped at 1. For example, progress 0.2 after 0.6 s with action 2
	 * (duration 1.0) gives 0.8.
	 */
	public final float computeThreatLevel(EntityInfo entity){
		final Vessel boats = getActiveSnapshot();
		final int action = entity.action;
		float f = action == 10 ? 2.25f : action == 2 ? 1.0f : 1.2f;
		// From stage 28 on, action 10 shortens to 0.9 s and action 14 to 0.6 s. The stage is read
		// from the active Vessel directly, without the freshness check.
		if(boats != null && boats.stage >= 28){
			if(action == 10) f = 0.90000004f;
			else if(action == 14) f = 0.6f;
		}
		// Deck-gun actions 12 and 13 advance by frameDelta over 4.8 s for types 2 and up, or 2.7 s
		// otherwise, instead of by the snapshot clock.
		if(isDeckGun(entity)){
			final ShipState boat = findShipById(entity.shipId);
			final float duration = boat != null && boat.crewTotal >= 2 ? 4.8f : 2.7f;
			final float progress = entity.progress;
			return Math.min(1.0f, frameDelta / duration + progress);
		}
		final float progress = entity.progress;
		// Before the first snapshot, elapsed time counts as 0 and only the stored progress
		// remains.
		return Math.min(1.0f, (boats != null ? Math.max(0.0f, smoothedTime - boats.tick * 0.05f) : 0.0f) / f + progress);
	}

	public final float interpolatedRouteHeading(Reefback vessel){
		final Reefback previous = findPreviousRoute(vessel);
		final float heading = vessel.z;
		final float previousHeading = previous.z;
		final double delta = heading - previousHeading;
		return (float)Math.atan2(Math.sin(delta), Math.cos(delta)) * interpolation + previousHeading;
	}

	public final float interpolatedEventX(StoreBarrel event){ return lerp(findPreviousEvent(event).scaleX, event.scaleX); }

	public final EntityInfo findEntityById(int id){
		return isSnapshotFresh() ? findEntity(getActiveSnapshot(), id) : null;
	}

	public final boolean hasStageAtLeast20(){ return getStage() >= 20; }

	public final Reefback findActiveRoute(int route){
		if(route != 0){
			for(final Reefback vessel : getRoutes()){
				if(vessel.variant == route && vessel.group != 0) return vessel;
			}
		}
		return null;
	}

	public final float interpolatedEventY(StoreBarrel event){ return lerp(findPreviousEvent(event).scaleY, event.scaleY); }

	public final boolean hasSelection(){ return getPlayerEntity() != null; }

	public final List getEvents(){
		final Vessel boats = getActiveSnapshot();
		return boats != null && isSnapshotFresh() ? boats.storeBarrels : Collections.emptyList();
	}

	/**
	 * Blends only when group is unchanged. A group change jumps to the new percent, which is
	 * divided by 100.
	 */
	public final float interpolatedRoutePercent(Reefback vessel){
		final Reefback previous = findPreviousRoute(vessel);
		final int previousGroup = previous.group;
		final int group = vessel.group;
		final int percent = vessel.health;
		return (previousGroup == group ? lerp(previous.health, percent) : percent) / 100.0f;
	}

	public final Segment findCrewById(int id){
		for(final Segment member : (List<Segment>)getCrews()){
			if(member.index == id) return member;
		}
		return null;
	}

	/**
	 * Deck-gun entities on a known ship take the ship's interpolated heading. All others blend
	 * their own heading the short way round.
	 */
	public final float computeDirection(EntityInfo entity){
		final ShipState boat;
		if(isDeckGun(entity)){
			boat = findShipById(entity.shipId);
		}else{
			boat = null;
		}
		if(boat != null) return interpolatedHeading(boat);
		final float previous = findLatestEntity(entity).heading;
		return (float)Math.atan2(Math.sin(entity.heading - previous), Math.cos(entity.heading - previous)) * interpolation + previous;
	}

	public final boolean hasStageAtLeast22(){ return getStage() >= 22; }

	public final float interpolatedRouteX(Reefback vessel){ return lerp(findPreviousRoute(vessel).x, vessel.x); }

	public final boolean hasStageAtLeast17(){ return getStage() >= 17; }

	/**
	 * Returns a vertical position. For an entity passing isAfloat on a known ship, it is ship
	 * altitude plus the up component after pitch and roll. Otherwise it is the wave height at the
	 * entity's raw position minus 0.3.
	 */
	public final float computeAimX(EntityInfo entity){
		final ShipState boat = findShipById(entity.shipId);
		float f;
		if(isAfloat(entity) && boat != null){
			final float altitude = computeTargetAltitude(boat);
			final float deckX = computeBaseSpeed(entity);
			final float deckY = computeBaseHeight(entity);
			final float height = computeRange(boat, entity);
			final float pitch = interpolatedPitch(boat);
			final double roll = interpolatedRoll(boat);
			final double across = Math.sin(roll) * deckX;
			final double pitchAngle = pitch;
			final double raised = Math.cos(pitchAngle) * height;
			final double lifted = Math.sin(pitchAngle) * deckY + raised;
			f = altitude + (float)(Math.cos(roll) * lifted + across);
		}else{
			f = waveModel.sampleHeight(smoothedTime, computeRawX(entity), computeRawY(entity)) - 0.3f;
		}
		final float threat = computeThreatLevel(entity);
		// Action 1 lowers the value by (1 - threat) times the larger of 0.7 and the ship's height
		// above the wave. The drop shrinks to 0 as the threat level reaches 1.
		if(entity.action == 1){
			final float rise;
			if(boat == null){
				rise = 0.0f;
			}else{
				final float altitude = computeTargetAltitude(boat);
				rise = altitude - waveModel.sampleHeight(smoothedTime, computeRawX(entity), computeRawY(entity));
			}
			f -= (1.0f - threat) * Math.max(0.7f, rise);
		}
		// Action 2 on a known ship and any active effect each adjust the value through
		// StringUtil.blend, weighted by threat level and by momentum respectively.
		if(entity.action == 2 && boat != null) f = StringUtil.blend(1.0f, threat, computeTargetAltitude(boat) - f, f);
		if(entity.diveSite != 0){
			final float momentum = getMomentumFactor(entity);
			f = StringUtil.blend(-momentum, f, Math.min(1.0f, momentum / 1.25f), f);
		}
		return f;
	}

	public final StoreBarrel findEventById(int id){
		for(final StoreBarrel event : (List<StoreBarrel>)getEvents()){
			if(event.modelId == id) return event;
		}
		return null;
	}

	public final float interpolatedRouteY(Reefback vessel){ return lerp(findPreviousRoute(vessel).y, vessel.y); }

	public final float interpolatedCrewPhase(Segment member){
		final float previous = findPreviousCrew(member).weight;
		// Treats a decrease as wrapping forward past 1. From 0.9 to 0.1 the change is 0.2, and at
		// interpolation 0.5 the result is 1.0 % 1 = 0. Phase therefore never runs backwards.
		final float delta = member.weight - previous;
		// Phase wraps around at 1
		return ((delta < 0.0f ? delta + 1.0f : delta) * interpolation + previous) % 1.0f;
	}

	public final int getCurrentStance(){
		final EntityInfo selected = getPlayerEntity();
		return selected == null ? 2 : selected.role;
	}

	/**
	 * Gives the height of the entity above the deck.
	 */
	public final float computeRange(ShipState boat, EntityInfo entity){
		final boolean moored = isMoored(entity);
		float height = 0.0f;
		// A moored entity climbs linearly from the deck level at the reference y up to hullWidth
		// as computeFraction goes from 0 to 0.88. At fraction 0.44 it sits halfway.
		if(moored){
			final int type = boat.crewTotal;
			final float deckLevel = deckHeight(0.0f, type >= 2 ? 1.75f : -0.125f, type);
			final float climb = Math.min(1.0f, computeFraction(entity) / 0.88f);
			return (hullWidth(boat.crewTotal) - deckLevel) * climb + deckLevel;
		}
		// Stance 3 and actions 4 and 5 stay at height 0. Everything else stands on the deck height
		// at its interpolated position.
		if(entity.role != 3){
			final int action = entity.action;
			if(action != 4 && action != 5){
				final int type = boat.crewTotal;
				height = deckHeight(computeBaseSpeed(entity), computeBaseHeight(entity), type);
			}
		}
		return height;
	}

	public final Reefback[] getRoutes(){
		final Vessel boats = getActiveSnapshot();
		return boats != null && isSnapshotFresh() ? boats.reefbacks : routes;
	}

	public final float interpolatedCrewScale(Segment member){ return lerp(findPreviousCrew(member).spanY, member.spanY); }

	public final int getSelectedSubtype(){
		final EntityInfo focused = getPlayerEntity();
		return focused == null ? 0 : focused.station;
	}

	/**
	 * Between frames this returns the copy pinned by advanceSimulation, so the fields it reads
	 * stay consistent across one frame.
	 */
	public final Vessel getActiveSnapshot(){
		final Vessel b = this.overrideSnapshot;
		return b == null ? snapshot : b;
	}

	public final boolean hasStageAtLeast30(){ return getStage() >= 30; }

	public final float interpolatedCrewX(Segment member){ return lerp(findPreviousCrew(member).originX, member.originX); }

	public final int getSelectedId(){
		final EntityInfo focused = getPlayerEntity();
		return focused == null ? 0 : focused.shipId;
	}

	/**
	 * Reads snapshot itself, not the pinned copy. The snapshot must be docked and received less
	 * than 3 s ago by the nanoTime clock.
	 */
	public final boolean isSnapshotFresh(){
		final Vessel b = this.snapshot;
		final long now = System.nanoTime();
		return b != null && b.docked && now - b.receivedAt < 3000000000L;
	}

	public final int getSelectedGroup(){
		final ShipState boat = getSelectedShip();
		return boat == null ? 0 : boat.cargoWeight;
	}

	public final float interpolatedCrewY(Segment member){ return lerp(findPreviousCrew(member).originY, member.originY); }

	public final float computeBaseSpeed(EntityInfo entity){ return lerp(findLatestEntity(entity).x, entity.x); }

	public final boolean hasStageAtLeast18(){ return getStage() >= 18; }

	public final boolean hasStageAtLeast13(){ return getStage() >= 13; }

	public final float interpolatedCrewHeading(Segment member){
		final float previous = findPreviousCrew(member).spanX;
		final double delta = member.spanX - previous;
		return (float)Math.atan2(Math.sin(delta), Math.cos(delta)) * interpolation + previous;
	}

	/**
	 * A moored entity on a known ship uses only the last 12 percent of computeFraction: climb goes
	 * from 0 at 0.88 to 1 at 1.0 and feeds StringUtil.blend with type-specific y values. All other
	 * entities blend their y with the predecessor.
	 */
	public final float computeBaseHeight(EntityInfo entity){
		if(isMoored(entity)){
			final ShipState boat = findShipById(entity.shipId);
			if(boat != null){
				final float climb = Math.max(0.0f, (computeFraction(entity) - 0.88f) / 0.120000005f);
				final float y = entity.y;
				final int type = boat.crewTotal;
				return StringUtil.blend(type >= 2 ? 2.375f : 0.375f, type >= 2 ? 1.75f : -0.125f, climb, y);
			}
		}
		return lerp(findLatestEntity(entity).y, entity.y);
	}

	public final MapMarker getCurrentMarkerOrNull(){
		final Vessel boats = getActiveSnapshot();
		final Routes routeState;
		if(boats != null && isSnapshotFresh()){
			routeState = boats.routes;
		}else{
			routeState = null;
		}
		return routeState != null ? routeState.bounds : null;
	}

	public final List getCrews(){
		final Vessel boats = getActiveSnapshot();
		return boats != null && isSnapshotFresh() ? boats.segments : Collections.emptyList();
	}

	public final EntityInfo[] getEntities(){
		final Vessel boats = getActiveSnapshot();
		return isSnapshotFresh() && boats != null ? boats.entities : NO_ENTITIES;
	}

	/**
	 * Ignores both the pinned copy and the freshness check, so it can report a ship id while
	 * getSelectedId returns 0.
	 */
	public final int getLatestSelectedId(){
		final Vessel b = this.snapshot;
		final EntityInfo focused = b == null ? null : findEntity(b, b.focusId);
		return focused == null ? 0 : focused.shipId;
	}

	public final AccountState findRouteStop(int id){
		for(final AccountState stop : (List<AccountState>)getRouteStops()){
			if(stop.shipId == id) return stop;
		}
		return null;
	}

	/**
	 * An id counts as tracked if it appears as a route stop, an event owner, an active route
	 * variant or a trade-route rect.
	 */
	public final boolean isTracked(int id){
		return findRouteStop(id) != null || findEvent(id) != null || findActiveRoute(id) != null || findRouteByTag(id) != null;
	}

	/**
	 * A predecessor stop must match id, kind, slot and level to be blended. Otherwise the current
	 * percent is used.
	 */
	public final float interpolatedRouteStopPercent(AccountState stop){
		final Vessel boats = getActiveSnapshot();
		if(boats != null){
			final Vessel parent = boats.previous;
			if(parent != null){
				final Routes previousRoutes = parent.routes;
				if(previousRoutes != null){
					for(final AccountState previous : (List<AccountState>)previousRoutes.lanes){
						if(previous.shipId == stop.shipId && previous.wreckId == stop.wreckId && previous.crateIndex == stop.crateIndex && previous.mode == stop.mode){
							return lerp(previous.tension, stop.tension) / 100.0f;
						}
					}
				}
			}
		}
		final float percent = stop.tension;
		return percent / 100.0f;
	}

	/**
	 * Defaults to 5 when no snapshot exists and applies no freshness check. The hasStageAtLeast
	 * tests up to 5 therefore hold before the first update.
	 */
	public final int getStage(){
		final Vessel boats = getActiveSnapshot();
		return boats == null ? 5 : boats.stage;
	}

	/**
	 * For example, with interpolation 0.25, lerp(10, 20) gives 12.5. At 1 it returns the current
	 * value exactly.
	 */
	public final float lerp(float a, float b){ return (b - a) * interpolation + a; }

	public final List getRouteStops(){
		final Vessel boats = getActiveSnapshot();
		final Routes routeState;
		if(boats != null && isSnapshotFresh()){
			routeState = boats.routes;
		}else{
			routeState = null;
		}
		return routeState == null ? Collections.emptyList() : routeState.lanes;
	}

	/**
	 * The heading tables are read at computeSpriteIndex, with values scaled by 65536 as the
	 * division shows. The across offset from computeTrajectoryX and the along offset after pitch
	 * are rotated into world x and added to the ship's interpolated x.
	 */
	public final float computeRawX(EntityInfo entity){
		final ShipState boat = findShipById(entity.shipId);
		if(isAfloat(entity) && boat != null){
			final int index = computeSpriteIndex(boat);
			final float shipX = interpolatedX(boat);
			final float shifted = computeTrajectoryX(boat, entity) * TextureRaster.cosTable[index] / 65536.0f + shipX;
			final float deckY = computeBaseHeight(entity);
			final float height = computeRange(boat, entity);
			final double pitch = interpolatedPitch(boat);
			return (float)(Math.cos(pitch) * deckY - Math.sin(pitch) * height) * TextureRaster.sinTable[index] / 65536.0f + shifted;
		}
		return computeBaseSpeed(entity);
	}

	/**
	 * Intended to run once per frame before any interpolated reads.
	 */
	public final void advanceSimulation(){
		// Pins the current snapshot for this frame. With none, every timing field keeps its
		// previous value.
		overrideSnapshot = snapshot;
		if(overrideSnapshot == null) return;

		final long now = System.nanoTime();
		// Time since the predecessor's anchor in seconds, clamped to 0 or more.
		final float dt = Math.max(0f, (now - overrideSnapshot.previousAt) / 1000000000f);
		// Reaches 1 after 0.1 s, so blending finishes 0.1 s after each new tick.
		interpolation = Math.min(1f, dt / 0.10f);
		frameDelta = Math.min(dt, 0.25f);
		// Targets tick * 0.05 - 0.1 plus elapsed time capped at 1.2 s. For tick 200 and dt 0.05
		// this is 9.95. Math.max keeps the clock from stepping back when a new snapshot arrives.
		smoothedTime = Math.max(
				smoothedTime,
				overrideSnapshot.tick * 0.05f - 0.10f + Math.min(dt, 1.20f)
		);

		// The same freshness rule as isSnapshotFresh, applied to the pinned copy.
		final boolean freshShips = overrideSnapshot != null
									&& overrideSnapshot.docked
									&& now - overrideSnapshot.receivedAt < 3_000_000_000L;

		// A stale or undocked snapshot empties the wake ring and frees all slots. wakeDeck keeps
		// its old floats, but wakeCount 0 marks them invalid.
		if(!freshShips){
			wakeCount = 0;
			wakeHead = 0;
			java.util.Arrays.fill(wakeShipId, 0);
			return;
		}

		// Clear departed ships
		for(int slot = 0; slot < 8; slot++){
			// Frees the slot of any ship no longer present, so it can be reused in the loop below.
			final int boatId = wakeShipId[slot];
			if(boatId != 0 && findShip(overrideSnapshot, boatId) == null){
				wakeShipId[slot] = 0;
			}
		}

		// Process every snapshot ship
		for(final ShipState boat : overrideSnapshot.ships){

			// Find this ship's assigned slot
			int slot = -1;
			for(int probe = 0; probe < 8; probe++){
				if(wakeShipId[probe] == boat.hullHealth){ slot = probe; break; }
			}

			// Assign a free slot to a new ship
			if(slot < 0){
				for(int probe = 0; probe < 8; probe++){
					if(wakeShipId[probe] == 0){
						wakeShipId[probe] = boat.hullHealth;
						// Backdating by 0.7 s, more than the 0.65 s cooldown, lets a newly slotted
						// ship leave a sample on its first eligible frame.
						wakeReadyAt[probe] = smoothedTime - 0.70f;
						slot = probe;
						break;
					}
				}
			}

			// Only 8 ships can hold slots, and extra ships get no wake.
			if(slot < 0) continue; // no free slot available

			// Skip slow or anchored ships and ships sampled within the cooldown window
			if(boat.speed < 0.08f) continue;
			if(boat.hullDamage != 0) continue;
			// Each ship leaves at most one sample every 0.65 s of smoothedTime.
			if(smoothedTime - wakeReadyAt[slot] < 0.65f) continue;

			wakeReadyAt[slot] = smoothedTime;

			// The sine and cosine of the heading serve both to offset the sample behind the ship
			// and as the stored direction.
			final float beamAngle = (float)Math.sin(interpolatedHeading(boat));
			final float headingCos = (float)Math.cos(interpolatedHeading(boat));

			final float lengthScale = shipScale(boat.crewTotal);
			// Distance behind the ship centre, scaled by shipScale. Type 0 gives 3.3, type 1 gives
			// 2.7, type 2 gives 10.8 and type 3 gives 11.6.
			final float sternPixels  = (boat.crewTotal == 3 ? 2.90f
										: (boat.crewTotal == 0 ? 3.30f : 2.70f)) * lengthScale;

			// Sample layout: x and y of the stern point, the sine and cosine of the heading, the
			// time, the speed, the scale and the ship id stored as a float.
			final int base = wakeHead * 8;
			wakeDeck[base]     = interpolatedX(boat) - beamAngle * sternPixels;
			wakeDeck[base + 1] = interpolatedY(boat) - sternPixels * headingCos;
			wakeDeck[base + 2] = beamAngle;
			wakeDeck[base + 3] = headingCos;
			wakeDeck[base + 4] = smoothedTime;
			wakeDeck[base + 5] = boat.speed;
			wakeDeck[base + 6] = lengthScale;
			wakeDeck[base + 7] = boat.hullHealth;

			// Wraps at 128, so the oldest sample is overwritten once the ring is full.
			wakeHead  = (wakeHead + 1) % 128;
			wakeCount = Math.min(128, wakeCount + 1);
		}
	}

	public final boolean hasStageAtLeast15(){ return getStage() >= 15; }

	public final Road findRouteLink(int id){
		for(final Road link : (List<Road>)getRouteLinks()){
			if(link.id == id) return link;
		}
		return null;
	}

	/**
	 * Mirrors computeRawX with the sine and cosine swapped and the across term subtracted, which
	 * gives the world y of the same rotated deck point.
	 */
	public final float computeRawY(EntityInfo entity){
		final ShipState boat = findShipById(entity.shipId);
		if(isAfloat(entity) && boat != null){
			final int index = computeSpriteIndex(boat);
			final float shifted = interpolatedY(boat) - computeTrajectoryX(boat, entity) * TextureRaster.sinTable[index] / 65536.0f;
			final float deckY = computeBaseHeight(entity);
			final float height = computeRange(boat, entity);
			final double pitch = interpolatedPitch(boat);
			return (float)(Math.cos(pitch) * deckY - Math.sin(pitch) * height) * TextureRaster.cosTable[index] / 65536.0f + shifted;
		}
		return computeBaseHeight(entity);
	}

	public final boolean hasStageAtLeast19(){ return getStage() >= 19; }

	public final List getRouteLinks(){
		final Vessel boats = getActiveSnapshot();
		final Routes routeState;
		if(boats != null && isSnapshotFresh()){
			routeState = boats.routes;
		}else{
			routeState = null;
		}
		return routeState == null ? Collections.emptyList() : routeState.roads;
	}

	public final boolean hasStageAtLeast16(){ return getStage() >= 16; }

	public final boolean hasStageAtLeast7(){ return getStage() >= 7; }

	public final boolean hasStageAtLeast10(){ return getStage() >= 10; }

	/**
	 * Resolves focusId through findEntityById, so it returns null whenever the snapshot is stale.
	 */
	public final EntityInfo getPlayerEntity(){
		final Vessel boats = getActiveSnapshot();
		return boats == null ? null : findEntityById(boats.focusId);
	}

	/**
	 * For moored entities that are not deck guns on a known ship, writes one world point into
	 * buffer[0..2]: the deck position offset 0.22 across and 1.42 up, turned by pitch, roll and
	 * the heading tables. buffer needs at least three elements. On false it is left untouched.
	 */
	public final boolean fillAnchorPoints(EntityInfo entity, float[] buffer){
		if(isMoored(entity) && !isDeckGun(entity)){
			final ShipState boat = findShipById(entity.shipId);
			if(boat == null) return false;
			final float deckX = computeBaseSpeed(entity) + 0.22f;
			final float deckY = computeBaseHeight(entity);
			final float height = computeRange(boat, entity) + 1.42f;
			final double pitch = interpolatedPitch(boat);
			final double roll = interpolatedRoll(boat);
			final double cosPitch = Math.cos(pitch);
			final double sinPitch = Math.sin(pitch);
			final double cosRoll = Math.cos(roll);
			final double sinRoll = Math.sin(roll);
			final double along = deckY;
			final double up = height;
			// Pitch turns the along and up pair. Roll then turns the across and lifted pair. The
			// heading rotation uses the same table index as computeRawX.
			final double lifted = up * cosPitch + along * sinPitch;
			final double across = deckX;
			final double lateral = across * cosRoll - lifted * sinRoll;
			final double forward = along * cosPitch - up * sinPitch;
			final int index = computeSpriteIndex(boat);
			final float sine = TextureRaster.sinTable[index] / 65536.0f;
			final float cosine = TextureRaster.cosTable[index] / 65536.0f;
			final float shipX = interpolatedX(boat);
			final double cosHeading = cosine;
			final double sinHeading = sine;
			buffer[0] = shipX + (float)(forward * sinHeading + lateral * cosHeading);
			buffer[1] = interpolatedY(boat) + (float)(forward * cosHeading - lateral * sinHeading);
			buffer[2] = computeTargetAltitude(boat) + (float)(lifted * cosRoll + across * sinRoll);
			return true;
		}
		return false;
	}

	public final int getOwnerId(){
		final Vessel boats = getActiveSnapshot();
		return boats == null ? -1 : boats.focusId;
	}

	/**
	 * Deck-gun action 12 runs 0 to 1 with the threat level and action 13 runs 1 to 0. Every other
	 * action counts as complete.
	 */
	public final float computeFraction(EntityInfo entity){
		final int action = entity.action;
		if(action == 12) return computeThreatLevel(entity);
		return action == 13 ? 1.0f - computeThreatLevel(entity) : 1.0f;
	}

	public final ShipState findShipById(int id){
		return findShip(getActiveSnapshot(), id);
	}

	public final float interpolatedAnchorFraction(ShipState boat){
		return lerp(anchorFraction(findPreviousShip(boat)), anchorFraction(boat));
	}

	/**
	 * Blends the percent only when winchMode is unchanged and the percent has not dropped, so a
	 * reset jumps. The percent maps onto 4π radians, two full turns, so 50 percent gives 2π. Mode
	 * 1 turns the opposite way.
	 */
	public final float computeWinchAngle(ShipState boat){
		if(boat.helmMode == 0) return 0.0f;
		final ShipState previous = findPreviousShip(boat);
		final float percent;
		if(previous.helmMode == boat.helmMode){
			final int from = previous.trimAngle;
			final int to = boat.trimAngle;
			if(from <= to){
				percent = lerp(from, to);
			}else{
				percent = boat.trimAngle;
			}
		}else{
			percent = boat.trimAngle;
		}
		final float angle = percent / 100.0f * 12.566371f;
		return boat.helmMode == 1 ? -angle : angle;
	}

	public final boolean hasStageAtLeast28(){ return getStage() >= 28; }

	public final float interpolatedDrift(ShipState boat){ return lerp(findPreviousShip(boat).sway, boat.sway); }

	/**
	 * True for a player on this ship in stance 3, or performing action 4 once its threat level
	 * passes 0.28.
	 */
	public final boolean isAimingAt(ShipState boat){
		final EntityInfo selected = getPlayerEntity();
		return selected != null && selected.shipId == boat.hullHealth && (selected.role == 3 || selected.action == 4 && computeThreatLevel(selected) > 0.28f);
	}

	/**
	 * Heading π/2 gives 512. The mask also wraps negatives, so heading -0.01 rounds to -3 and
	 * gives 2045.
	 */
	public final int computeSpriteIndex(ShipState boat){
		// 2048 table steps per full turn
		return Math.round(interpolatedHeading(boat) * 325.949f) & 0x7ff;
	}

	/**
	 * Requires stage 6 or later, stance 0, a selected ship that is docked and not retreating, and
	 * a role that MaritimeCodec.isCrewRole accepts.
	 */
	public final boolean isReadyToFire(){
		final ShipState boat = getSelectedShip();
		final int selected = getSelectedSubtype();
		return hasStageAtLeast6() && getCurrentStance() == 0 && boat != null && boat.isDocked() && !boat.isRetreating() && MaritimeCodec.isCrewRole(selected);
	}

	/**
	 * The station must be below stationCount for the ship's type. The first stance-0 entity on
	 * that ship whose role or secondaryRole matches is returned.
	 */
	public final EntityInfo findStationEntity(ShipState boat, int station){
		if(boat != null && station >= 0 && station < stationCount(boat.crewTotal)){
			final int role = MaritimeCodec.mapPortRole(station);
			for(final EntityInfo entity : getEntities()){
				if(entity.role == 0 && entity.shipId == boat.hullHealth && (entity.station == role || entity.approach == role)) return entity;
			}
		}
		return null;
	}

	/**
	 * From stage 4 the server altitude is blended. Earlier stages sample the wave model at the
	 * interpolated position. Both add the type's deck offset.
	 */
	public final float computeTargetAltitude(ShipState boat){
		final float altitude;
		if(getStage() >= 4){
			altitude = lerp(findPreviousShip(boat).surge, boat.surge);
		}else{
			altitude = waveModel.sampleHeight(smoothedTime, interpolatedX(boat), interpolatedY(boat));
		}
		final int type = boat.crewTotal;
		return altitude + (float)DECK_LAYOUTS[type].keelOffset;
	}

	/**
	 * Needs stage 22 or later, a player in stance 0 with role 9, and a ship id that isTracked does
	 * not match.
	 */
	public final boolean canSignal(){
		final EntityInfo player = getPlayerEntity();
		return hasStageAtLeast22() && player != null && player.role == 0 && player.station == 9 && !isTracked(player.shipId);
	}

	public final boolean hasStageAtLeast9(){ return getStage() >= 9; }

	public final float getSelectedPitch(){
		final ShipState boat = getSelectedShip();
		return boat == null ? 0.0f : interpolatedPitch(boat);
	}

	/**
	 * Besides stance 0 and role 9, the current route marker must belong to the player's ship and
	 * not be finished. Its level plus the chart limit must stay below 3, and the ship must not be
	 * tracked.
	 */
	public final boolean canBoard(){
		final EntityInfo player = getPlayerEntity();
		final MapMarker event = getCurrentMarkerOrNull();
		if(player != null && player.role == 0 && player.station == 9 && event != null && event.refCount == player.shipId && !event.hasFlag(2)){
			final int limit = getWorldState().level;
			if(event.state + limit < 3 && !isTracked(player.shipId)) return true;
		}
		return false;
	}

	public final boolean hasStageAtLeast6(){ return getStage() >= 6; }

	public final float interpolatedPitch(ShipState boat){ return lerp(findPreviousShip(boat).targetX, boat.targetX); }
}
