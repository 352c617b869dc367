/*
 * Builds a validated appearance in which the name is normalised, gender is forced to 0 or 1, and
 * arrays of the wrong size become null.
 */
package app.session;

import java.util.Arrays;
import java.util.Locale;

/** Normalised account name with its gender, revision, appearance parts and colours. */
public final class Appearance {

    public final java.lang.String name;
    public final int gender;
    public final int revision;
    public final int[] parts;
    public final int[] colors;

    public Appearance(java.lang.String name, int gender, int revision, int[] parts, int[] colors) {
        // For example, " Bob-Smith " becomes "bob_smith".
        this.name = name == null ? "" :
                name.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        this.gender = gender == 1 ? 1 : 0;
        this.revision = revision;
        // Between 12 and 16 parts are padded to 16 with zeros, and any other count gives null.
        this.parts = parts.length >= 12 && parts.length <= 16
                ? Arrays.copyOf(parts, 16) : null;
        // Only exactly five colours are kept.
        this.colors = colors != null && colors.length == 5 ? colors.clone() : null;
    }

}
