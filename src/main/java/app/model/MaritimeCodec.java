/*
 * Decodes one versioned binary snapshot of a maritime scene and passes it to
 * ShipWorld.updateSnapshot. decodeMaritime reads a header, a table of ships and a table of actors,
 * then calls the section readers in a fixed order chosen by the version byte. Every reader
 * consumes the same ByteReader, checks its byte count against the record end and throws
 * IllegalArgumentException on any value out of range. Later sections look up ships, actors, wrecks
 * and reefbacks that earlier ones built, and several write extra fields onto those ShipState and
 * EntityInfo objects, so the order of the calls must match the byte layout. The remaining methods
 * are small helpers for names, station and role codes, and writing one outgoing message.
 */
package app.model;

import app.base.StringUtil;
import app.io.ByteReader;
import app.scene.ActivityHook;
import app.ui.DialogLayout;
import app.ui.Rect;
import app.worldmap.MapMarker;
import app.worldmap.MastSail;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class MaritimeCodec {
	/**
	 * Ration capacity by ship size: readProvisions requires each ship's capacity to equal
	 * RATION_SIZES[crewTotal]. decodeMaritime keeps crewTotal below 4, so the index is always
	 * 0..3; a ship with crewTotal 2 must report capacity 16.
	 */
	public static final int[] RATION_SIZES = { 8, 12, 16, 20 };

	/**
	 * Reads a count byte, then count entries of 25 bytes each: one kind byte and six floats. The
	 * length test also requires one byte beyond the entries, so a count of 2 needs 51 bytes after
	 * the count byte.
	 */
	public static List<CloudEntry> readSqualls(final int end, final ByteReader reader) {
		if(end - reader.position < 2) {
			throw new IllegalArgumentException("Squall length");
		} else {
			int count = reader.readUnsignedByte();
			// No more than two squalls are accepted, and only one per kind, because kind is
			// limited to 1 or 2 and duplicates are rejected below.
			if(count <= 2 && end - reader.position >= 1 + count * 25) {
				if(count == 0) {
					return Collections.<CloudEntry>emptyList();
				} else {
					ArrayList<CloudEntry> squalls = new ArrayList<CloudEntry>(count);

					for(int index = 0; index < count; ++index) {
						int kind = reader.readUnsignedByte();
						float x = readFloat(reader);
						float y = readFloat(reader);
						float radius = readFloat(reader);
						float strength = readFloat(reader);
						float driftX = readFloat(reader);
						float driftY = readFloat(reader);
						// The centre is floored to a tile before the coastal test. The radius must
						// be 1..128, the strength 0..1 and the drift vector no longer than 0.5, so
						// a drift of (0.3, 0.4), with length 0.5, still passes.
						if(kind >= 1 && kind <= 2 && ShipWorld.inCoastalArea((int)Math.floor(x),
								(int)Math.floor(y)) && radius >= 1.0F && radius <= 128.0F && strength >= 0.0F
								&& strength <= 1.0F && Math.hypot(driftX, driftY) <= 0.5D) {
							// The scan runs over squalls already accepted in this call, so a
							// second entry with the same kind fails even when every other field
							// differs.
							for(CloudEntry squall : squalls) {
								if(squall.kind == kind) {
									throw new IllegalArgumentException("Duplicate squall");
								}
							}

							squalls.add(new CloudEntry(x, y, radius, strength, driftX, driftY, kind));
						} else {
							throw new IllegalArgumentException("Squall bounds");
						}
					}

					return Collections.<CloudEntry>unmodifiableList(squalls);
				}
			} else {
				throw new IllegalArgumentException("Squall count");
			}
		}
	}

	/**
	 * Reads one 9-byte entry per ship, in the same order as the ships array: a 4-byte id and five
	 * bytes. The count must equal ships.length, so every ship receives its stores, and the id is
	 * matched against the ship at the same position rather than looked up.
	 */
	public static void readShipStores(final ByteReader reader, final int end, final ShipState[] ships) {
		if(end - reader.position < 2) {
			throw new IllegalArgumentException("Ship stores length");
		} else {
			int count = reader.readUnsignedByte();
			if(count == ships.length && end - reader.position >= 1 + count * 9) {
				for(ShipState ship : ships) {
					int shipId = reader.readInt();
					int foodStock = reader.readUnsignedByte();
					int foodCapacity = reader.readUnsignedByte();
					int waterStock = reader.readUnsignedByte();
					int waterCapacity = reader.readUnsignedByte();
					int flags = reader.readUnsignedByte();
					// Capacities must be nonzero and stocks may not exceed them. Only flag bits 0
					// and 1 may be set. Bit 0 needs hullDamage 2, and flags equal to 2 alone are
					// rejected, so the accepted flag values are 0, 1 and 3.
					if(shipId != ship.hullHealth || foodCapacity == 0 || foodStock > foodCapacity || waterCapacity == 0
							|| waterStock > waterCapacity || (flags & ~3) != 0
							|| (flags & 1) != 0 && ship.hullDamage != 2 || flags == 2) {
						throw new IllegalArgumentException("Ship stores attachment");
					}

					// The fields are assigned only after the entry passes, one ship at a time as
					// the loop advances.
					ship.ammo = foodStock;
					ship.ammoCapacity = foodCapacity;
					ship.repairs = waterStock;
					ship.repairCapacity = waterCapacity;
					ship.sensorBits = flags;
				}

			} else {
				throw new IllegalArgumentException("Ship stores count");
			}
		}
	}

	/**
	 * Each tender entry is 32 bytes: an int id, five floats, a short rower id, mode and flag
	 * bytes, and two shorts for the landing tile. There can be at most 8 tenders and no more
	 * tenders than ships.
	 */
	public static List<Segment> readTenders(final ByteReader reader, final int end, final ShipState[] ships,
			final EntityInfo[] actors) {
		if(end - reader.position < 2) {
			throw new IllegalArgumentException("Tender length");
		} else {
			int count = reader.readUnsignedByte();
			if(count > 8 || count > ships.length || end - reader.position < 1 + count * 32) {
				throw new IllegalArgumentException("Tender count");
			} else {
				ArrayList<Segment> tenders = new ArrayList<Segment>(count);

				for(int index = 0; index < count; ++index) {
					int shipId = reader.readInt();
					float x = readFloat(reader);
					float y = readFloat(reader);
					float heading = readFloat(reader);
					float speed = readFloat(reader);
					float progress = readFloat(reader);
					int rowerId = reader.readUnsignedShort();
					int mode = reader.readUnsignedByte();
					int flags = reader.readUnsignedByte();
					int landingX = reader.readUnsignedShort();
					int landingY = reader.readUnsignedShort();
					// The value 65535 marks a tender with no rower and is stored as -1, which the
					// checks below skip.
					if(rowerId == 65535) {
						rowerId = -1;
					}

					boolean shipFound = false;

					// The tender's shipId must match the hullHealth value of some decoded ship;
					// the loop keeps scanning after a match, which does not change the result.
					for(ShipState ship : ships) {
						if(ship.hullHealth == shipId) {
							shipFound = true;
						}
					}

					// Speed must lie in 0..3, progress in 0..1 and mode in 0..2, the rower id must
					// be below 2048, and only the low seven flag bits may be set.
					if(!shipFound || !ShipWorld.inCoastalArea((int)Math.floor(x), (int)Math.floor(y))
							|| speed < 0.0F || speed > 3.0F || progress < 0.0F || progress > 1.0F || rowerId >= 2048
							|| mode > 2 || (flags & ~0x7f) != 0) {
						throw new IllegalArgumentException("Tender bounds");
					}

					// The landing tile is bounds-checked only when it is nonzero or when flag bit
					// 0 or 6 (mask 0x41) is set. A tile of (0, 0) with both bits clear is accepted
					// as not set.
					if((landingX != 0 || landingY != 0 || (flags & 0x41) != 0)
							&& !ShipWorld.inCoastalArea(landingX, landingY)) {
						throw new IllegalArgumentException("Tender landing bounds");
					}

					// Each ship can have only one tender, and each rower can serve only one
					// tender; tenders without a rower do not clash with one another.
					for(Segment tender : tenders) {
						if(tender.index == shipId || rowerId != -1 && tender.startFrame == rowerId) {
							throw new IllegalArgumentException("Duplicate tender or rower");
						}
					}

					if(rowerId != -1) {
						EntityInfo rower = null;

						for(EntityInfo actor : actors) {
							if(actor.id == rowerId) {
								rower = actor;
							}
						}

						// The rower must be a role 4 actor on the same ship, with slot -1,
						// standing within 1.5 of the tender. A rower at (10, 10) for a tender at
						// (11, 11) is 1.41 away and passes.
						if(rower == null || rower.role != 4 || rower.shipId != shipId || rower.slot != -1
								|| Math.hypot(rower.x - x, rower.y - y) > 1.5D) {
							throw new IllegalArgumentException("Tender rower attachment");
						}
					}

					// A progress of exactly 1.0 is stored as 0.0, so a finished leg reads as the
					// start of a new one.
					Segment tender = new Segment(shipId, x, y, heading, speed, progress == 1.0F ? 0.0F : progress,
							rowerId, mode, flags);
					tenders.add(tender);
				}

				// Every role 4 actor must be the rower of some tender. Together with the
				// uniqueness check above, this pairs each role 4 actor with exactly one tender.
				for(EntityInfo actor : actors) {
					if(actor.role == 4) {
						boolean attached = false;

						for(Segment tender : tenders) {
							if(tender.startFrame == actor.id) {
								attached = true;
							}
						}

						if(!attached) {
							throw new IllegalArgumentException("Missing tender attachment");
						}
					}
				}

				return Collections.<Segment>unmodifiableList(tenders);
			}
		}
	}

	/**
	 * Uses the ByteReader as an output buffer. When the writer is null or the type is outside
	 * 1..15 it writes nothing and returns false. Otherwise it writes the header and then 17 bytes:
	 * two single bytes, a short sequence, three ints and a flag byte.
	 */
	public static boolean writeVoyageHeader(final ByteReader writer, final int type, final int x, final int y,
			final int flag, final int timestamp, final int sequence) {
		if(writer != null && type >= 1 && type <= 15) {
			writer.writeHeader(56);
			writer.writeByte(5);
			writer.writeByte(type);
			writer.writeShort(sequence);
			writer.writeInt(timestamp);
			writer.writeInt(x);
			writer.writeInt(y);
			writer.writeByte(flag);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Maps stations 2, 6 and 7 to mast indices 0, 1 and 2 and returns -1 for any other station, so
	 * decodeMaritime's mast-count check only affects mast stations. mapPortRole performs the
	 * reverse mapping for indices 0..2.
	 */
	public static int mapPortStation(final int station) {
		switch(station) {
			case 2:
				return 0;
			case 6:
				return 1;
			case 7:
				return 2;
			default:
				return -1;
		}
	}

	/**
	 * A name passes when it is at most 20 characters long, has no leading or trailing characters
	 * that trim would remove, uses only characters accepted by isNameChar and contains at least
	 * one letter or digit. For example, "Sea Hawk" passes, while " Hawk" fails the trim test and
	 * "-'" fails because it has no alphanumeric character.
	 */
	public static boolean isValidName(final String name) {
		if(name != null && name.length() <= 20 && name.equals(name.trim())) {
			if(name.isEmpty()) {
				return true;
			} else {
				boolean hasAlphanumeric = false;

				for(int index = 0; index < name.length(); ++index) {
					char ch = name.charAt(index);
					if(!isNameChar(ch)) {
						return false;
					}

					hasAlphanumeric |= isAlphanumeric(ch);
				}

				return hasAlphanumeric;
			}
		} else {
			return false;
		}
	}

	/**
	 * Accepts ASCII letters and digits only ('A'..'Z', 'a'..'z', '0'..'9'), so letters outside
	 * ASCII fail.
	 */
	public static boolean isAlphanumeric(final int ch) {
		return ch >= 65 && ch <= 90 || ch >= 97 && ch <= 122 || ch >= 48 && ch <= 57;
	}

	public static boolean isNameChar(final int ch) {
		// Adds space, hyphen and apostrophe to the alphanumeric set; these are accepted inside a
		// name but can never be the only characters in it.
		return isAlphanumeric(ch) || ch == 32 || ch == 45 || ch == 39;
	}

	// The reader is always left at the end of the record, also when decoding fails.
	public static void decodeMaritime(final ByteReader reader, final int length, final ShipWorld world) {
		// start and end are computed before the try block so that the finally clause can always
		// move the reader to end, even when the first check throws.
		int start = reader.position;
		int end = start + length;

		try {
			// The length must be 10..7844 and the record must fit inside the buffer. The end <
			// start test catches int overflow of start + length.
			if(length < 10 || length > 7844 || end < start || end > reader.payload.length) {
				throw new IllegalArgumentException("Maritime length");
			}

			// Versions 3..30 are accepted. Each flag below marks the version where a block of
			// fields first appears, so the code can branch on capabilities instead of raw version
			// numbers.
			int version = reader.readUnsignedByte();
			if(version < 3 || version > 30) {
				throw new IllegalArgumentException("Maritime version");
			}

			boolean hasBilgeBuckets = version >= 28;
			boolean hasCombat = version >= 6;
			boolean hasBilge = version >= 7;
			boolean hasHullDamage = version >= 18;
			boolean hasCapstan = version >= 8;
			boolean hasMasts = version >= 9;
			boolean hasExtendedStations = version >= 10;
			boolean hasSalvage = version >= 13;
			int enabledFlag = reader.readUnsignedByte();
			if(enabledFlag > 1) {
				throw new IllegalArgumentException("Maritime enabled flag");
			}

			boolean enabled = enabledFlag == 1;
			int localActorId = reader.readUnsignedShort();
			int tick = reader.readInt();
			int shipCount = reader.readUnsignedByte();
			// Bytes per ship grow with the version. The base block of one int, six floats and five
			// bytes is 33; version 4 adds eleven floats and four bytes for 81; version 5 adds a
			// float for 85; combat adds 7 for 92; bilge adds 3 for 95; capstan adds 3 for 98;
			// masts add 15 for 113.
			int shipSize = hasMasts ? 113 : (hasCapstan ? 98 : (hasBilge ? 95 : (hasCombat ? 92 : (version == 5 ? 85 : (version == 4 ? 81 : 33)))));
			// Bytes per actor are 23 for version 3. Version 4 adds an approach byte, an action
			// byte and a progress float, giving 29, and bilge buckets from version 28 add one flag
			// byte, giving 30.
			int actorSize = hasBilgeBuckets ? 30 : (version >= 4 ? 29 : 23);
			// Header checks: the local actor id must be below 2048, the tick must not be negative,
			// there can be at most 8 ships, and the record must be at least the minimum length
			// that StringUtil.requiredLength gives for this ship count and size.
			if(localActorId < 2048 && tick >= 0 && shipCount <= 8
					&& length >= StringUtil.requiredLength(shipCount, shipSize, 10, hasCombat ? 1 : 0)) {
				ShipState[] ships = new ShipState[shipCount];

				for(int index = 0; index < shipCount; ++index) {
					ShipState ship = new ShipState();
					// Defaults for fields that only some versions carry. readCaptaincy may replace
					// callSign, the version 4 anchor flag may replace anchored, and readHullDamage
					// may replace rank, so a version 3 ship stays anchored with rank -1.
					ship.callSign = "";
					ship.anchored = true;
					ship.rank = -1;
					// The hullHealth value is what actors, tenders and every per-ship section
					// later quote to refer to this ship, and it must be unique and at least 1.
					ship.hullHealth = reader.readInt();
					ship.pitch = readFloat(reader);
					ship.roll = readFloat(reader);
					ship.yaw = readFloat(reader);
					ship.speed = readFloat(reader);
					ship.turnRate = readFloat(reader);
					ship.posX = readFloat(reader);
					// Narrowed to a signed byte so that 0xFF reads as -1. The general bounds below
					// require |tilt| <= 1, so only -1, 0 and 1 survive.
					ship.posY = (byte)reader.readUnsignedByte();
					ship.sailRigging = reader.readUnsignedByte();
					ship.pilotSkill = reader.readUnsignedByte();
					ship.cargoWeight = reader.readUnsignedByte();
					ship.crewTotal = reader.readUnsignedByte();
					if(version >= 4) {
						ship.velX = readFloat(reader);
						ship.velY = readFloat(reader);
						ship.velZ = readFloat(reader);
						ship.headX = readFloat(reader);
						ship.headY = readFloat(reader);
						ship.headZ = readFloat(reader);
						ship.targetX = readFloat(reader);
						ship.targetY = readFloat(reader);
						ship.targetZ = readFloat(reader);
						ship.sway = readFloat(reader);
						ship.surge = readFloat(reader);
						ship.hullDamage = reader.readUnsignedByte();
						int anchorFlag = reader.readUnsignedByte();
						int dockFlags = reader.readUnsignedByte();
						int crewFlag = reader.readUnsignedByte();
						// crewFlag is limited to 0..2 below, so crewCount ends up as -1, 0 or 1.
						ship.crewCount = crewFlag - 1;
						// From version 30, dock flag bit 1 is allowed and decodes to signalled;
						// earlier versions allow only bit 0.
						int dockMask = version >= 30 ? 3 : 1;
						// The checks are written in negated form (!(a > b)). Because readFloat has
						// already rejected NaN and infinity, they work as plain range checks:
						// velY, velZ and headX must lie in 0..1, and the paired values are limited
						// by their vector length.
						if(ship.hullDamage <= 2 && anchorFlag <= 1 && (dockFlags & ~dockMask) == 0
								&& crewFlag <= 2
								&& !(Math.abs(ship.velX) > 2.0F)
								&& !(ship.velY < 0.0F) && !(ship.velY > 1.0F)
								&& !(ship.velZ < 0.0F) && !(ship.velZ > 1.0F)
								&& !(ship.headX < 0.0F) && !(ship.headX > 1.0F)
								&& !(Math.hypot(ship.headY, ship.headZ) > 10.0D)
								&& !(Math.hypot(ship.targetX, ship.targetY) > 1.0D)
								&& !(Math.hypot(ship.targetZ, ship.sway) > 4.0D)
								&& !(Math.abs(ship.surge) > 1.0F)) {
							ship.anchored = anchorFlag == 1;
							ship.mooredAtPier = (dockFlags & 1) != 0;
							ship.signalled = (dockFlags & 2) != 0;
							// Version 5 adds one float, which must lie in 0..1.
							if(version >= 5) {
								ship.posZ = readFloat(reader);
								if(ship.posZ < 0.0F || ship.posZ > 1.0F) {
									throw new IllegalArgumentException("Cabin door bounds");
								}
							}

							if(hasCombat) {
								readShipCombat(reader, ship);
							}

							if(hasBilge) {
								ship.rudderLeft = reader.readUnsignedByte();
								ship.rudderRight = reader.readUnsignedByte();
								int bilgeCrew = reader.readUnsignedByte();
								// rudderLeft may reach 6 once hull damage exists (version 18+),
								// otherwise 4. readHullDamage later requires the number of damaged
								// hull sections to equal rudderLeft, and with six sections that
								// count is 0..6. bilgeCrew may not exceed pilotSkill.
								if(ship.rudderLeft > (hasHullDamage ? 6 : 4) || ship.rudderRight > 100
										|| bilgeCrew > ship.pilotSkill) {
									throw new IllegalArgumentException("Ship bilge bounds");
								}
							}

							if(hasCapstan) {
								ship.sailCount = reader.readUnsignedByte();
								ship.loadedMaskPacked = reader.readUnsignedByte();
								int pitchIndex = reader.readUnsignedByte();
								ship.pitchIndex = pitchIndex;
								// pitchIndex must be 0..2, capstanLoad may not exceed pilotSkill,
								// and with pitchIndex 0 both capstanLoad and sailCount must be
								// zero.
								if(ship.sailCount > 100
										|| ship.loadedMaskPacked > ship.pilotSkill || pitchIndex > 2
										|| pitchIndex == 0
												&& (ship.loadedMaskPacked != 0
														|| ship.sailCount != 0)) {
									throw new IllegalArgumentException("Ship capstan bounds");
								}
							}

							// readMasts sizes the mast array from crewTotal, which the base block
							// above has already read.
							if(hasMasts) {
								readMasts(reader, ship);
							}
						} else {
							throw new IllegalArgumentException("Ship dynamics bounds");
						}
					} else {
						// Version 3 carries no dynamics, so the values are derived from rigging:
						// rigging 3 gives velY 1.0 and rigging 1 gives about 0.333, velZ is fixed
						// at 0.5, and headX is 1 whenever there is any rigging.
						int rigging = ship.sailRigging;
						ship.velY = rigging / 3.0F;
						ship.velZ = 0.5F;
						ship.headX = rigging > 0 ? 1.0F : 0.0F;
					}

					// Bounds shared by every version, checked after the version-specific fields:
					// id at least 1, position floored into coastal bounds, small codes limited to
					// their ranges, and speed and turn rate within ±0.5.
					if(ship.hullHealth >= 1 && ShipWorld.inCoastalArea(
							(int)Math.floor(ship.pitch), (int)Math.floor(ship.roll))
							&& ship.pilotSkill <= 4 && ship.sailRigging <= 3
							&& ship.cargoWeight <= 1 && ship.crewTotal < 4 && !(ship.posX < 0.0F)
							&& !(ship.posX > 3.0F) && !(Math.abs(ship.speed) > 0.5D)
							&& !(Math.abs(ship.turnRate) > 0.5D)
							&& !(Math.abs(ship.posY) > 1.0F)) {
						// Only ships already stored are compared, and a ship is stored only after
						// passing every check, so two entries with the same id always fail here.
						for(int previous = 0; previous < index; ++previous) {
							if(ships[previous].hullHealth == ship.hullHealth) {
								throw new IllegalArgumentException("Duplicate ship");
							}
						}

						ships[index] = ship;
					} else {
						throw new IllegalArgumentException("Ship bounds");
					}
				}

				// Without the combat block (before version 6) the actor table must end exactly at
				// the record end, because every later section needs version 6 or more. From
				// version 6 on, bytes must remain after it for the sections and projectiles.
				int actorCount = reader.readUnsignedByte();
				int actorsEnd = reader.position + actorSize * actorCount;
				if(actorCount <= 64 && (hasCombat ? actorsEnd < end : actorsEnd == end)) {
					// The highest station code grows with the version, from 2 up to 9 once salvage
					// exists. Approach values are limited by the same maximum.
					int maxStation = hasSalvage ? 9 : (hasExtendedStations ? 8 : (hasMasts ? 7 : (hasCapstan ? 5 : (hasCombat ? 4 : 2))));
					// The highest action code grows with the version, from 3 up to 14 once bilge
					// buckets exist.
					int maxAction = hasBilgeBuckets ? 14 : (hasExtendedStations ? 13 : (hasCapstan ? 11 : (hasBilge ? 10 : (hasCombat ? 9 : (version >= 5 ? 7 : 3)))));
					EntityInfo[] actors = new EntityInfo[actorCount];

					for(int index = 0; index < actorCount; ++index) {
						EntityInfo actor = new EntityInfo();
						actor.id = reader.readUnsignedShort();
						actor.shipId = reader.readInt();
						actor.role = reader.readUnsignedByte();
						actor.station = reader.readUnsignedByte();
						// Narrowed to a signed byte, so 0xFF becomes -1. Shipboard roles below
						// need a slot of 0..3, while tender rowers need -1.
						actor.slot = (byte)reader.readUnsignedByte();
						actor.x = readFloat(reader);
						actor.y = readFloat(reader);
						actor.heading = readFloat(reader);
						actor.targetId = reader.readUnsignedShort();
						// Version 3 actors carry no approach, action or progress fields, so those
						// fields keep whatever the new EntityInfo holds.
						if(version >= 4) {
							actor.approach = reader.readUnsignedByte();
							actor.action = reader.readUnsignedByte();
							actor.progress = readFloat(reader);
							if(actor.approach > maxStation || actor.action > maxAction || actor.progress < 0.0F
									|| actor.progress > 1.0F) {
								throw new IllegalArgumentException("Actor action bounds");
							}
						}

						int role = actor.role;
						// Roles 0 and 1 are valid in every version, role 3 from version 5 and role
						// 4 from version 17.
						boolean validRole = role == 0 || role == 1 || version >= 5 && role == 3 || version >= 17 && role == 4;
						if(actor.id >= 2048 || !validRole || actor.station > maxStation) {
							throw new IllegalArgumentException("Actor bounds");
						}

						// Action 10 is accepted only for role 3.
						if(actor.action == 10 && role != 3) {
							throw new IllegalArgumentException("Bailing outside cabin");
						}

						// Read here, after role, station and action are known, because
						// readBilgeBucket uses all three, and before the remaining action checks.
						if(hasBilgeBuckets) {
							readBilgeBucket(reader, actor, localActorId);
						}

						if(actor.action == 11 && (actor.role != 0 || actor.station != 5)) {
							throw new IllegalArgumentException("Capstan action outside its station");
						}

						// An actor for which ShipWorld.isDeckGun holds must also satisfy
						// ShipWorld.isMoored.
						if(ShipWorld.isDeckGun(actor) && !ShipWorld.isMoored(actor)) {
							throw new IllegalArgumentException("Lookout action outside its station");
						}

						// Approaches 8 and 9 are limited to role 0 at station 0.
						if(actor.approach == 8 && (actor.role != 0 || actor.station != 0)) {
							throw new IllegalArgumentException("Lookout approach outside the deck");
						}

						if(actor.approach == 9 && (actor.role != 0 || actor.station != 0)) {
							throw new IllegalArgumentException("Winch approach outside the deck");
						}

						// Roles 0 and 3 belong to a ship: the shipId must match a decoded ship,
						// and the slot must be 0..3.
						if(actor.role == 0 || actor.role == 3) {
							ShipState ship = null;

							for(int shipIndex = 0; shipIndex < shipCount; ++shipIndex) {
								ShipState candidate = ships[shipIndex];
								if(candidate.hullHealth == actor.shipId) {
									ship = candidate;
								}
							}

							if(ship == null || actor.slot < 0 || actor.slot > 3) {
								throw new IllegalArgumentException("Actor ship attachment");
							}

							// mapPortStation returns -1 for stations other than 2, 6 and 7, and -1
							// always passes. A ship with two masts therefore rejects station 7,
							// which maps to index 2. mastSails exists only when the masts block
							// was read, which is why the test is guarded by hasMasts.
							if(hasMasts && (mapPortStation(actor.station) >= ship.decks.length
									|| mapPortStation(actor.approach) >= ship.decks.length)) {
								throw new IllegalArgumentException("Actor mast station bounds");
							}

							// The actor must stand within half the deck size plus a 0.25 margin,
							// so a layout 4 wide allows |x| up to 2.25. Role 3 must also have
							// station and approach 0 and be inside the cabin, where version 12+
							// selects the cabin test variant, or be performing action 5.
							ShipLayout layout = ShipWorld.getDeckLayout(ship.crewTotal);
							if(Math.abs(actor.x) > layout.beam / 2.0D + 0.25D
									|| Math.abs(actor.y) > layout.length / 2.0D + 0.25D
									|| actor.role == 3 && !(actor.station == 0 && actor.approach == 0
											&& (layout.isClear(actor.x, actor.y, version >= 12) || actor.action == 5))) {
								throw new IllegalArgumentException("Actor compartment bounds");
							}
						} else if(!ShipWorld.inCoastalArea((int)actor.x, (int)actor.y) || actor.station != 0
								|| actor.approach != 0) {
							throw new IllegalArgumentException("Swimmer bounds");
						}

						// Actor ids must be unique, which is what lets findActor return the first
						// match.
						for(int previous = 0; previous < index; ++previous) {
							if(actors[previous].id == actor.id) {
								throw new IllegalArgumentException("Duplicate actor");
							}
						}

						actors[index] = actor;
					}

					// The sections follow in the same order as the bytes. Salvage must come before
					// wreck dives and floating supplies because both look up its wrecks, and
					// reefbacks must come before the chest. Each section's length check keeps at
					// least one byte spare, because the projectile count byte always comes last.
					ActivityHook chart = version >= 11 ? readChart(reader, end, actors, localActorId) : null;
					DialogLayout cargo = version >= 12 ? readCargo(reader, end, actors, localActorId) : null;
					Routes salvage = hasSalvage ? readSalvage(reader, end, ships, actors, localActorId) : null;
					// Versions before 14 have no squall section and get an empty list.
					List<CloudEntry> squalls = version >= 14 ? readSqualls(end, reader) : Collections.<CloudEntry>emptyList();
					if(version >= 15) {
						// Livery is written directly onto the ship objects and has no result of
						// its own.
						readShipLivery(reader, end, ships);
					}

					Hull wreckDive = version >= 16 ? readWreckDives(reader, end, actors, localActorId, salvage) : null;
					List<Segment> tenders = version >= 17 ? readTenders(reader, end, ships, actors)
							: Collections.<Segment>emptyList();
					if(hasHullDamage) {
						// Must run after the bilge block has set rudderLeft, which the
						// damaged-section count is compared against.
						readHullDamage(reader, end, ships);
					}

					if(version >= 19) {
						// Uses hullDamage and mooredAtPier from the ship table to decide which
						// berth modes are allowed.
						readBerthLines(reader, end, ships);
					}

					if(version >= 20) {
						readFittingsDamage(reader, end, ships);
					}

					if(version >= 21) {
						readShipStores(reader, end, ships);
					}

					// Needs the salvage result to keep supplies away from wrecks and off winches
					// that are already in use.
					List<StoreBarrel> supplies = version >= 22
							? readFloatingSupplies(reader, end, ships, salvage)
							: Collections.<StoreBarrel>emptyList();
					PointerState voyage = version >= 23 ? readExplorationVoyage(reader, end, actors,
							localActorId) : null;
					ItemState provisions = version >= 24 ? readProvisions(reader, end, ships, actors, localActorId)
							: null;
					ItemState captaincy = version >= 25 ? readCaptaincy(reader, end, ships, actors, localActorId)
							: null;
					Reefback[] reefbacks = version >= 26 ? readReefbacks(reader, end, actors, localActorId)
							: ShipWorld.routes;
					Chart reefbackChest = version >= 27
							? readReefbackChest(reader, end, actors, localActorId,
									reefbacks, enabled)
							: Chart.EMPTY;
					// The local actor is passed only when the snapshot is enabled. With null,
					// readShoreRings rejects any held ring.
					PortSet shoreRings = version >= 29 ? readShoreRings(reader, end, ships,
							enabled ? findActor(actors, localActorId)
									: null)
							: PortSet.EMPTY;
					// Read last. readProjectiles requires its entries to end exactly at the record
					// end, so this also checks that every earlier section consumed exactly its own
					// bytes.
					Mast[] projectiles = hasCombat ? readProjectiles(end, reader) : ShipWorld.NO_HARBORS;
					// The ships and actors were built fresh in this call, so any exception raised
					// above leaves the world untouched, because this is its only update.
					world.updateSnapshot(tick, localActorId, enabled, ships, actors, projectiles, chart, cargo,
							salvage, squalls, wreckDive, tenders, supplies, voyage, provisions, captaincy, reefbacks,
							reefbackChest, shoreRings, version);
				} else {
					throw new IllegalArgumentException("Actor count/length");
				}
			} else {
				throw new IllegalArgumentException("Ship count/header");
			}
		} finally {
			// Runs on success and on failure, so the caller can always move on to the next record.
			reader.position = end;
		}
	}

	/**
	 * Used by readReefbacks: action 2 requires the local actor's station to be 3 or 4.
	 */
	public static boolean isCrewRole(final int station) {
		return station == 3 || station == 4;
	}

	/**
	 * Reverse of mapPortStation for mast indices 0..2, which map to stations 2, 6 and 7. Any other
	 * value maps to station 0.
	 */
	public static int mapPortRole(final int role) {
		switch(role) {
			case 0:
				return 2;
			case 1:
				return 6;
			case 2:
				return 7;
			default:
				return 0;
		}
	}

	/**
	 * Reinterprets the next four bytes as IEEE 754 float bits. Every float in the record passes
	 * through here, so NaN and infinities never reach the range checks, which would not catch NaN.
	 */
	public static float readFloat(final ByteReader reader) {
		float value = Float.intBitsToFloat(reader.readInt());
		if (!Float.isFinite(value))
			throw new IllegalArgumentException("Non-finite maritime value");
		return value;
	}

	/**
	 * Returns the first actor with the id, or null when there is none. After decodeMaritime's
	 * duplicate check, the first match is the only one.
	 */
	public static EntityInfo findActor(final EntityInfo[] actors, final int actorId) {
		for(EntityInfo actor : actors) {
			if(actor.id == actorId) {
				return actor;
			}
		}

		return null;
	}

	/**
	 * One 7-byte entry per ship, in array order: an int id followed by line count, mode and
	 * tension bytes, with the id matched against the ship at the same position.
	 */
	public static void readBerthLines(final ByteReader reader, final int end, final ShipState[] ships) {
		if(end - reader.position < 2) {
			throw new IllegalArgumentException("Berth lines length");
		} else {
			int count = reader.readUnsignedByte();
			if(count == ships.length && end - reader.position >= 1 + count * 7) {
				for(ShipState ship : ships) {
					int shipId = reader.readInt();
					int lines = reader.readUnsignedByte();
					int mode = reader.readUnsignedByte();
					int tension = reader.readUnsignedByte();
					boolean validLines = lines >= 1 && lines <= 2;
					boolean valid;
					// Mode 0 requires no lines and zero tension. Mode 1 allows 1 or 2 lines with
					// tension below 100, on a ship with hullDamage 0 that is not moored at a pier.
					// Mode 2 requires tension exactly 100 and hullDamage 2. For example, 2 lines,
					// mode 1 and tension 40 pass on an undamaged, unmoored ship.
					switch(mode) {
						case 0:
							valid = lines == 0 && tension == 0;
							break;
						case 1:
							valid = validLines && tension < 100 && ship.hullDamage == 0 && !ship.mooredAtPier;
							break;
						case 2:
							valid = validLines && tension == 100 && ship.hullDamage == 2;
							break;
						default:
							valid = false;
					}

					if(shipId != ship.hullHealth || !valid) {
						throw new IllegalArgumentException("Berth lines bounds");
					}

					ship.spare = lines;
					ship.helmMode = mode;
					ship.trimAngle = tension;
				}

			} else {
				throw new IllegalArgumentException("Berth lines count");
			}
		}
	}

	/**
	 * Reads one flag byte and builds the set of bits this actor may have. Bit 0 is allowed when
	 * the actor is afloat at station 0. For the local actor with action 0, bit 1 is allowed in
	 * role 3 when not carrying, and bit 2 in role 0 when carrying. For example, a local role 0
	 * actor on deck with flags 5 gets allowed 1|4 and passes.
	 */
	public static void readBilgeBucket(final ByteReader reader, final EntityInfo actor, final int localActorId) {
		int flags = reader.readUnsignedByte();
		boolean carrying = (flags & 1) != 0;
		boolean onDeck = ShipWorld.isAfloat(actor) && actor.station == 0;
		int allowed = onDeck ? 1 : 0;
		if(actor.id == localActorId && actor.action == 0) {
			if(actor.role == 3 && !carrying) {
				allowed |= 2;
			}

			if(actor.role == 0 && carrying) {
				allowed |= 4;
			}
		}

		// Any set bit outside the allowed set fails. Action 14 needs role 0 at station 0 without
		// carrying, and action 10 may not carry.
		if((~allowed & flags) != 0 || actor.action == 14
				&& (actor.role != 0 || carrying || actor.station != 0) || actor.action == 10 && carrying) {
			throw new IllegalArgumentException("Bilge bucket actor");
		} else {
			actor.bucketFlags = flags;
		}
	}

	/**
	 * The first check assumes every name is empty: a count byte, 6 bytes per ship, a 19-byte
	 * trailer and one spare byte.
	 */
	public static ItemState readCaptaincy(final ByteReader reader, final int end,
			final ShipState[] ships, final EntityInfo[] actors, final int localActorId) {
		if(end - reader.position < 21 + ships.length * 6 || reader.readUnsignedByte() != ships.length) {
			throw new IllegalArgumentException("Captaincy ship count");
		} else {
			for(ShipState ship : ships) {
				// Ships appear in array order. Each check counts this ship's fixed 6 bytes plus
				// the trailer and the spare byte, and after the name length is known it counts the
				// name as well.
				if(end - reader.position < 26 || reader.readInt() != ship.hullHealth) {
					throw new IllegalArgumentException("Captaincy ship attachment");
				}

				int style = reader.readUnsignedByte();
				int nameLength = reader.readUnsignedByte();
				if(style > 63 || nameLength > 20 || end - reader.position < 20 + nameLength) {
					throw new IllegalArgumentException("Captaincy name or style bounds");
				}

				if(nameLength != 0) {
					// Each name byte becomes one char, in the range 0..255, and isValidName then
					// narrows this to ASCII letters, digits, space, hyphen and apostrophe. With
					// length 0 the callSign keeps the empty default set in decodeMaritime.
					char[] name = new char[nameLength];

					for(int index = 0; index < nameLength; ++index) {
						name[index] = (char)reader.readUnsignedByte();
					}

					ship.callSign = new String(name);
					if(!isValidName(ship.callSign)) {
						throw new IllegalArgumentException("Captaincy name format");
					}
				}

				// The style byte, which may be at most 63, is stored in windSpeed.
				ship.windSpeed = style;
			}

			int shipId = reader.readInt();
			int flags = reader.readUnsignedByte();
			int voyages = reader.readUnsignedShort();
			int prizes = reader.readUnsignedShort();
			int rescues = reader.readUnsignedShort();
			int trades = reader.readUnsignedShort();
			int charts = reader.readUnsignedShort();
			int history = reader.readInt();
			EntityInfo local = findActor(actors, localActorId);
			// Ship id 0 means there is no record. The local actor must then not be afloat, and
			// every trailer field must be zero.
			if(shipId == 0) {
				if(ShipWorld.isAfloat(local)
						|| (flags | voyages | prizes | rescues | trades | charts | history) != 0) {
					throw new IllegalArgumentException("Captaincy record recipient");
				} else {
					return null;
				}
			} else if(ShipWorld.isAfloat(local) && local.shipId == shipId
					&& (flags & ~3) == 0 && ((flags & 2) != 0
							|| (voyages | prizes | rescues | trades | charts | history) == 0)) {
				boolean ended = false;

				// Up to four history events, one per byte; none may follow an empty slot.
				for(int slot = 0; slot < 4; ++slot) {
					// Reads the byte for this slot, lowest byte first. With history 0x00000503 the
					// events are 3, 5, 0, 0 and pass; with 0x00050003 they are 3, 0, 5, which
					// fails because 5 follows an empty slot. Events above 9 always fail.
					int event = history >>> slot * 8 & 0xff;
					if(event > 9 || event != 0 && ended) {
						throw new IllegalArgumentException("Captaincy history event");
					}

					ended |= event == 0;
				}

				return new ItemState(shipId, flags, voyages, prizes, rescues, trades, charts, history);
			} else {
				throw new IllegalArgumentException("Captaincy record attachment");
			}
		}
	}

	/**
	 * A presence byte of 0 returns null. A presence byte of 1 needs 12 more bytes: the 11-byte
	 * body plus the spare byte. Any other value fails.
	 */
	public static DialogLayout readCargo(final ByteReader reader, final int end,
			final EntityInfo[] actors, final int localActorId) {
		if(end - reader.position < 2) {
			throw new IllegalArgumentException("Cargo length");
		} else {
			int present = reader.readUnsignedByte();
			if(present == 0) {
				return null;
			} else if(present == 1 && end - reader.position >= 12) {
				int shipId = reader.readInt();
				int port = reader.readUnsignedByte();
				int boatType = reader.readUnsignedByte();
				int loaded = reader.readUnsignedByte();
				int state = reader.readUnsignedByte();
				int flags = reader.readUnsignedByte();
				int payment = reader.readUnsignedShort();
				EntityInfo local = null;

				for(EntityInfo actor : actors) {
					if(actor.id == localActorId) {
						local = actor;
					}
				}

				// The local actor must be afloat on the ship named by the cargo entry.
				if(!ShipWorld.isAfloat(local) || local.shipId != shipId) {
					throw new IllegalArgumentException("Cargo attachment");
				} else {
					BoatSpec spec = ShipWorld.getCargo(boatType);
					// The port may equal HARBOR_TILES.length, because the comparison is
					// inclusive. Only flag bits 0..2 may be set, and bit 2 must be set exactly
					// when the local actor has role 3.
					if(port <= ShipWorld.HARBOR_TILES.length && state <= 4
							&& (flags & ~7) == 0
							&& ((flags & 4) != 0) == (local.role == 3)) {
						// A nonzero state needs a known boat type, with loaded at most spec.x and
						// payment at most spec.y. State 2 requires a full load and state 4 an
						// empty one. State 0 requires boat type, loaded, payment and flag bits
						// 0..1 all to be zero.
						if(state != 0) {
							if(spec == null || loaded > spec.x || payment > spec.y
									|| state == 2 && loaded != spec.x || state == 4 && loaded != 0) {
								throw new IllegalArgumentException("Charter bounds");
							}
						} else if(boatType != 0 || loaded != 0 || payment != 0 || (flags & 3) != 0) {
							throw new IllegalArgumentException("Idle cargo bounds");
						}

						return new DialogLayout(shipId, port, boatType, loaded, state, flags, payment, 2);
					} else {
						throw new IllegalArgumentException("Cargo bounds");
					}
				}
			} else {
				throw new IllegalArgumentException("Cargo header");
			}
		}
	}

	/**
	 * Reads a presence byte, then the ship id, the waypoint count and the current waypoint. The
	 * 8-byte check covers those 6 bytes plus the sighting flag and the spare byte.
	 */
	public static ActivityHook readChart(final ByteReader reader, final int end,
			final EntityInfo[] actors, final int localActorId) {
		if(end - reader.position < 2) {
			throw new IllegalArgumentException("Chart length");
		} else {
			int present = reader.readUnsignedByte();
			if(present == 0) {
				return null;
			} else if(present == 1 && end - reader.position >= 8) {
				int shipId = reader.readInt();
				int waypointCount = reader.readUnsignedByte();
				int currentWaypoint = reader.readUnsignedByte();
				EntityInfo local = null;

				for(EntityInfo actor : actors) {
					if(actor.id == localActorId) {
						local = actor;
					}
				}

				if(!ShipWorld.isAfloat(local) || local.shipId != shipId) {
					throw new IllegalArgumentException("Chart attachment");
				} else if(waypointCount <= 6 && currentWaypoint <= waypointCount
						&& end - reader.position >= 2 + waypointCount * 4) {
					int[] waypoints = new int[waypointCount];

					for(int index = 0; index < waypointCount; ++index) {
						int x = reader.readUnsignedShort();
						int y = reader.readUnsignedShort();
						if(!ShipWorld.inCoastalArea(x, y)) {
							throw new IllegalArgumentException("Chart waypoint bounds");
						}

						// Both coordinates are unsigned 16-bit, so packing x into the high half
						// gives each tile a distinct int: (3, 7) becomes 0x00030007. The duplicate
						// scan compares these packed values.
						int packed = x << 16 | y;

						for(int previous = 0; previous < index; ++previous) {
							if(waypoints[previous] == packed) {
								throw new IllegalArgumentException("Duplicate chart waypoint");
							}
						}

						waypoints[index] = packed;
					}

					AppDirs sighting = null;
					int sightingFlag = reader.readUnsignedByte();
					if(sightingFlag == 1) {
						// A sighting is two floats and a bearing short (10 bytes) plus the spare
						// byte. The bearing must be below 360.
						if(end - reader.position < 11) {
							throw new IllegalArgumentException("Sighting length");
						}

						float sightingX = readFloat(reader);
						float sightingY = readFloat(reader);
						int bearing = reader.readUnsignedShort();
						if(!ShipWorld.inCoastalArea((int)Math.floor(sightingX),
								(int)Math.floor(sightingY)) || bearing >= 360) {
							throw new IllegalArgumentException("Sighting bounds");
						}

						sighting = new AppDirs(sightingX, sightingY, bearing);
					} else if(sightingFlag != 0) {
						throw new IllegalArgumentException("Sighting flag");
					}

					return new ActivityHook(shipId, waypoints, currentWaypoint, sighting);
				} else {
					throw new IllegalArgumentException("Chart route bounds");
				}
			} else {
				throw new IllegalArgumentException("Chart header");
			}
		}
	}

	/**
	 * Reads seven bytes in a fixed order. The wave band must be nonzero and not less than the wind
	 * band, only the low four state bits may be set, the gunner count must be 1..4, the powder
	 * byte must be nonzero, and each side's load must be at most 82.
	 */
	public static void readShipCombat(final ByteReader reader, final ShipState ship) {
		ship.windBand = reader.readUnsignedByte();
		ship.waveBand = reader.readUnsignedByte();
		ship.stateFlags = reader.readUnsignedByte();
		ship.portLoad = reader.readUnsignedByte();
		ship.starboardLoad = reader.readUnsignedByte();
		ship.gunnerCount = reader.readUnsignedByte();
		int powder = reader.readUnsignedByte();
		if(ship.waveBand == 0 || ship.windBand > ship.waveBand
				|| (ship.stateFlags & ~0xf) != 0 || ship.gunnerCount == 0
				|| ship.gunnerCount > 4 || powder == 0 || ship.portLoad > 82
				|| ship.starboardLoad > 82) {
			throw new IllegalArgumentException("Ship combat bounds");
		}
	}

	public static Hull readWreckDives(final ByteReader reader, final int end,
			final EntityInfo[] actors, final int localActorId, final Routes salvage) {
		// Needs the site count byte plus the diver count, cargo site, cargo count and spare bytes
		// that follow even when there are no sites.
		if(end - reader.position < 5) {
			throw new IllegalArgumentException("Wreck dive length");
		} else {
			int siteCount = reader.readUnsignedByte();
			// Each site is 22 bytes: a wreck id byte, five floats and a visibility byte. There can
			// be at most two sites.
			if(siteCount <= 2 && end - reader.position >= 4 + siteCount * 22) {
				DiveSite[] sites = new DiveSite[siteCount];
				DiveSite[] sitesByWreck = new DiveSite[3];

				for(int index = 0; index < siteCount; ++index) {
					int wreckId = reader.readUnsignedByte();
					float entryX = readFloat(reader);
					float entryY = readFloat(reader);
					float exitX = readFloat(reader);
					float exitY = readFloat(reader);
					float maxDepth = readFloat(reader);
					int visibility = reader.readUnsignedByte();
					Road wreck = null;

					// Only wrecks from readSalvage can match, and their ids are 1 or 2. Because
					// the null test comes first, wreckId always indexes within the three-slot
					// sitesByWreck.
					for(Road candidate : (List<Road>)salvage.roads) {
						if(candidate.id == wreckId) {
							wreck = candidate;
						}
					}

					// Only one site per wreck is allowed, the depth must be 1..8 and visibility
					// 0..2. Entry and exit must lie within 6 of the wreck tile's centre: for a
					// wreck at (10, 20), an entry at (14, 20.5) is 3.5 away and passes.
					if(wreck == null || sitesByWreck[wreckId] != null || maxDepth < 1.0F || maxDepth > 8.0F
							|| visibility > 2 || Math.hypot(entryX - wreck.x - 0.5F,
									entryY - wreck.y - 0.5F) > 6.0D
							|| Math.hypot(exitX - wreck.x - 0.5F,
									exitY - wreck.y - 0.5F) > 6.0D) {
						throw new IllegalArgumentException("Wreck dive site bounds");
					}

					sites[index] = new DiveSite(wreckId, entryX, entryY, exitX, exitY, maxDepth, visibility);
					sitesByWreck[wreckId] = sites[index];
				}

				int diverCount = reader.readUnsignedByte();
				// Each diver entry is 9 bytes. The three extra bytes are the cargo site, the cargo
				// count and the spare byte.
				if(diverCount <= actors.length && end - reader.position >= 3 + diverCount * 9) {
					for(int index = 0; index < diverCount; ++index) {
						int actorId = reader.readUnsignedShort();
						int siteId = reader.readUnsignedByte();
						int stage = reader.readUnsignedByte();
						float depth = readFloat(reader);
						int air = reader.readUnsignedByte();
						EntityInfo diver = null;

						for(EntityInfo actor : actors) {
							if(actor.id == actorId) {
								diver = actor;
							}
						}

						// siteId names a wreck id that has a site. The diver must be a role 1
						// actor whose diveSite is still 0, so an actor listed twice fails on its
						// second entry, because the first entry sets diveSite. The stage must be
						// 1..4, the depth may not exceed that site's maxDepth, and air must be at
						// most 100.
						if(diver == null || diver.role != 1 || diver.diveSite != 0 || siteId == 0
								|| siteId >= 3
								|| sitesByWreck[siteId] == null || stage < 1 || stage > 4
								|| depth < 0.0F || depth > sitesByWreck[siteId].maxDepth
								|| air > 100) {
							throw new IllegalArgumentException("Wreck diver bounds");
						}

						diver.diveSite = siteId;
						diver.diveStage = stage;
						diver.diveDepth = depth;
						diver.diveAir = air;
					}

					int cargoSite = reader.readUnsignedByte();
					int cargoCount = reader.readUnsignedByte();
					EntityInfo local = null;

					for(EntityInfo actor : actors) {
						if(actor.id == localActorId) {
							local = actor;
						}
					}

					boolean valid;
					// A cargo site of 0 is always accepted. Otherwise it must name a wreck with a
					// site, and there must be a local actor. A nonzero cargo count also needs a
					// salvage hold holding at least that many.
					if(cargoSite < 3
							&& (cargoSite == 0 || sitesByWreck[cargoSite] != null && local != null)) {
						if(cargoCount == 0) {
							valid = true;
						} else {
							MapMarker hold = salvage.bounds;
							valid = hold != null && cargoCount <= hold.state;
						}

						if(valid) {
							return new Hull(sites, cargoSite, cargoCount);
						} else {
							throw new IllegalArgumentException("Wreck dive cargo bounds");
						}
					} else {
						throw new IllegalArgumentException("Wreck dive cargo bounds");
					}
				} else {
					throw new IllegalArgumentException("Wreck diver count");
				}
			} else {
				throw new IllegalArgumentException("Wreck dive site count");
			}
		}
	}

	public static PointerState readExplorationVoyage(final ByteReader reader, final int end,
			final EntityInfo[] actors, final int localActorId) {
		// The fixed body is 15 bytes plus the spare byte, and every field is read before any
		// check.
		if(end - reader.position < 16) {
			throw new IllegalArgumentException("Exploration voyage length");
		} else {
			int shipId = reader.readInt();
			int party = reader.readUnsignedByte();
			int phase = reader.readUnsignedByte();
			int leg = reader.readUnsignedByte();
			int stop = reader.readUnsignedByte();
			int flags = reader.readUnsignedByte();
			int targetX = reader.readUnsignedShort();
			int targetY = reader.readUnsignedShort();
			int duration = reader.readUnsignedShort();
			// Ship id 0 means there is no voyage, and every other field must be zero.
			if(shipId == 0) {
				if((party | phase | leg | stop | flags | targetX | targetY | duration) != 0) {
					throw new IllegalArgumentException("Empty exploration voyage fields");
				} else {
					return null;
				}
			} else {
				EntityInfo local = null;

				for(EntityInfo actor : actors) {
					if(actor.id == localActorId) {
						local = actor;
					}
				}

				// The local actor must exist and be on this ship. The phase must be 0..5, only the
				// low seven flag bits may be set, and leg and stop must each be at most 4.
				if(shipId >= 0 && local != null && local.shipId == shipId && phase <= 5 && (flags & ~0x7f) == 0
						&& leg <= 4 && stop <= 4) {
					boolean idle = phase == 0;
					// When idle (phase 0), only flag bit 0 may be set and all other fields must be
					// zero. When active, the party must be 1..4 and the duration nonzero. Phase 5
					// needs a zero target and every other phase a coastal one. Phase 1 needs a
					// nonzero stop, and other phases need leg and stop both zero.
					if(idle) {
						if((party | leg | stop | targetX | targetY | duration) != 0 || (flags & ~1) != 0) {
							throw new IllegalArgumentException("Idle exploration voyage fields");
						}
					} else if(party == 0 || party > 4 || duration == 0
							|| (phase == 5 ? (targetX | targetY) != 0
									: !ShipWorld.inCoastalArea(targetX, targetY))
							|| (phase == 1 ? stop == 0 : (leg | stop) != 0)) {
						throw new IllegalArgumentException("Active exploration voyage fields");
					}

					// Flag rules: bits 0, 2, 3 and 5 need a local actor in role 3. Bit 0 is
					// allowed only when idle or in phase 5. Bits 1 and 5 need phase 1 and bit 3
					// needs phase 4. Bit 4 needs phase 2, at most two in the party and local
					// diveStage 2. Bit 6 needs phase 3 and at most two in the party.
					if((flags & 0x2d) != 0 && local.role != 3 || (flags & 1) != 0 && !idle
							&& phase != 5 || (flags & 0x22) != 0 && phase != 1 || (flags & 8) != 0
							&& phase != 4 || (flags & 0x10) != 0 && (phase != 2 || party > 2
									|| local.diveStage != 2) || (flags & 0x40) != 0 && (phase != 3
											|| party > 2)) {
						throw new IllegalArgumentException("Exploration voyage actions");
					} else {
						return new PointerState(shipId, party, phase, leg, stop, flags, targetX, targetY,
								duration);
					}
				} else {
					throw new IllegalArgumentException("Exploration voyage attachment");
				}
			}
		}
	}

	/**
	 * One 8-byte entry per ship, in array order: an int id, a 10-bit stage field and two mask
	 * bytes.
	 */
	public static void readFittingsDamage(final ByteReader reader, final int end,
			final ShipState[] ships) {
		if(end - reader.position < 2) {
			throw new IllegalArgumentException("Fittings damage length");
		} else {
			int count = reader.readUnsignedByte();
			if(count == ships.length && end - reader.position >= 1 + count * 8) {
				for(ShipState ship : ships) {
					int shipId = reader.readInt();
					int stages = reader.readUnsignedShort();
					int workMask = reader.readUnsignedByte();
					int finishMask = reader.readUnsignedByte();
					if(shipId != ship.hullHealth || stages >>> 10 != 0) {
						throw new IllegalArgumentException("Fittings damage attachment");
					}

					int damagedMask = 0;
					int brokenMask = 0;

					// Two bits of damage stage per fitting.
					for(int slot = 0; slot < 5; ++slot) {
						// Stage 3 is rejected, and a nonzero stage is allowed only where
						// ship.isValidSlot accepts the slot. With stages 9 (binary 1001), slot 0
						// is at stage 1 and slot 1 at stage 2, so damagedMask is 3 and brokenMask
						// is 2.
						int stage = stages >>> slot * 2 & 3;
						if(stage > 2 || stage != 0 && !ship.isValidSlot(slot)) {
							throw new IllegalArgumentException("Fitting stage bounds");
						}

						if(stage != 0) {
							damagedMask |= 1 << slot;
						}

						// Only the first three slots can count as broken, so stage 2 in slot 3 or
						// 4 adds no bit.
						if(stage == 2 && slot < 3) {
							brokenMask |= 1 << slot;
						}
					}

					// workMask may cover only damaged slots, and finishMask only broken ones. In
					// the example above, a finishMask of 1 fails because slot 0 is not broken.
					if((~damagedMask & workMask) != 0 || (~brokenMask & finishMask) != 0) {
						throw new IllegalArgumentException("Fitting work bounds");
					}

					ship.lanternBits = stages;
					ship.mastMask = workMask;
					ship.sailMask = finishMask;
				}

			} else {
				throw new IllegalArgumentException("Fittings damage count");
			}
		}
	}

	public static List<StoreBarrel> readFloatingSupplies(final ByteReader reader, final int end,
			final ShipState[] ships, final Routes salvage) {
		if(end - reader.position < 2) {
			throw new IllegalArgumentException("Floating supplies length");
		} else {
			int count = reader.readUnsignedByte();
			// Each supply is 19 bytes, and there can be at most 16.
			if(count <= 16 && end - reader.position >= 1 + count * 19) {
				if(count == 0) {
					return Collections.<StoreBarrel>emptyList();
				} else {
					ArrayList<StoreBarrel> supplies = new ArrayList<StoreBarrel>(count);

					for(int index = 0; index < count; ++index) {
						int id = reader.readUnsignedShort();
						int kind = reader.readUnsignedByte();
						float supplyX = readFloat(reader);
						float supplyY = readFloat(reader);
						int food = reader.readUnsignedByte();
						int water = reader.readUnsignedByte();
						int winchShipId = reader.readInt();
						int lineMode = reader.readUnsignedByte();
						int tension = reader.readUnsignedByte();
						// The id must be nonzero and the kind 1..3. There must be some food or
						// water, kind 2 may carry no water and kind 3 no food, and the floored
						// position must have ShipWorld.coverage 1.
						if(id == 0 || kind < 1 || kind > 3 || food + water == 0
								|| kind == 2 && water != 0 || kind == 3 && food != 0
								|| ShipWorld.coverage((int)Math.floor(supplyX),
										(int)Math.floor(supplyY)) != 1) {
							throw new IllegalArgumentException("Floating supplies bounds");
						}

						// A supply must be more than 2.0 away from every wreck tile's centre,
						// measured from x + 0.5 and y + 0.5.
						for(Road wreck : (List<Road>)salvage.roads) {
							if(Math.hypot(supplyX - wreck.x - 0.5F, supplyY - wreck.y - 0.5F) <= 2.0D) {
								throw new IllegalArgumentException("Floating supplies inside a wreck");
							}
						}

						// Ship id 0 marks a free-floating supply with no line. Otherwise the ship
						// must exist, the line mode must be 1 or 2, tension must be at most 100,
						// and the ship may not already have a salvage winch line.
						if(winchShipId == 0) {
							if(lineMode != 0 || tension != 0) {
								throw new IllegalArgumentException("Free floating supply line");
							}
						} else {
							boolean shipFound = false;

							for(ShipState ship : ships) {
								if(ship.hullHealth == winchShipId) {
									shipFound = true;
								}
							}

							if(!shipFound || lineMode < 1 || lineMode > 2 || tension > 100) {
								throw new IllegalArgumentException("Floating supply line bounds");
							}

							for(AccountState winchLine : (List<AccountState>)salvage.lanes) {
								if(winchLine.shipId == winchShipId) {
									throw new IllegalArgumentException("Winch already in use");
								}
							}
						}

						// Supply ids must be unique, and each winch ship can tow only one supply.
						for(StoreBarrel supply : supplies) {
							if(supply.modelId == id || winchShipId != 0 && supply.stackLimit == winchShipId) {
								throw new IllegalArgumentException("Duplicate floating supply or winch");
							}
						}

						supplies.add(new StoreBarrel(id, kind, supplyX, supplyY, food, water, winchShipId, lineMode,
								tension));
					}

					return supplies;
				}
			} else {
				throw new IllegalArgumentException("Floating supplies count/length");
			}
		}
	}

	/**
	 * One 8-byte entry per ship, in array order: an int id, a 12-bit stage field (two bits per
	 * section), a 6-bit repair mask and a selected-section byte.
	 */
	public static void readHullDamage(final ByteReader reader, final int end,
			final ShipState[] ships) {
		if(end - reader.position < 2) {
			throw new IllegalArgumentException("Hull damage length");
		} else {
			int count = reader.readUnsignedByte();
			if(count == ships.length && end - reader.position >= 1 + count * 8) {
				for(ShipState ship : ships) {
					int shipId = reader.readInt();
					int stages = reader.readUnsignedShort();
					int repairMask = reader.readUnsignedByte();
					int selected = reader.readUnsignedByte();
					if(shipId != ship.hullHealth || stages >>> 12 != 0 || repairMask >>> 6 != 0) {
						throw new IllegalArgumentException("Hull damage attachment");
					}

					int damagedMask = 0;

					// Two bits of damage stage per hull section.
					for(int section = 0; section < 6; ++section) {
						if((stages >>> section * 2 & 3) != 0) {
							damagedMask |= 1 << section;
						}
					}

					// Repair bits may not overlap damaged sections, and the number of damaged
					// sections must equal rudderLeft. For example, stages 0xC1 damages sections 0
					// and 3, giving a mask of 9 and a count of 2. The selected section is either
					// 255 or a damaged section.
					if((damagedMask & repairMask) != 0 || Integer.bitCount(damagedMask) != ship.rudderLeft
							|| selected != 255 && (selected >= 6 || (damagedMask & 1 << selected) == 0)) {
						throw new IllegalArgumentException("Hull damage bounds");
					}

					ship.slotBits = stages;
					ship.loadedMask = repairMask;
					// rank holds the selected section, with 255 stored as -1; decodeMaritime's
					// default of -1 remains only when this section is absent.
					ship.rank = selected == 255 ? -1 : selected;
				}

			} else {
				throw new IllegalArgumentException("Hull damage count");
			}
		}
	}

	public static void readShipLivery(final ByteReader reader, final int end,
			final ShipState[] ships) {
		// The check needs a count byte, 8 bytes per ship and the spare byte, and the count must
		// equal the number of ships.
		if(end - reader.position < 2 + ships.length * 8 || reader.readUnsignedByte() != ships.length) {
			throw new IllegalArgumentException("Ship livery count/length");
		} else {
			// Unlike the other per-ship sections, entries may come in any order and are matched by
			// id. The seen bitmask, whose bits fit because there are at most 8 ships, rejects a
			// ship listed twice.
			int seen = 0;

			for(int count = 0; count < ships.length; ++count) {
				int shipId = reader.readInt();
				int hull = reader.readUnsignedByte();
				int sails = reader.readUnsignedByte();
				int trim = reader.readUnsignedByte();
				int flags = reader.readUnsignedByte();
				int shipIndex;

				// Index of the ship with this id, or the array length if there is none.
				for(shipIndex = 0; shipIndex < ships.length && ships[shipIndex].hullHealth != shipId; ++shipIndex) {
				}

				// The hull, sail and trim codes must each be at most 4, and only flag bits 0 and 1
				// may be set.
				if(shipIndex == ships.length || (seen & 1 << shipIndex) != 0 || hull > 4 || sails > 4
						|| trim > 4 || (flags & ~3) != 0) {
					throw new IllegalArgumentException("Ship livery bounds");
				}

				ShipState ship = ships[shipIndex];
				// Flag bit 1 requires hullDamage 2.
				if((flags & 2) != 0 && ship.hullDamage != 2) {
					throw new IllegalArgumentException("Ship livery berth");
				}

				seen |= 1 << shipIndex;
				ship.cargoA = hull;
				ship.cargoB = sails;
				ship.cargoC = trim;
				ship.alertBits = flags;
			}

		}
	}

	/**
	 * The array size comes from ShipWorld.stationCount(crewTotal), but three 5-byte entries are
	 * always read, so the record layout stays fixed. Entries beyond the array must be all zero:
	 * with two columns, the third entry is read and must be empty.
	 */
	public static void readMasts(final ByteReader reader, final ShipState ship) {
		ship.decks = new MastSail[ShipWorld.stationCount(ship.crewTotal)];

		for(int index = 0; index < 3; ++index) {
			int setting = reader.readUnsignedByte();
			int trim = reader.readUnsignedByte();
			int reef = reader.readUnsignedByte();
			int wear = reader.readUnsignedByte();
			int crew = reader.readUnsignedByte();
			MastSail[] sails = ship.decks;
			if(index >= sails.length) {
				if((setting | trim | reef | wear | crew) != 0) {
					throw new IllegalArgumentException("Unused mast bounds");
				}
			} else {
				// The setting must be at most 3, trim, reef and wear at most 100, and crew at most
				// 5.
				if(setting > 3 || trim > 100 || reef > 100 || wear > 100 || crew > 5) {
					throw new IllegalArgumentException("Mast sail bounds");
				}

				sails[index] = new MastSail(setting, trim, reef, wear, crew);
			}
		}

	}

	public static Mast[] readProjectiles(final int end, final ByteReader reader) {
		int count = reader.readUnsignedByte();
		// Each projectile is 21 bytes: two ints, three floats and a kind byte. The entries must
		// end exactly at the record end, which is why this section is read last.
		if(count <= 128 && count * 21 + reader.position == end) {
			if(count == 0) {
				// An empty list returns the shared ShipWorld.NO_HARBORS array rather than a new
				// one.
				return ShipWorld.NO_HARBORS;
			} else {
				Mast[] projectiles = new Mast[count];

				for(int index = 0; index < count; ++index) {
					int id = reader.readInt();
					int ownerId = reader.readInt();
					float x = readFloat(reader);
					float y = readFloat(reader);
					float height = readFloat(reader);
					int kind = reader.readUnsignedByte();
					// Id and owner must both be positive, the kind at most 2 and the height 0..8,
					// and the floored position must lie in coastal bounds.
					if(id > 0 && ownerId > 0 && kind <= 2 && height >= 0.0F && height <= 8.0F
							&& ShipWorld.inCoastalArea((int)Math.floor(x),
							(int)Math.floor(y))) {
						for(int previous = 0; previous < index; ++previous) {
							if(projectiles[previous].slot == id) {
								throw new IllegalArgumentException("Duplicate projectile");
							}
						}

						projectiles[index] = new Mast(id, ownerId, x, y, height, kind);
					} else {
						throw new IllegalArgumentException("Projectile bounds");
					}
				}

				return projectiles;
			}
		} else {
			throw new IllegalArgumentException("Projectile count/length");
		}
	}

	public static ItemState readProvisions(final ByteReader reader, final int end,
			final ShipState[] ships, final EntityInfo[] actors, final int localActorId) {
		// Minimum size when there are no ships or carriers: the count byte, the carrier count
		// byte, the 9-byte order block and the spare byte, plus one byte more.
		if(end - reader.position < 12) {
			throw new IllegalArgumentException("Ship provisions length");
		} else {
			int count = reader.readUnsignedByte();
			if(count == ships.length && end - reader.position >= 11 + count * 6) {
				for(ShipState ship : ships) {
					int shipId = reader.readInt();
					int rations = reader.readUnsignedByte();
					int capacity = reader.readUnsignedByte();
					// Each ship entry is 6 bytes, in array order. The capacity must match
					// RATION_SIZES for the ship's crewTotal and the rations may not exceed it; the
					// two values are stored in turnIndex and fireTimer.
					if(shipId != ship.hullHealth || capacity != RATION_SIZES[ship.crewTotal] || rations > capacity) {
						throw new IllegalArgumentException("Ship ration bounds");
					}

					ship.turnIndex = rations;
					ship.fireTimer = capacity;
				}

				int carrierCount = reader.readUnsignedByte();
				// Each carrier entry is 3 bytes. There can be at most 32 carriers and no more than
				// there are actors.
				if(carrierCount <= 32 && carrierCount <= actors.length
						&& end - reader.position >= 10 + carrierCount * 3) {
					for(int index = 0; index < carrierCount; ++index) {
						int actorId = reader.readUnsignedShort();
						int carried = reader.readUnsignedByte();
						EntityInfo carrier = findActor(actors, actorId);
						// The carrier must be afloat and must not have been given a provision yet,
						// so an actor listed twice fails on its second entry. The amount carried
						// must be 1..4.
						if(!ShipWorld.isAfloat(carrier) || carrier.provision != 0 || carried < 1
								|| carried > 4) {
							throw new IllegalArgumentException("Provision carrier attachment");
						}

						carrier.provision = carried;
					}

					int mode = reader.readUnsignedByte();
					int modeFlag = reader.readUnsignedByte();
					int kind = reader.readUnsignedByte();
					int barrels = reader.readUnsignedByte();
					int crates = reader.readUnsignedByte();
					int casks = reader.readUnsignedByte();
					int cost = reader.readUnsignedShort();
					int flags = reader.readUnsignedByte();
					EntityInfo local = findActor(actors, localActorId);
					// The mode must be 0..2 and modeFlag 0 or 1, and modeFlag may be set only when
					// the mode is nonzero. A nonzero mode requires that there is no local actor,
					// and only the low four flag bits may be set.
					if(mode <= 2 && (modeFlag & ~1) == 0 && (mode != 0 || modeFlag == 0)
							&& (mode == 0 || local == null) && (flags & ~0xf) == 0) {
						boolean valid;
						// Kind 0 means no order and every amount must be zero. Kind 1 limits each
						// amount and costs nothing. Kinds 2, 3 and 4 allow a single good, priced
						// at 5, 10 and 4 each, so kind 2 with 3 barrels must cost 15. Other kinds,
						// and an order with nothing in it, fail.
						if(kind == 0) {
							valid = (barrels | crates | casks | cost) == 0;
						} else {
							int goods = barrels | crates;
							if((goods | casks) == 0) {
								valid = false;
							} else if(kind == 1) {
								valid = barrels <= 8 && crates <= 3 && casks <= 4 && cost == 0;
							} else if(kind == 2) {
								valid = barrels <= 12 && (crates | casks) == 0 && cost == barrels * 5;
							} else if(kind == 3) {
								valid = crates <= 6 && (barrels | casks) == 0 && cost == crates * 10;
							} else {
								valid = kind == 4 && casks <= 10 && goods == 0 && cost == casks * 4;
							}
						}

						if(valid) {
							// Bits 0, 1 and 3 need a local actor in role 3. Since a nonzero mode
							// needs no local actor, those bits can only appear with mode 0. Bits 0
							// and 2 need a kind. Bit 1 needs bit 3, and an afloat local actor's
							// provision must equal the kind.
							if((flags & 0xb) != 0 && (local == null || local.role != 3)
									|| (flags & 5) != 0 && kind == 0
									|| (flags & 2) != 0 && (flags & 8) == 0
									|| ShipWorld.isAfloat(local) && local.provision != kind) {
								throw new IllegalArgumentException("Private provisions attachment");
							}

							return new ItemState(mode, modeFlag, kind, barrels, crates, casks, cost,
									flags);
						}
					}

					// Reached when the header checks fail or the kind table gives false.
					throw new IllegalArgumentException("Private provisions bounds");
				} else {
					throw new IllegalArgumentException("Provision carriers count");
				}
			} else {
				throw new IllegalArgumentException("Ship provisions count");
			}
		}
	}

	public static Chart readReefbackChest(final ByteReader reader, final int end,
			final EntityInfo[] actors, final int localActorId, final Reefback[] reefbacks, final boolean enabled) {
		// Each chest entry is 4 bytes. The three extra bytes are the hold byte, the stowed byte
		// and the spare byte.
		if(end - reader.position < 4) {
			throw new IllegalArgumentException("Reefback chest length");
		} else {
			int count = reader.readUnsignedByte();
			if(count <= 2 && end - reader.position >= 3 + count * 4) {
				EntityInfo local = findActor(actors, localActorId);
				// diving means a role 1 local actor not assigned to a dive site, and inCabin means
				// a role 3 local actor. Both are false when there is no local actor.
				boolean diving = local != null && local.role == 1 && local.diveSite == 0;
				boolean inCabin = local != null && local.role == 3;
				MapMarker[] chests = new MapMarker[count];
				int seen = 0;

				for(int index = 0; index < count; ++index) {
					int reefbackIndex = reader.readUnsignedByte();
					int holderId = reader.readUnsignedShort();
					int action = reader.readUnsignedByte();
					Reefback reefback = null;

					for(Reefback candidate : reefbacks) {
						// Only a surfaced reefback (state 4) with this index can own a chest.
						// Because readReefbacks accepts indices 0 and 1 only, the seen shift
						// always stays within low bits.
						if(candidate.species == reefbackIndex && candidate.stage == 4) {
							reefback = candidate;
						}
					}

					// Holder 65535 means no holder; any other holder id must be below 2048.
					boolean unheld = holderId == 65535;
					if(reefback == null || (seen & 1 << reefbackIndex) != 0
							|| !unheld && holderId >= 2048) {
						throw new IllegalArgumentException("Reefback chest bounds");
					}

					// The allowed action bits depend on the local actor. A diver next to an unheld
					// chest of an empty reefback may use bits 0 and 3 (mask 9). A diving holder
					// may use bit 1, and a cabin holder on the reefback's ship may use bit 2.
					int allowed = 0;
					if(diving && unheld && reefback.extra == 0) {
						allowed = 9;
					} else if(holderId == localActorId) {
						if(diving) {
							allowed = 2;
						} else if(inCabin && local.shipId == reefback.variant) {
							allowed = 4;
						}
					}

					// The action must lie inside the allowed set and set at most one bit, so a
					// diver sending 9 fails while sending 8 passes.
					if((~allowed & action) == 0 && Integer.bitCount(action) <= 1) {
						chests[index] = new MapMarker(reefbackIndex, holderId, action);
						seen |= 1 << reefbackIndex;
					} else {
						throw new IllegalArgumentException("Reefback chest action recipient");
					}
				}

				int hold = reader.readUnsignedByte();
				int stowed = reader.readUnsignedByte();
				// When the snapshot is disabled, the count, hold and stowed values must all be
				// zero. A nonzero hold needs an afloat local actor. stowed may be 1 only for a
				// cabin actor with a nonzero hold, which is why Chart.EMPTY can ignore stowed.
				if((enabled || (count | hold | stowed) == 0) && hold <= 3
						&& (hold <= 0 || ShipWorld.isAfloat(local)) && stowed <= 1
						&& (stowed != 1 || inCabin && hold != 0)) {
					return (count | hold) == 0
							? Chart.EMPTY
							: new Chart(chests, hold, stowed != 0);
				} else {
					throw new IllegalArgumentException("Reefback chest hold");
				}
			} else {
				throw new IllegalArgumentException("Reefback chest count");
			}
		}
	}

	public static Reefback[] readReefbacks(final ByteReader reader, final int end,
			final EntityInfo[] actors, final int localActorId) {
		if(end - reader.position < 2) {
			throw new IllegalArgumentException("Reefback length");
		} else {
			int count = reader.readUnsignedByte();
			// Each reefback is 21 bytes: the index byte, an int ship id, three floats and four
			// bytes. There can be at most two.
			if(count <= 2 && end - reader.position >= 1 + count * 21) {
				if(count == 0) {
					return ShipWorld.routes;
				} else {
					EntityInfo local = findActor(actors, localActorId);
					Reefback[] reefbacks = new Reefback[count];
					int seen = 0;

					for(int index = 0; index < count; ++index) {
						int reefbackIndex = reader.readUnsignedByte();
						int shipId = reader.readInt();
						float x = readFloat(reader);
						float y = readFloat(reader);
						float angle = readFloat(reader);
						int state = reader.readUnsignedByte();
						int health = reader.readUnsignedByte();
						int action = reader.readUnsignedByte();
						int load = reader.readUnsignedByte();
						boolean surfaced = state == 4;
						// The index must be 0 or 1 and unique, and the angle within ±π. State 0
						// must come exactly with ship id 0. A surfaced reefback may have a load of
						// up to 202, and for any other state the load must be nonzero exactly when
						// the state is 2.
						if(reefbackIndex >= 2 || (seen & 1 << reefbackIndex) != 0 || shipId < 0
								|| !ShipWorld.inCoastalArea((int)Math.floor(x),
										(int)Math.floor(y)) || Math.abs(angle) > 3.1415927F
								|| state > 4 || health > 100 || (state == 0)
										!= (shipId == 0)
								|| surfaced && load > 202 || !surfaced
										&& (state == 2)
												!= (load != 0)) {
							throw new IllegalArgumentException("Reefback bounds");
						}

						// State 0 allows action bit 0, a surfaced reefback with no load allows bit
						// 2, a loaded surfaced reefback allows none, and states 1..3 allow bit 1.
						int allowed = state == 0
								? 1
								: (surfaced ? (load == 0 ? 4 : 0) : 2);
						if((~allowed & action) == 0) {
							if(action != 0) {
								if(local == null) {
									throw new IllegalArgumentException("Reefback action recipient");
								}

								// Any action needs a local actor in role 0 on the reefback's ship;
								// ship id 0 skips the ship match. Action 2 needs station 3 or 4,
								// and action 4 needs station 9. For example, a surfaced, empty
								// reefback with action 4 passes for a role 0 actor at station 9 on
								// the same ship.
								if(local.role != 0 || shipId != 0 && local.shipId != shipId
										|| action == 2 && !isCrewRole(local.station)
										|| action == 4 && local.station != 9) {
									throw new IllegalArgumentException("Reefback action recipient");
								}
							}

							reefbacks[index] = new Reefback(x, y, angle, reefbackIndex, shipId, state,
									health, action, load);
							seen |= 1 << reefbackIndex;
						} else {
							throw new IllegalArgumentException("Reefback action recipient");
						}
					}

					return reefbacks;
				}
			} else {
				throw new IllegalArgumentException("Reefback count");
			}
		}
	}

	public static Routes readSalvage(final ByteReader reader, final int end,
			final ShipState[] ships, final EntityInfo[] actors, final int localActorId) {
		// Needs at least the wreck count, the line count, the hold flag and the spare byte.
		if(end - reader.position < 4) {
			throw new IllegalArgumentException("Salvage length");
		} else {
			int wreckCount = reader.readUnsignedByte();
			if(wreckCount <= 2) {
				Road[] wrecks = new Road[wreckCount];

				for(int index = 0; index < wreckCount; ++index) {
					// The 9 bytes are the 6-byte wreck header plus the line count, the hold flag
					// and the spare byte. After the crate count is known, the check is repeated
					// with 5 bytes per crate.
					if(end - reader.position < 9) {
						throw new IllegalArgumentException("Wreck length");
					}

					int wreckId = reader.readUnsignedByte();
					int wreckX = reader.readUnsignedShort();
					int wreckY = reader.readUnsignedShort();
					int crateCount = reader.readUnsignedByte();
					// Wreck ids must be 1 or 2, which keeps readWreckDives' three-slot lookup in
					// range. There can be at most three crates, each on a coastal tile with a kind
					// of at most 2.
					if(wreckId == 0 || wreckId > 2 || !ShipWorld.inCoastalArea(wreckX, wreckY) || crateCount > 3
							|| end - reader.position < crateCount * 5 + 3) {
						throw new IllegalArgumentException("Wreck bounds");
					}

					for(int previous = 0; previous < index; ++previous) {
						if(wrecks[previous].id == wreckId) {
							throw new IllegalArgumentException("Duplicate wreck");
						}
					}

					TerrainLayer[] crates = new TerrainLayer[crateCount];

					for(int crateIndex = 0; crateIndex < crateCount; ++crateIndex) {
						int crateX = reader.readUnsignedShort();
						int crateY = reader.readUnsignedShort();
						int crateKind = reader.readUnsignedByte();
						if(!ShipWorld.inCoastalArea(crateX, crateY) || crateKind > 2) {
							throw new IllegalArgumentException("Wreck crate bounds");
						}

						crates[crateIndex] = new TerrainLayer(crateX, crateY, crateKind);
					}

					wrecks[index] = new Road(wreckId, wreckX, wreckY, crates);
				}

				int lineCount = reader.readUnsignedByte();
				// Each winch line is 8 bytes. There can be at most 8, and the two extra bytes are
				// the hold flag and the spare byte.
				if(lineCount <= 8 && end - reader.position >= 2 + lineCount * 8) {
					AccountState[] winchLines = new AccountState[lineCount];

					for(int index = 0; index < lineCount; ++index) {
						int shipId = reader.readInt();
						int wreckId = reader.readUnsignedByte();
						int crateIndex = reader.readUnsignedByte();
						int mode = reader.readUnsignedByte();
						int tension = reader.readUnsignedByte();
						ShipState ship = null;

						for(ShipState candidate : ships) {
							if(candidate.hullHealth == shipId) {
								ship = candidate;
							}
						}

						Road wreck = null;

						for(int wreckIndex = 0; wreckIndex < wreckCount; ++wreckIndex) {
							Road candidate = wrecks[wreckIndex];
							if(candidate.id == wreckId) {
								wreck = candidate;
							}
						}

						// The ship and the wreck must exist, and wreck.findCrate must return a
						// crate for the index. The mode must be 1 or 2 and tension at most 100.
						if(ship == null || wreck == null || wreck.findCrate(crateIndex) == null
								|| mode < 1 || mode > 2 || tension > 100) {
							throw new IllegalArgumentException("Winch line bounds");
						}

						// Each ship can have one winch line, and each crate of a wreck can carry
						// one line.
						for(int previous = 0; previous < index; ++previous) {
							AccountState other = winchLines[previous];
							if(other.shipId == shipId || other.wreckId == wreckId && other.crateIndex == crateIndex) {
								throw new IllegalArgumentException("Duplicate winch line");
							}
						}

						winchLines[index] = new AccountState(shipId, wreckId, crateIndex, mode, tension);
					}

					MapMarker hold;
					switch(reader.readUnsignedByte()) {
						case 0:
							hold = null;
							break;
						case 1:
							// The 6-byte hold body plus the spare byte.
							if(end - reader.position < 7) {
								throw new IllegalArgumentException("Salvage hold length");
							}

							int shipId = reader.readInt();
							int holdCount = reader.readUnsignedByte();
							int holdFlags = reader.readUnsignedByte();
							EntityInfo local = null;

							for(EntityInfo actor : actors) {
								if(actor.id == localActorId) {
									local = actor;
								}
							}

							// The local actor must be afloat on the hold's ship. The hold count
							// must be at most 3, and flag bit 0 needs role 3.
							if(ShipWorld.isAfloat(local) && local.shipId == shipId && holdCount <= 3 && (holdFlags & ~3) == 0
									&& ((holdFlags & 1) == 0 || local.role == 3)) {
								hold = new MapMarker(shipId, holdCount, holdFlags);
							} else {
								throw new IllegalArgumentException("Salvage hold bounds");
							}
							break;
						default:
							throw new IllegalArgumentException("Salvage hold flag");
					}

					return new Routes(wrecks, winchLines, hold);
				} else {
					throw new IllegalArgumentException("Winch line count");
				}
			} else {
				throw new IllegalArgumentException("Wreck count");
			}
		}
	}

	public static PortSet readShoreRings(final ByteReader reader, final int end,
			final ShipState[] ships, final EntityInfo local) {
		if(end - reader.position < 3) {
			throw new IllegalArgumentException("Shore ring length");
		} else {
			int ringCount = reader.readUnsignedByte();
			// Each ring is 10 bytes: an index byte, two floats and a held byte. There can be at
			// most 8, and the two extra bytes are the line count and the spare byte.
			if(ringCount <= 8 && end - reader.position >= 2 + ringCount * 10) {
				// Only a role 0 local actor at station 9 can hold a ring. local is null when the
				// snapshot is disabled, so a held ring then fails.
				boolean canHold = local != null && local.role == 0 && local.station == 9;
				ModelEntry[] rings = new ModelEntry[ringCount];
				int seen = 0;
				boolean anyHeld = false;

				for(int index = 0; index < ringCount; ++index) {
					int ringIndex = reader.readUnsignedByte();
					float x = readFloat(reader);
					float y = readFloat(reader);
					int held = reader.readUnsignedByte();
					// Ring indices must be below 8 and unique, tracked in the seen bitmask, and
					// held must be 0 or 1.
					if(ringIndex >= 8 || (seen & 1 << ringIndex) != 0
							|| !ShipWorld.inCoastalArea((int)Math.floor(x),
									(int)Math.floor(y)) || held > 1
							|| held == 1 && !canHold) {
						throw new IllegalArgumentException("Shore ring bounds");
					}

					rings[index] = new ModelEntry(ringIndex, x, y, held == 1);
					seen |= 1 << ringIndex;
					anyHeld |= held == 1;
				}

				int lineCount = reader.readUnsignedByte();
				// Each line is 7 bytes: an int ship id and three bytes.
				if(lineCount <= 8 && end - reader.position >= 1 + lineCount * 7) {
					Rect[] lines = new Rect[lineCount];

					for(int index = 0; index < lineCount; ++index) {
						int shipId = reader.readInt();
						int ringIndex = reader.readUnsignedByte();
						int mode = reader.readUnsignedByte();
						int tension = reader.readUnsignedByte();
						boolean shipFound = false;

						for(ShipState ship : ships) {
							if(ship.hullHealth == shipId) {
								shipFound = true;
							}
						}

						// The ship must exist and the ring must have been listed above. The mode
						// must be 1..3 and tension at most 100. While a ring is held, the local
						// actor's own ship may not have a line; anyHeld implies that local is
						// non-null, so reading local.shipId there is valid.
						if(!shipFound || ringIndex >= 8 || (1 << ringIndex & seen) == 0
								|| mode < 1 || mode > 3 || tension > 100 || anyHeld
								&& shipId == local.shipId) {
							throw new IllegalArgumentException("Shore ring line bounds");
						}

						// Each ship can have at most one shore-ring line.
						for(int previous = 0; previous < index; ++previous) {
							if(lines[previous].start == shipId) {
								throw new IllegalArgumentException("Duplicate shore ring line");
							}
						}

						lines[index] = new Rect(shipId, ringIndex, mode, tension, (byte)0);
					}

					return new PortSet(rings, lines);
				} else {
					throw new IllegalArgumentException("Shore ring line count");
				}
			} else {
				throw new IllegalArgumentException("Shore ring count");
			}
		}
	}
}
