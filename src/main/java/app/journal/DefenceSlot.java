/*
 * Holds one parsed defence value and protection style per equipment slot and turns it into a
 * display label. parseSlots checks a version-tagged, separator-delimited string against the
 * journal's item widgets and accepts the whole list or nothing. getLabel consults appliesTo to
 * decide whether the style is shown, and shortens the text when it would overflow the given width.
 */
package app.journal;

import render.text.Font;

public final class DefenceSlot {
    public static final String[] PROTECTION_NAMES = new String[]{"", "Ranged or magic", "Protection by form", "Minions protect", "Prayer cues", "Glyph shield"};
    public static final String[] SHORT_PROTECTION_NAMES = new String[]{"", "Ranged or magic", "Form protection", "Minion shields", "Prayer cues", "Glyph shield"};
    public final int defence;
    public final int style;

    public DefenceSlot(int defence, int style) {
        this.defence = defence;
        this.style = style;
    }

    public static DefenceSlot[] parseSlots(String csv, int version, int requiredCount, Widget[] journalWidgets, boolean orbOfProtectionAllowed, boolean protectFromAllAllowed) {
        if (csv == null) {
            return null;
        } else {
            // The -1 limit keeps trailing empty fields, so a truncated string fails the count
            // check instead of being padded.
            String[] values = csv.split("\u001f", -1);
            // The split must give exactly requiredCount+1 fields with the first equal to the
            // version in decimal; for version 3 and two slots that is three fields, the first "3".
            if (values.length == requiredCount + 1 && values[0].equals(Integer.toString(version))) {
                DefenceSlot[] slots = new DefenceSlot[requiredCount];

                for(int slotIndex = 0; slotIndex < requiredCount; ++slotIndex) {
                    try {
                        String[] entry = values[slotIndex + 1].split(",", -1);
                        if (entry.length != 3) {
                            return null;
                        }

                        int itemId = Integer.parseInt(entry[0]);
                        int defence = Integer.parseInt(entry[1]);
                        int style = Integer.parseInt(entry[2]);
                        // Each non-zero style is only valid together with its matching item.
                        if (itemId != journalWidgets[slotIndex * 5 + 22020].hoverIndex || defence < -1 || style != 0 && (style == 1 ? itemId != 6222 : (style == 2 ? (itemId != 1158 && itemId != 1160) : (style == 3 ? itemId != 13447 : (style == 4 ? !(orbOfProtectionAllowed && itemId == 2745) : (style == 5 ? !(orbOfProtectionAllowed && protectFromAllAllowed && itemId == 14617) : true)))))) {
                            return null;
                        }

                        if (itemId == 65535 && defence != -1) {
                            return null;
                        }

                        slots[slotIndex] = new DefenceSlot(defence, style);
                    } catch (NumberFormatException ignored) {
                        return null;
                    }
                }

                return slots;
            } else {
                return null;
            }
        }
    }

    public int getStyle() {
        return this.style;
    }

    /**
     * Style 1 in slot 6 is shown as style 0. Example: defence 40 and style 3 give "Defence 40 |
     * Minions protect", or "Def 40 | Minion shields" when a font is given and the full text is
     * wider than width; defence -1 gives only the style name. The style must lie in 0..5, which
     * parseSlots ensures.
     */
    public String getLabel(Font font, int width, int slot) {
        int labelStyle = this.appliesTo(slot) ? 0 : this.style;
        int reducedDefence = this.defence;
        if (reducedDefence == -1) {
            return PROTECTION_NAMES[labelStyle];
        } else if (labelStyle == 0) {
            return "Base Defence " + reducedDefence;
        } else {
            String label = "Defence " + reducedDefence + " | " + PROTECTION_NAMES[labelStyle];
            return font != null && font.textWidth(label) > width ? "Def " + reducedDefence + " | " + SHORT_PROTECTION_NAMES[labelStyle] : label;
        }
    }

    public int getDefence() {
        return this.defence;
    }

    public boolean appliesTo(int slot) {
        return this.style == 1 && slot == 6;
    }
}
