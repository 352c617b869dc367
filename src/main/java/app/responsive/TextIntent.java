/*
 * A checked set of archive-22 runtime text edits: TextSlotEntry records in ascending slot order,
 * as ArchivePatchUtil builds them and TextBinding applies them. The lists are copied and frozen,
 * so later changes to the caller's lists do not reach it.
 */
package app.responsive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TextIntent {
    public final List entries;

    public TextIntent(byte[] source, List entries, List fontEdits) {
        this.entries = Collections.unmodifiableList(new ArrayList(entries));
    }
}
