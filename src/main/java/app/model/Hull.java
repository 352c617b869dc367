package app.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Holds a hull's sections as an unmodifiable list, together with its length and width in units.
 */
public final class Hull {
    public final List sections;
    public final int lengthUnits;
    public final int widthUnits;

    public Hull(DiveSite[] sections, int lengthUnits, int widthUnits) {
        // Cloning the array first means later changes to the caller's array do not show in
        // sections.
        this.sections = Collections.unmodifiableList(Arrays.asList(sections.clone()));
        this.lengthUnits = lengthUnits;
        this.widthUnits = widthUnits;
    }
}
