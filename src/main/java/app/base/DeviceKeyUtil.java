/*
 * Static helpers with no shared state. Most are switch tables that turn small 1-based codes into
 * labels, sizes, scales and identifiers; a few are arithmetic, list and map helpers. Tables whose
 * default is throw null reject an unlisted code with NullPointerException, while the describe
 * methods that default to the string "null" never throw. claimIfEmpty and releaseIfCurrent
 * together keep at most one PendingRequest in an AtomicReference slot: a request is claimed only
 * into an empty slot and cleared only by the request that holds it. isEligibleForDelivery reads a
 * widget's option arrays and uses getUnitSize to decide which slot values pass.
 */
package app.base;

import app.journal.GridPosition;
import app.journal.TaggedIcon;
import app.journal.Widget;
import app.lookup.ResultKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

public abstract class DeviceKeyUtil {

	/**
	 * Computes (a + b) * c + d with wrapping int arithmetic; for example (1, 2, 3, 4) gives 13.
	 */
	public static int mixHash(int a, int b, int c, int d) {
		return (a + b) * c + d;
	}

	/**
	 * Clears the slot only if it still holds value, compared by reference, and reports whether
	 * this call did the clearing. A replaced or already released request leaves the slot untouched
	 * and gets false.
	 */
	public static boolean releaseIfCurrent(AtomicReference<PendingRequest> current, PendingRequest value) {
		while (true) {
			if (current.compareAndSet(value, null))
				return true;
			// compareAndSet is the strong form, so the loop repeats only when the slot changed
			// away from value and back again between the two reads.
			if (current.get() != value)
				return false;
		}
	}

	/**
	 * Unlisted steps, including 0, throw NullPointerException through throw null.
	 */
	public static String describeSignInStep(int step) {
		return switch (step) {
		case 1 -> "SIGN_IN";
		case 2 -> "RESTORING";
		case 3 -> "PAIRING";
		case 4 -> "ACCOUNTS";
		case 5 -> "OTHER";
		default -> throw null;
		};
	}

	/**
	 * Maps exact, case-sensitive rank names to 1 through 7 in ladder order, with PLAYER as 1 and
	 * SERVER_ADMIN as 7. A null name throws NullPointerException, and any other spelling throws
	 * IllegalArgumentException whose message ends with the name.
	 */
	public static int parseStaffRank(final String name) {
		if (name == null) {
			throw new NullPointerException("Name is null");
		} else if (!name.equals("PLAYER")) {
			if (!name.equals("HELPER")) {
				if (!name.equals("MODERATOR")) {
					if (!name.equals("PLAYER_ADMIN")) {
						if (!name.equals("GAME_ADMIN")) {
							if (!name.equals("GAME_MANAGER")) {
								if (name.equals("SERVER_ADMIN")) {
									return 7;
								} else {
									throw new IllegalArgumentException("No enum constant com.alrevia.obmedex.client.model.StaffRanks."
											.concat(name));
								}
							} else {
								return 6;
							}
						} else {
							return 5;
						}
					} else {
						return 4;
					}
				} else {
					return 3;
				}
			} else {
				return 2;
			}
		} else {
			return 1;
		}
	}

	/**
	 * Lenient front end for parseStaffRank: " game-admin " is trimmed, upper-cased and has hyphens
	 * and spaces turned into underscores, giving GAME_ADMIN and rank 5. Null, blank or unmatched
	 * input falls back to 1, the PLAYER rank.
	 */
	public static int parseStaffRankOrDefault(String value) {
		if (value == null || value.trim().isEmpty())
			return 1;
		String normalized = value.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
		try {
			return DeviceKeyUtil.parseStaffRank(normalized);
		} catch (IllegalArgumentException ignored) {
			return 1;
		}
	}

	/**
	 * Walks by code point, so a surrogate pair counts as one character. The empty string counts as
	 * blank, and a null text throws NullPointerException at length().
	 */
	public static boolean isBlank(String text) {
		for (int i = 0; i < text.length();) {
			int codePoint = text.codePointAt(i);
			if (!Character.isWhitespace(codePoint))
				return false;
			i += Character.charCount(codePoint);
		}
		return true;
	}

	/**
	 * Kinds 1 to 6 return -1, which isEligibleForDelivery reads as having no unit size, so it
	 * accepts any positive slot for them; other kinds need slot 1 there. Unlisted kinds throw
	 * NullPointerException.
	 */
	public static int getUnitSize(int kind) {
		return switch (kind) {
		case 1, 2, 3, 4, 5, 6 -> -1;
		case 7 -> 2;
		case 8 -> 12;
		case 9 -> 2;
		case 10 -> 12;
		case 11 -> 2;
		case 12 -> 0;
		default -> throw null;
		};
	}

