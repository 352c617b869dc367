/*
 * Lists staff ranks in order, each carrying a shortcut tag string returned exactly as given.
 */
package com.taldafen.client.model;

public enum StaffRanks  {

    PLAYER(""),
    HELPER("@cr6@"),
    MODERATOR("@cr1@"),
    ADMINISTRATOR("@cr2@"),
    DEVELOPER("@cr3@"),
    OWNER("@cr4@");

    private String shortcut;

    StaffRanks(String shortcut) {
        this.shortcut = shortcut;
    }
	
    public String getShortcut() {
        return shortcut;
    }
}
