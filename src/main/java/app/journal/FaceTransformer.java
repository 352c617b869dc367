/*
 * Layout refresh of the style panel 60924: after JournalLayout.setStyleRecommendation has set its
 * two style labels (slots 14 and 15), its row of buttons is placed again (layoutResetButtons).
 */
package app.journal;

public final class FaceTransformer {

    private FaceTransformer() {
    }

    public static void refreshLayout(Widget[] widgets) {
        if (JournalLayout.hasJournalWidgets(widgets) && widgets[60924] != null) {
            JournalLayout.layoutResetButtons(widgets);
        }
    }
}
