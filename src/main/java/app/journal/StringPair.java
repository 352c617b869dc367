/*
 * One key/value line of the journal or examine panel; JournalPanel strips the markup from both
 * texts and wraps them into the two columns of a stat row.
 */
package app.journal;

public final class StringPair {
    public final String key;
    public final String value;

    public StringPair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