	/**
	 * Returns an element of the array from Enums.values(9), offset by 10, for indexes from 11 up to the
	 * array length plus 9, and 1 otherwise. Index 11 reads element 1, so element 0 is never
	 * returned. Enums.values(9) is called twice per in-range lookup.
	 */
	public static int getDefaultValue(int index) {
		int value = 1;
		if (index >= 11 && index < Enums.values(9).length + 10) {
			value = Enums.values(9)[index - 10];
		}

		return value;
	}

	/**
	 * The level tables here and in getDurationSeconds, getBackgroundColor, getAlphaScale and
	 * getSizeScale all take levels 1 to 3 and reject any other level with NullPointerException.
	 */
	public static float getScaleFactor(int level) {
		return switch (level) {
		case 1 -> 1.0F;
		case 2 -> 1.65F;
		case 3 -> 1.45F;
		default -> throw null;
		};
	}

	public static int getDurationSeconds(int level) {
		return switch (level) {
		case 1 -> 30;
		case 2 -> 60;
		case 3 -> 46;
		default -> throw null;
		};
	}

	/**
	 * Theme 1 returns fallbackColor unchanged. For themes 2 and 3, slots 0, 3, 4, 11 and 17 get
	 * the theme's base value, slots 1, 2, 7 and 8 a second value, and every other slot a third.
	 * Theme 2 also maps slots 6, 9, 14 and 16 to its base value; for example, theme 3 with slot 5
	 * gives 13216330. Any theme other than 1 to 3 throws NullPointerException.
	 */
	public static final int pickColor(int theme, int slot, int fallbackColor) {
		if (theme == 1)
			return fallbackColor;
		int baseColor;
		switch (theme) {
		case 1:
			baseColor = 3168358;
			break;
		case 2:
			baseColor = 2710406;
			break;
		case 3:
			baseColor = 7169329;
			break;
		default:
			throw null;
		}

		if (slot == 0 || slot == 3 || slot == 4 || slot == 11 || slot == 17)
			return baseColor;

		if (slot == 1 || slot == 2 || slot == 7 || slot == 8) {
			switch (theme) {
			case 1:
				return 13880234;
			case 2:
				return 16375700;
			case 3:
				return 15390873;
			default:
				throw null;
			}
		}

		if (theme == 2 && (slot == 6 || slot == 9 || slot == 14 || slot == 16))
			return baseColor;

		switch (theme) {
		case 1:
			return 9223604;
		case 2:
			return 15841097;
		case 3:
			return 13216330;
		default:
			throw null;
		}
	}

	public static String describeFilter(int value) {
		return switch (value) {
		case 1 -> "All";
		case 2 -> "Unvisited";
		case 3 -> "Visited";
		default -> throw null;
		};
	}

	/**
	 * Unlisted codes return the four-letter string "null" rather than a null reference.
	 * describeValueKind, describeRenderApi, describeSurfaceType, describeSource, describeLocation
	 * and jsonTokenName do the same.
	 */
	public static String describeFailure(int failure) {
		return switch (failure) {
		case 1 -> "CANCELED";
		case 2 -> "TIMED_OUT";
		case 3 -> "WORKER_FAILED";
		case 4 -> "INSTALL_FAILED";
		case 5 -> "SUBMISSION_REJECTED";
		default -> "null";
		};
	}

	public static String getDoTag(int index) {
		return switch (index) {
		case 1 -> "";
		case 2 -> "@do1@";
		case 3 -> "@do2@";
		case 4 -> "@do3@";
		case 5 -> "@do4@";
		case 6 -> "@do5@";
		case 7 -> "@do6@";
		case 8 -> "@do7@";
		case 9 -> "@do8@";
		default -> throw null;
		};
	}

	/**
	 * Integer division truncates toward zero: (25, 5, 4, 1) gives 20 / 4 + 1 = 6, while (2, 5, 4,
	 * 1) gives -3 / 4 + 1 = 1. A zero divisor throws ArithmeticException.
	 */
	public static int scaleOffset(int value, int offset, int divisor, int base) {
		return (value - offset) / divisor + base;
	}

	/**
	 * Multiplies, rotates left by distance, then multiplies again, all with wrapping long
	 * arithmetic; Long.rotateLeft uses only the low six bits of distance.
	 */
	public static long mixBits(int distance, long value, long multiplier, long factor) {
		return Long.rotateLeft(value * multiplier, distance) * factor;
	}

	/**
	 * Floor division keeps negative bit indexes in the byte below: 9 gives 1, and -1 gives -1
	 * rather than 0.
	 */
	public static long toByteIndex(long bitIndex) {
		return Math.floorDiv(bitIndex, 8L);
	}

