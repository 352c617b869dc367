/*
 * Value key made of three strings, with equals and hashCode defined over all three fields. archive
 * and kind must be non-null or equals and hashCode throw, while variant may be null.
 */
package obmedex.widget;

public final class TripleKey {
	public final String archive;
	public final String kind;
	public final String variant;

	public TripleKey(String archive, String kind, String variant) {
		this.archive = archive;
		this.kind = kind;
		this.variant = variant;
	}

	@Override
	public final boolean equals(Object value) {
		if (this == value) {
			return true;
		}
		if (!(value instanceof TripleKey)) {
			return false;
		}
		TripleKey key = (TripleKey) value;
		return archive.equals(key.archive) && kind.equals(key.kind)
				&& (variant == null ? key.variant == null : variant.equals(key.variant));
	}

	@Override
	public final int hashCode() {
		int hash = archive.hashCode();
		hash = hash * 31 + kind.hashCode();
		// A null variant adds 0, which matches equals treating two null variants as equal.
		hash = hash * 31 + (variant == null ? 0 : variant.hashCode());
		return hash;
	}
}
