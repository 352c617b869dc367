/*
 * One entry of a paged list panel (PagedListLayout.items): a release on its row selects its id
 * (PointerUp), while the alternate list holds plain names.
 */
package entries;

public final class ListEntry {
    public int id;
}