	/**
	 * The position of cell index in a row or column: each step is size plus spacing, from origin;
	 * (8, 32, 2, 78) gives 78 + 2 * 40 = 158.
	 */
	public static int gridOffset(int spacing, int size, int index, int origin) {
		return (spacing + size) * index + origin;
	}

	/**
	 * StringBuilder.append writes a null argument as the text null.
	 */
	public static String concat3(String first, String second, String third) {
		StringBuilder builder = new StringBuilder();
		builder.append(first);
		builder.append(second);
		builder.append(third);
		return builder.toString();
	}

	/**
	 * Builds a read-only list in argument order; a null argument throws NullPointerException
	 * before any list is returned. tripleAsList and quadAsList follow the same pattern.
	 */
	public static List pairAsList(TaggedIcon first, TaggedIcon second) {
		Object[] items = {first, second};
		ArrayList list = new ArrayList<>(2);
		for (Object item : items) {
			Objects.requireNonNull(item);
			list.add(item);
		}

		return Collections.unmodifiableList(list);
	}

	public static List tripleAsList(TaggedIcon first, TaggedIcon second, TaggedIcon third) {
		Object[] items = {first, second, third};
		ArrayList list = new ArrayList<>(3);
		for (Object item : items) {
			Objects.requireNonNull(item);
			list.add(item);
		}

		return Collections.unmodifiableList(list);
	}

	public static List quadAsList(TaggedIcon first, TaggedIcon second, TaggedIcon third, TaggedIcon fourth) {
		Object[] items = {first, second, third, fourth};
		ArrayList list = new ArrayList<>(4);
		for (Object item : items) {
			Objects.requireNonNull(item);
			list.add(item);
		}

		return Collections.unmodifiableList(list);
	}

	public static String describeValueKind(int value) {
		return switch (value) {
		case 1 -> "object";
		case 2 -> "array";
		case 3 -> "stringValue";
		case 4 -> "doubleValue";
		case 5 -> "longValue";
		case 6 -> "booleanValue";
		case 7 -> "nullValue";
		default -> "null";
		};
	}

	/**
	 * Stores value under key, then returns a fresh ResultKey built from idx and subIdx that is not
	 * itself put into the map.
	 */
	public static ResultKey putAndCreate(HashMap map, ResultKey key, Integer value, int idx, int subIdx) {
		map.put(key, value);
		return new ResultKey(idx, subIdx);
	}

	public static String describeRenderApi(int api) {
		return switch (api) {
		case 1 -> "OpenGL";
		case 2 -> "GLES";
		case 3 -> "WebGL";
		case 4 -> "NONE";
		default -> "null";
		};
	}

	/**
	 * Passes only for null and throws ClassCastException for any object.
	 */
	public static void requireNull(Object x) {
		if (x != null) throw new ClassCastException();
	}

	/**
	 * Maps key to a new GridPosition(x, y), replacing any earlier entry for that key.
	 */
	public static void putPair(int x, int y, HashMap map, Integer key) {
		map.put(key, new GridPosition(x, y));
	}

