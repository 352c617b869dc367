/*
 * Immutable description of one archive entry: it stores the entry's name, format, size and
 * dimension fields, a private copy of its payload and two hash strings, and at construction it
 * derives a display label, the payload length and whether the hashes match. toString prints either
 * a short suppressed form or a full summary built from these fields.
 */
package obmedex.widget;

import app.passkey.GlConstants;
import app.passkey.StringCodes;

public final class ArchiveDescriptor
{
	public final String name;
	public final String label;
	public final int format;
	public final int length;
	public final int width;
	public final int height;
	public final int gzipped;
	public final byte[] payload;
	public final int encodedLength;
	public final String generation;
	public final String expectedHash;
	public final String actualHash;
	public final boolean hashVerified;
	public final boolean suppressed;

	public ArchiveDescriptor(String name, int format, int length, int width, int height, int gzipped, byte[] request, String generation, String expectedHash, String actualHash, boolean suppress)
	{
		this.name = name;
		// The label is the name with "20/" in front, so the name "icons" gives "20/icons".
		label = "20/".concat(name);
		this.format = format;
		this.length = length;
		this.width = width;
		this.height = height;
		this.gzipped = gzipped;
		// Cloning means later writes to the caller's array do not change this descriptor. A null
		// request stays null, and encodedLength is then 0.
		payload = request == null ? null : request.clone();
		encodedLength = payload == null ? 0 : payload.length;
		this.generation = generation;
		this.expectedHash = expectedHash;
		this.actualHash = actualHash;
		// Verified only when a non-null actual hash equals the expected one, so two null hashes
		// count as unverified.
		hashVerified = actualHash != null && actualHash.equals(expectedHash);
		suppressed = suppress;
	}

	@Override
	public final String toString()
	{
		// A suppressed descriptor prints only its label followed by "{suppressed}" and hides every
		// other field.
		return suppressed ? label + "{suppressed}" : label + "{" + StringCodes.getLoadSource(format) + "," + GlConstants.getImageExtension(length) + "," + width + "x" + height + ",gzip=" + gzipped + ",encoded=" + encodedLength + ",generation=" + generation + ",hashVerified=" + hashVerified + "}";
	}
}
