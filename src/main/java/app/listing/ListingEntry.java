/*
 * One record of a listing page that app.game.RandomCache.parsePage accepts: the entry id (1 to
 * 65534), its value (0 to 32767) and the record's three texts, the last of which may be empty.
 */
package app.listing;

public final class ListingEntry {
    public final int id;
    public final int value;
    public final String title;
    public final String subtitle;
    public final String detail;

    public ListingEntry(int id, int value, String title, String subtitle, String detail) {
        this.id = id;
        this.value = value;
        this.title = title;
        this.subtitle = subtitle;
        this.detail = detail;
    }
}
