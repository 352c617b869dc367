/*
 * Immutable three-part key with value equality, usable in hash maps and sets; namespace and key
 * are required and variant is optional.
 */
package app.responsive;

public final class LabelKey {
    public final String namespace;
    public final String key;
    public final String variant;

    public LabelKey(String namespace, String key, String variant) {
        this.namespace = namespace;
        this.key = key;
        this.variant = variant;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof LabelKey)) {
            return false;
        } else {
            LabelKey that = (LabelKey)other;
            // namespace and key are dereferenced without null checks, so a null there throws
            // NullPointerException. A null variant matches only another null and contributes 0 to
            // the hash.
            return namespace.equals(that.namespace) && key.equals(that.key) && (variant == null ? that.variant == null : variant.equals(that.variant));
        }
    }

    @Override
    public final int hashCode() {
        int result = namespace.hashCode();
        result = 31 * result + key.hashCode();
        result = 31 * result + (variant == null ? 0 : variant.hashCode());
        return result;
    }
}
