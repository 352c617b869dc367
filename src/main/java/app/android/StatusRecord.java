/*
 * Immutable status snapshot of six int values and a power source string.
 */
package app.android;

public record StatusRecord(int eventKind, int callsiteId, int batteryLevel,
													 int cellMv, int wifiRssi,
													 int cellRssi, String powerSource) {
	}