	/**
	 * Reads entry optionId from the widget's itemIds and itemAmounts. It accepts when the stored
	 * id minus one falls in the kind's inclusive range, sits on the kind's step from the lower
	 * bound, and the slot passes the unit-size test. Kind 0 throws; a null widget, a missing array
	 * or an out-of-range optionId returns false.
	 */
	public static boolean isEligibleForDelivery(int kind, int optionId, Widget optionsWidget) {
		if (kind == 0)
			throw null;
		if (optionsWidget != null && optionsWidget.itemIds != null && optionsWidget.itemAmounts != null && optionId >= 0
				&& optionId < optionsWidget.itemIds.length && optionId < optionsWidget.itemAmounts.length) {
			int discoveryId = optionsWidget.itemIds[optionId] - 1;
			int discoverySlot = optionsWidget.itemAmounts[optionId];
			int upperBound;
			int lowerBound;
			switch (kind) {
			case 1:
				upperBound = 8007;
				lowerBound = 8007;
				break;
			case 2:
				upperBound = 8008;
				lowerBound = 8008;
				break;
			case 3:
				upperBound = 8009;
				lowerBound = 8009;
				break;
			case 4:
				upperBound = 8010;
				lowerBound = 8010;
				break;
			case 5:
				upperBound = 8011;
				lowerBound = 8011;
				break;
			case 6:
				upperBound = 10972;
				lowerBound = 10972;
				break;
			case 7:
				upperBound = 1712;
				lowerBound = 1706;
				break;
			case 8:
				upperBound = 2566;
				lowerBound = 2556;
				break;
			case 9:
				upperBound = 3867;
				lowerBound = 3853;
				break;
			case 10:
				upperBound = 15402;
				lowerBound = 15398;
				break;
			case 11:
				upperBound = 11673;
				lowerBound = 11666;
				break;
			case 12:
				upperBound = 19747;
				lowerBound = 19747;
				break;
			default:
				throw null;
			}
			// Example: kind 7 covers 1706 to 1712 with step 2. A stored id of 1709 gives 1708,
			// offset 2, which passes; a stored id of 1710 gives offset 3, which fails. Kind 7 has
			// unit size 2, so the slot must then be exactly 1.
			if (discoveryId < lowerBound || discoveryId > upperBound) {
				return false;
			}
			int offset = discoveryId - lowerBound;
			int step;
			// Kinds 7, 8 and 9 accept only every other id in their range.
			switch (kind) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 10:
			case 11:
			case 12:
				step = 1;
				break;
			case 7:
			case 8:
			case 9:
				step = 2;
				break;
			default:
				throw null;
			}
			if (offset % step == 0) {
				// Kinds without a unit size accept any positive slot; the others need slot 1.
				if (DeviceKeyUtil.getUnitSize(kind) < 0) {
					return discoverySlot > 0;
				}
				return discoverySlot == 1;
			}
			return false;
		}
		return false;
	}

	public static int getBackgroundColor(int level) {
		return switch (level) {
		case 1 -> 0;
		case 2 -> 16766349;
		case 3 -> 9622957;
		default -> throw null;
		};
	}

	/**
	 * These codes match getNotificationId for kinds 1 to 6 and 12 but differ for 7 to 11. Request
	 * codes there run 59806, 59810 and so on in steps of 4, while notification ids run 59809,
	 * 59813, so the two tables are not interchangeable.
	 */
	public static int getRequestCode(int kind) {
		return switch (kind) {
		case 1 -> 59800;
		case 2 -> 59801;
		case 3 -> 59802;
		case 4 -> 59803;
		case 5 -> 59804;
		case 6 -> 59805;
		case 7 -> 59806;
		case 8 -> 59810;
		case 9 -> 59814;
		case 10 -> 59818;
		case 11 -> 59822;
		case 12 -> 59826;
		default -> throw null;
		};
	}

	public static String describeSurfaceType(int type) {
		return switch (type) {
		case 1 -> "FLOOR";
		case 2 -> "STATIC_AREA";
		case 3 -> "MODEL";
		case 4 -> "WATER";
		case 5 -> "TEXTURE";
		case 6 -> "UNKNOWN";
		default -> "null";
		};
	}

	public static int getNotificationId(int kind) {
		return switch (kind) {
		case 1 -> 59800;
		case 2 -> 59801;
		case 3 -> 59802;
		case 4 -> 59803;
		case 5 -> 59804;
		case 6 -> 59805;
		case 7 -> 59809;
		case 8 -> 59813;
		case 9 -> 59817;
		case 10 -> 59821;
		case 11 -> 59825;
		case 12 -> 59826;
		default -> throw null;
		};
	}

	/**
	 * Installs value only into an empty slot and reports whether this call did so. If another
	 * request already holds the slot, it returns false and leaves the slot alone; the loop repeats
	 * only if the slot was filled and emptied again between the two reads.
	 */
	public static boolean claimIfEmpty(AtomicReference<PendingRequest> current, PendingRequest value) {
		while (true) {
			if (current.compareAndSet(null, value))
				return true;
			if (current.get() != null)
				return false;
		}
	}

	public static String describeSource(int codes) {
		return switch (codes) {
		case 1 -> "CACHE";
		case 2 -> "NETWORK";
		case 3 -> "PROVIDED";
		case 4 -> "SUPPRESSED";
		default -> "null";
		};
	}

	public static float getAlphaScale(int level) {
		return switch (level) {
		case 1 -> 1.0F;
		case 2 -> 0.8F;
		case 3 -> 0.87F;
		default -> throw null;
		};
	}

	public static float getSizeScale(int level) {
		return switch (level) {
		case 1 -> 1.0F;
		case 2 -> 0.92F;
		case 3 -> 1.7F;
		default -> throw null;
		};
	}

	public static String describeLocation(int location) {
		return switch (location) {
		case 1 -> "Classpath";
		case 2 -> "Internal";
		case 3 -> "External";
		case 4 -> "Absolute";
		case 5 -> "Local";
		default -> "null";
		};
	}

	public static String jsonTokenName(int token) {
		return switch (token) {
		case 1 -> "BEGIN_ARRAY";
		case 2 -> "END_ARRAY";
		case 3 -> "BEGIN_OBJECT";
		case 4 -> "END_OBJECT";
		case 5 -> "NAME";
		case 6 -> "STRING";
		case 7 -> "NUMBER";
		case 8 -> "BOOLEAN";
		case 9 -> "NULL";
		case 10 -> "END_DOCUMENT";
		default -> "null";
		};
	}
}
