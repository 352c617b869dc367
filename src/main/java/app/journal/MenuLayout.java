/*
 * Where JournalLayout.drawLocationMenu draws the location menu: the panel, the option buttons
 * (optionSpacing apart, the first 49 px below the panel's top) and the 84x25 Cancel button.
 */
package app.journal;

public final class MenuLayout {
    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;
    public int optionX;
    public int optionWidth;
    public int optionHeight;
    public int optionSpacing;
    public int cancelX;
    public int cancelY;
}
