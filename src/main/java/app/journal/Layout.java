/*
 * Geometry of the journal / examine panel for one surface size and input mode. The panel frame
 * (header) is centred on the surface with its title bar on top and the close button at its
 * right end. Below the bar the preview panel on the left holds the model area and the three view
 * buttons; the details panel on the right holds the scrolling content. Touch input gets larger
 * buttons. hitTest maps a point to the region codes JournalPanel acts on (code = kind + 1):
 * 1 panel, 2 outside, 3 model, 4 content, 5 zoom out, 6 reset, 7 zoom in, 8 close.
 */
package app.journal;

import app.ui.Rect;

public final class Layout {
    public final int width;
    public final int height;
    public final boolean touchInput;
    public final Rect header;
    public final Rect closeButton;
    public final Rect previewPanel;
    public final Rect modelArea;
    public final Rect zoomOutButton;
    public final Rect resetButton;
    public final Rect zoomInButton;
    public final Rect detailsPanel;
    public final Rect content;

    public Layout(int width, int height, boolean touchInput) {
        this.width = width;
        this.height = height;
        this.touchInput = touchInput;
        int button = touchInput ? 30 : 22;
        int panelWidth = Math.max(0, Math.min(width - 16, 620));
        int panelHeight = Math.max(0, Math.min(height - 16, 420));
        header = rect((width - panelWidth) / 2, (height - panelHeight) / 2, panelWidth, panelHeight);
        closeButton = rect(header.right() - button - 8, header.y + 8, button, button);
        // The title bar takes 44 px; both panels run from below it to 10 px above the frame's bottom.
        int top = header.y + 44;
        int inner = Math.max(0, panelHeight - 54);
        previewPanel = rect(header.x + 10, top, Math.max(0, (panelWidth - 30) * 45 / 100), inner);
        detailsPanel = rect(previewPanel.right() + 10, top, Math.max(0, header.right() - previewPanel.right() - 20), inner);
        // The preview panel keeps 28 px for its zoom line on top, then the model, the button row
        // and 24 px for the hint line under the buttons.
        modelArea = rect(previewPanel.x + 6, previewPanel.y + 28, Math.max(0, previewPanel.width - 12),
            Math.max(0, previewPanel.height - 28 - button - 12 - 24));
        int buttonY = modelArea.bottom() + 6;
        zoomOutButton = rect(modelArea.x, buttonY, button, button);
        zoomInButton = rect(modelArea.right() - button, buttonY, button, button);
        resetButton = rect(modelArea.x + (modelArea.width - 2 * button) / 2, buttonY, 2 * button, button);
        // The details panel's heading and separator take its top 29 px.
        content = rect(detailsPanel.x + 1, detailsPanel.y + 29, Math.max(0, detailsPanel.width - 2),
            Math.max(0, detailsPanel.height - 30));
    }

    private static Rect rect(int x, int y, int width, int height) {
        Rect r = new Rect();
        r.x = x;
        r.y = y;
        r.width = width;
        r.height = height;
        return r;
    }

    /** The region code at (x, y); buttons win over the areas they lie in. */
    public static int hitTest(Layout layout, int x, int y) {
        if (layout.closeButton.contains(x, y)) return 8;
        if (layout.zoomOutButton.contains(x, y)) return 5;
        if (layout.resetButton.contains(x, y)) return 6;
        if (layout.zoomInButton.contains(x, y)) return 7;
        if (layout.modelArea.contains(x, y)) return 3;
        if (layout.content.contains(x, y)) return 4;
        return layout.header.contains(x, y) ? 1 : 2;
    }
}
