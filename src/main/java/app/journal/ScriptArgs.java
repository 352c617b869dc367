/*
 * One source row of the journal's reward and source lists (JournalLayout.populateSources and
 * updateScrollbar): the target a row's action views, the icon it shows, whether it opens the
 * collection log instead, and its title and subtitle texts.
 */
package app.journal;

public final class ScriptArgs {
    public int targetId;
    public int iconId;
    public boolean opensLog;
    public Object title;
    public Object subtitle;
}
