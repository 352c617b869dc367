/*
 * Draws the startup loading screen as filled rectangles through an InterfacePrimitiveRenderer: a
 * full background, a centred title, and a card holding the current stage text with one or two
 * progress bars. Text uses the built-in 5x7 bitmap font in GLYPHS, where each run of lit pixels in
 * a row becomes one rectangle. measureTextWidth and wrapText size and break strings for that font.
 * renderLoadingScreen reads GameClient.loadingPercent and loadingDetail each frame. It lays
 * everything out in logical pixels, which a ScaledPixelSink multiplies by a density-derived scale.
 */
package app.keyinput;

import android.opengl.GLES20;

import com.badlogic.gdx.math.Matrix4;

import app.buffer.OffsetTable;
import app.client.GameClient;
import com.alrevia.obmedex.client.render.terrain.InterfacePrimitiveRenderer;
import display.LoaderState;
import maritime.DispatchAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class LoadingScreenRenderer {
    /**
     * Reused every frame. renderLoadingScreen sets it from the viewport width and height before
     * passing it to shapes.begin.
     */
    public final Matrix4 projection = new Matrix4();
    /**
     * Its payload is pointed at the current shapes renderer on each render before anything is
     * drawn through it.
     */
    public final DispatchAdapter batch = new DispatchAdapter(5);

    // 5x7 bitmap glyphs for printable ASCII (32..126); '1' marks a lit pixel, null means blank.
    public static final String[][] GLYPHS = new String[95][];

    static {
        // Index c - 32 maps ASCII 32..126 onto slots 0..94. Characters without their own case,
        // including all lowercase letters, fall to default and get the same pattern as '?'.
        for (int c = 32; c <= 126; c++) {
            String[] str;
            switch ((char) c) {
            // A null glyph draws nothing, but drawText still advances the cursor past it.
            case 32:
                str = null;
                break;

            case 48:
                str = new String[] { "01110", "10001", "10011", "10101", "11001", "10001", "01110" };
                break;

            case 49:
                str = new String[] { "00100", "01100", "00100", "00100", "00100", "00100", "01110" };
                break;

            case 50:
                str = new String[] { "01110", "10001", "00001", "00010", "00100", "01000", "11111" };
                break;

            case 51:
                str = new String[] { "11110", "00001", "00001", "01110", "00001", "00001", "11110" };
                break;

            case 52:
                str = new String[] { "00010", "00110", "01010", "10010", "11111", "00010", "00010" };
                break;

            case 53:
                str = new String[] { "11111", "10000", "10000", "11110", "00001", "00001", "11110" };
                break;

            case 54:
                str = new String[] { "01110", "10000", "10000", "11110", "10001", "10001", "01110" };
                break;

            case 55:
                str = new String[] { "11111", "00001", "00010", "00100", "01000", "01000", "01000" };
                break;

            case 56:
                str = new String[] { "01110", "10001", "10001", "01110", "10001", "10001", "01110" };
                break;

            case 57:
                str = new String[] { "01110", "10001", "10001", "01111", "00001", "00001", "01110" };
                break;

            case 45:
                str = new String[] { "00000", "00000", "00000", "11111", "00000", "00000", "00000" };
                break;

            case 46:
                str = new String[] { "00000", "00000", "00000", "00000", "00000", "01100", "01100" };
                break;

            case 58:
                str = new String[] { "00000", "01100", "01100", "00000", "01100", "01100", "00000" };
                break;

            case 37:
                str = new String[] { "11001", "11010", "00010", "00100", "01000", "01011", "10011" };
                break;

            case 95:
                str = new String[] { "00000", "00000", "00000", "00000", "00000", "00000", "11111" };
                break;

            case 33:
                str = new String[] { "00100", "00100", "00100", "00100", "00100", "00000", "00100" };
                break;

            case 39:
                str = new String[] { "00100", "00100", "01000", "00000", "00000", "00000", "00000" };
                break;

            case 47:
                str = new String[] { "00001", "00010", "00010", "00100", "01000", "01000", "10000" };
                break;

            case 63:
                str = new String[] { "01110", "10001", "00001", "00010", "00100", "00000", "00100" };
                break;

            case 65:
                str = new String[] { "01110", "10001", "10001", "11111", "10001", "10001", "10001" };
                break;

            case 66:
                str = new String[] { "11110", "10001", "10001", "11110", "10001", "10001", "11110" };
                break;

            case 67:
                str = new String[] { "01111", "10000", "10000", "10000", "10000", "10000", "01111" };
                break;

            case 68:
                str = new String[] { "11110", "10001", "10001", "10001", "10001", "10001", "11110" };
                break;

            case 69:
                str = new String[] { "11111", "10000", "10000", "11110", "10000", "10000", "11111" };
                break;

            case 70:
                str = new String[] { "11111", "10000", "10000", "11110", "10000", "10000", "10000" };
                break;

            case 71:
                str = new String[] { "01111", "10000", "10000", "10011", "10001", "10001", "01111" };
                break;

            case 72:
                str = new String[] { "10001", "10001", "10001", "11111", "10001", "10001", "10001" };
                break;

            case 73:
                str = new String[] { "11111", "00100", "00100", "00100", "00100", "00100", "11111" };
                break;

            case 74:
                str = new String[] { "00111", "00010", "00010", "00010", "10010", "10010", "01100" };
                break;

            case 75:
                str = new String[] { "10001", "10010", "10100", "11000", "10100", "10010", "10001" };
                break;

            case 76:
                str = new String[] { "10000", "10000", "10000", "10000", "10000", "10000", "11111" };
                break;

            case 77:
                str = new String[] { "10001", "11011", "10101", "10101", "10001", "10001", "10001" };
                break;

            case 78:
                str = new String[] { "10001", "11001", "10101", "10011", "10001", "10001", "10001" };
                break;

            case 79:
                str = new String[] { "01110", "10001", "10001", "10001", "10001", "10001", "01110" };
                break;

            case 80:
                str = new String[] { "11110", "10001", "10001", "11110", "10000", "10000", "10000" };
                break;

            case 81:
                str = new String[] { "01110", "10001", "10001", "10001", "10101", "10010", "01101" };
                break;

            case 82:
                str = new String[] { "11110", "10001", "10001", "11110", "10100", "10010", "10001" };
                break;

            case 83:
                str = new String[] { "01111", "10000", "10000", "01110", "00001", "00001", "11110" };
                break;

            case 84:
                str = new String[] { "11111", "00100", "00100", "00100", "00100", "00100", "00100" };
                break;

            case 85:
                str = new String[] { "10001", "10001", "10001", "10001", "10001", "10001", "01110" };
                break;

            case 86:
                str = new String[] { "10001", "10001", "10001", "10001", "10001", "01010", "00100" };
                break;

            case 87:
                str = new String[] { "10001", "10001", "10001", "10101", "10101", "10101", "01010" };
                break;

            case 88:
                str = new String[] { "10001", "10001", "01010", "00100", "01010", "10001", "10001" };
                break;

            case 89:
                str = new String[] { "10001", "10001", "01010", "00100", "00100", "00100", "00100" };
                break;

            case 90:
                str = new String[] { "11111", "00001", "00010", "00100", "01000", "10000", "11111" };
                break;

            default:
                str = new String[] { "01110", "10001", "00001", "00010", "00100", "00000", "00100" };
                break;
            }
            GLYPHS[c - 32] = str;
        }
    }

    public LoadingScreenRenderer() {
    }

    /**
     * Returns without drawing for a null renderer or a non-positive viewport. Otherwise begin and
     * end on shapes are always paired.
     */
    public final void renderLoadingScreen(InterfacePrimitiveRenderer shapes, int viewportWidth, int viewportHeight) {
        if (shapes == null || viewportWidth <= 0 || viewportHeight <= 0) {
            return;
        }
        // Clamped to 0..100 here, so the percent text and bar widths never run out of range.
        int clampedPercent = GameClient.loadingPercent;
        if (clampedPercent < 0) {
            clampedPercent = 0;
        } else if (clampedPercent > 100) {
            clampedPercent = 100;
        }
        String detailText = GameClient.loadingDetail;
        // Depth, scissor and face culling are turned off so the flat 2D quads are drawn whatever
        // state the previous frame left behind.
        OffsetTable.gl.glDisable(GLES20.GL_DEPTH_TEST);
        OffsetTable.gl.glDisable(GLES20.GL_SCISSOR_TEST);
        OffsetTable.gl.glDisable(GLES20.GL_CULL_FACE);
        projection.f(0.0F, 0.0F + viewportWidth, 0.0F, 0.0F + viewportHeight, 0.0F, 1.0F);
        shapes.begin(projection, viewportHeight);
        DispatchAdapter paintSink = batch;
        paintSink.payload = shapes;
        LoaderState loaderState = OffsetTable.loaderState;
        // Density falls back to 1 while no loader state exists.
        float densityPx = loaderState == null ? 1.0F : loaderState.density;
        if (viewportWidth > 0 && viewportHeight > 0) {
            // Painted in physical pixels before scaling, so any edge left over when the logical
            // size is rounded is still covered.
            paintSink.fillRect(0, 0, viewportWidth, viewportHeight, -16380654);

            // The scale is the density capped at viewportWidth / 240, so the logical width stays
            // at least 240, and it is never below 1. NaN or infinite density counts as 1. Example:
            // 1080 px wide at density 3 gives min(3, 4.5) = 3.
            float designScale = Math.max(1.0F, Math.min(Float.isNaN(densityPx) || Float.isInfinite(densityPx) ? 1.0F : densityPx, viewportWidth / 240.0F));
            // Example: 1080x1920 at scale 3 gives a 360x640 logical screen, the size used in the
            // worked numbers below.
            int logicalWidth = Math.max(1, Math.round(viewportWidth / designScale));
            int logicalHeight = Math.max(1, Math.round(viewportHeight / designScale));
            ScaledPixelSink canvas = new ScaledPixelSink(paintSink, designScale);

            canvas.fillRectAlpha(0, 0, logicalWidth, logicalHeight, -15719637, -16446704);

            // Below 220x160 logical pixels only the background is drawn.
            if (logicalWidth >= 220 && logicalHeight >= 160) {
                String safeDetail = detailText == null ? "" : detailText.toUpperCase(Locale.ROOT);
                // A detail like "DOWNLOADING INTERFACE SPRITES - 42%" carries its own step percentage.
                int assetDownloadPercent = -1;
                if (safeDetail.startsWith("DOWNLOADING INTERFACE SPRITES - ") && safeDetail.endsWith("%")) {
                    String assetDigits = safeDetail.substring("DOWNLOADING INTERFACE SPRITES - ".length(), safeDetail.length() - 1).trim();
                    // Only 1 to 3 digits count, and values over 100 are rejected. Example: "- 42%"
                    // yields 42, while "- 150%" or "- 4X%" leaves -1, which selects the single-bar
                    // layout.
                    if (assetDigits.length() >= 1 && assetDigits.length() <= 3) {
                        for (int digitIndex = 0; digitIndex < assetDigits.length(); digitIndex++) {
                            if (assetDigits.charAt(digitIndex) < '0' || assetDigits.charAt(digitIndex) > '9') {
                                assetDigits = null;
                                break;
                            }
                        }
                        if (assetDigits != null) {
                            try {
                                int parsedAssetPercent = Integer.parseInt(assetDigits);
                                assetDownloadPercent = parsedAssetPercent <= 100 ? parsedAssetPercent : -1;
                            } catch (NumberFormatException ignored) {
                            }
                        }
                    }
                }

                int safeMainPercent = Math.max(0, Math.min(100, clampedPercent));
                int safeAssetPercent = assetDownloadPercent;

                // A valid step percent shows a fixed stage name. Otherwise the upper-cased detail
                // is shown, or a default when the detail is empty.
                String stageText = safeAssetPercent >= 0 ? "INTERFACE SPRITES" : (safeDetail.isEmpty() ? "GETTING READY" : safeDetail);

                // compactHeight (below 240) drops the title, subtitle, spacers and footer, and
                // shows "OBMEDEX" as the section title. shortHeight (below 440) shrinks the title
                // scale and gaps and drops the subtitle.
                boolean compactHeight = logicalHeight < 240;
                boolean shortHeight = logicalHeight < 440;

                // Margin is logicalWidth / 18 kept within 14..36, and the card is at most 640 wide
                // and centred. Example at 360 wide: margin 20, cardWidth 320, cardX 20.
                int margin = Math.max(14, Math.min(36, logicalWidth / 18));
                int cardWidth = Math.min(640, logicalWidth - margin * 2);
                int cardX = (logicalWidth - cardWidth) / 2;
                int titleScale = shortHeight ? 4 : 5;
                int blockGap = shortHeight ? 16 : 26;
                int titleBlockHeight = compactHeight ? 0 : Math.max(36, titleScale * 7);
                int subtitleBlockHeight = shortHeight ? 0 : 19;
                int spacerAboveCard = compactHeight ? 0 : (shortHeight ? 18 : 24);
                int spacerBelowCard = compactHeight ? 0 : 27;
                int topGap = compactHeight ? 24 : 32;
                // Height left for the card after the fixed blocks. Example at 640 high: 640 - 32 -
                // 36 - 19 - 24 - 27 = 502.
                int contentHeight = logicalHeight - topGap - titleBlockHeight - subtitleBlockHeight - spacerAboveCard - spacerBelowCard;
                // This is the card's inner width rather than a padding. Example: 320 - 2 * 26 =
                // 268, which wraps at 268 / 12 = 22 characters, because each glyph is 12 wide at
                // scale 2.
                int cardInnerPadding = cardWidth - blockGap * 2;
                List wrappedStatusLines = wrapText(stageText, Math.max(1, cardInnerPadding / 12));
                // Each wrapped line takes 20 units, on top of a fixed allowance for the labels and
                // bars. Example: "GETTING READY" is one line, so max(194, 20 + 116) = 194.
                int desiredCardHeight = Math.max(safeAssetPercent >= 0 ? 224 : 194, wrappedStatusLines.size() * 20 + (safeAssetPercent >= 0 ? 144 : 116));
                int cardHeight = Math.min(contentHeight, desiredCardHeight);
                int contentTotal = titleBlockHeight + subtitleBlockHeight + spacerAboveCard
                        + cardHeight + spacerBelowCard;
                // The title, subtitle and card stack is centred vertically. Example: contentTotal
                // = 36 + 19 + 24 + 194 + 27 = 300, so titleY = 170, subtitleY = 206 and cardY =
                // 249.
                int titleY = (logicalHeight - contentTotal) / 2;
                int subtitleY = titleBlockHeight + titleY;
                int cardY = subtitleBlockHeight + subtitleY + spacerAboveCard;

                int shellScale;
                // The large percentage text scales with card height. Example: a 194-high card gets
                // scale 4, making the text 28 tall.
                if (cardHeight < 150) {
                    shellScale = 2;
                } else if (cardHeight < 190) {
                    shellScale = 3;
                } else {
                    shellScale = 4;
                }

                int cardBottom = cardY + cardHeight;
                // The main bar sits higher when a second, thin bar has to fit below it. Example:
                // cardBottom 443 gives mainBarY 415 and percentLabelY 415 - 28 - 9 = 378.
                int mainBarY = cardBottom - (safeAssetPercent >= 0 ? 54 : 28);
                int percentTextHeight = shellScale * 7;
                int percentLabelY = mainBarY - percentTextHeight - 9;
                int sectionTitleY = cardY + blockGap;
                int stageLinesY = sectionTitleY + (compactHeight ? 15 : 19);

                // Fall back to smaller, wider-wrapped text when the stage lines would reach the percentage.
                List wrappedMainLines = wrappedStatusLines;
                int lineScale;
                // Example: one line at stageLinesY 294 ends at 314, which is under 415 - 28 - 19 =
                // 368, so scale 2 is kept. When the fallback is taken, wrapping at innerWidth / 6
                // matches glyphs 6 wide at scale 1.
                if (wrappedStatusLines.size() * 20 + stageLinesY > mainBarY - percentTextHeight - 19) {
                    wrappedMainLines = wrapText(stageText, Math.max(1, cardInnerPadding / 6));
                    lineScale = 1;
                } else {
                    lineScale = 2;
                }

                // Shadow bands 96 tall sit above and below the card, 24 wider on each side. The
                // top band is clamped to start at 0.
                int shadowX = cardX - 24;
                int shadowTopY = Math.max(0, cardY - 96);
                int shadowWidth = cardWidth + 48;
                canvas.fillRectAlpha(shadowX, shadowTopY, shadowWidth, 96, 1455933, 622212925);
                canvas.fillRectAlpha(shadowX, cardY + cardHeight, shadowWidth, 96, 622212925, 1455933);

                if (!compactHeight) {
                    String gameTitle = "OBMEDEX";
                    int titleWidth = measureTextWidth(gameTitle, titleScale);
                    // Example: "OBMEDEX" at scale 5 measures 7 * 30 - 5 = 205, so x = 180 - 102 =
                    // 78.
                    drawText(canvas, gameTitle, logicalWidth / 2 - titleWidth / 2, titleY, titleScale, -1510156);

                    if (!shortHeight) {
                        int subtitleWidth = measureTextWidth("PREPARING YOUR ADVENTURE", 1);
                        drawText(canvas, "PREPARING YOUR ADVENTURE", logicalWidth / 2 - subtitleWidth / 2,
                                subtitleY + 9, 1, -5585717);
                    }
                }

                // Drawn in order: an offset shadow 8 lower, an outer border, and an inner fill
                // inset by 1 with radius 15, so only a 1-unit rim of the border shows.
                drawRoundedRect(canvas, cardX, cardY + 8, cardWidth, cardHeight, 16, 1694498816);
                drawRoundedRect(canvas, cardX, cardY, cardWidth, cardHeight, 16, -14138548);
                drawRoundedRect(canvas, cardX + 1, cardY + 1, cardWidth - 2, cardHeight - 2, 15, -15917787);
                canvas.fillRect(cardX + 24, cardY, cardWidth - 48, 1, -12426647);

                int contentX = cardX + blockGap;

                String mainSectionTitle = compactHeight ? "OBMEDEX"
                        : (safeAssetPercent >= 0 ? "DOWNLOADING" : "CURRENT STAGE");
                drawText(canvas, mainSectionTitle, contentX, sectionTitleY, 1, -10362423);

                int contentRight = cardX + cardWidth - blockGap;
                int workingWidth = measureTextWidth("WORKING", 1);
                int workingLabelX = contentRight - workingWidth;
                // A 3x3 marker sits 9 units left of the right-aligned WORKING label.
                canvas.fillRect(workingLabelX - 9, sectionTitleY + 2, 3, 3, -10362423);
                drawText(canvas, "WORKING", workingLabelX, sectionTitleY, 1, -5585717);

                for (String line : (List<String>) wrappedMainLines) {
                    drawText(canvas, line, contentX, stageLinesY, lineScale, -1510156);
                    // The line advance is 14 + 6 = 20 at scale 2, the same 20 per line used in the
                    // card height estimate, and 7 + 4 = 11 at scale 1.
                    stageLinesY = lineScale * 7 + (lineScale == 1 ? 4 : 6) + stageLinesY;
                }
                // This is the value on the main bar and large text, not a y position: the step
                // percent when one was parsed, else the overall startup percent.
                int percentY = safeAssetPercent >= 0 ? safeAssetPercent : safeMainPercent;
                String displayedPercent = percentY + "%";
                String percentCaption = safeAssetPercent >= 0 ? "THIS STEP" : "STARTUP";
                // Offset so the bottom of this 7-row caption lines up with the bottom of the large
                // percentage text.
                drawText(canvas, percentCaption, contentX,
                        percentLabelY + percentTextHeight - 7, 1, -5585717);
                int percentX = contentRight - measureTextWidth(displayedPercent, shellScale);
                drawText(canvas, displayedPercent, percentX, percentLabelY, shellScale, -10362423);
                drawProgressBar(canvas, contentX, mainBarY, cardInnerPadding, 6, percentY, true);

                // The overall startup progress goes on a second, 3-high bar at mainBarY + 31,
                // ending 20 above the card bottom, with its labels at mainBarY + 19.
                if (safeAssetPercent >= 0) {
                    int thinResultsY = mainBarY + 19;
                    drawText(canvas, "STARTUP", contentX, thinResultsY, 1, -5585717);
                    String startupText = safeMainPercent + "%";
                    drawText(canvas, startupText, contentX + cardInnerPadding - measureTextWidth(startupText, 1),
                            thinResultsY, 1, -5585717);
                    drawProgressBar(canvas, contentX, mainBarY + 31, cardInnerPadding, 3, safeMainPercent, false);
                }

                if (!compactHeight) {
                    String footer = "YOUR ADVENTURE AWAITS";
                    int footW = measureTextWidth(footer, 1);
                    // The footer sits 19 below the card, inside the 27-unit spacer reserved below
                    // it.
                    drawText(canvas, footer, logicalWidth / 2 - footW / 2, cardY + cardHeight + 19, 1, -5585717);
                }
            }
        }
        shapes.end();
    }

    /**
     * Draws a full-width track, then a fill of round(w * percent / 100) with radius h / 2.
     * Example: w 268 at 42% gives 113. A 3-high bar has radius 1 and so is drawn as plain
     * rectangles.
     */
    public static void drawProgressBar(ScaledPixelSink canvas, int x, int y, int w, int h, int percent, boolean mainBar) {
        int trackNormal = -14402748;
        int fillNormal = -11825776;
        int fillMain = -10362423;
        drawRoundedRect(canvas, x, y, w, h, h / 2, trackNormal);
        int pctWidth = Math.round(w * (percent / 100.0F));
        if (pctWidth > 0) {
            drawRoundedRect(canvas, x, y, pctWidth, h, h / 2, mainBar ? fillMain : fillNormal);
        }
        // The main bar gets a 1-unit highlight inset 2 from each end of its fill, drawn only when
        // the fill is wider than 4.
        if (mainBar && pctWidth > 4) {
            canvas.fillRect(x + 2, y + 1, pctWidth - 4, 1, -6032418);
        }
    }

    public static void drawRoundedRect(ScaledPixelSink canvas, int x, int y, int w, int h, int radius, int color) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // The radius is clamped to half the smaller side. A result of 1 or less is drawn as a
        // plain rectangle.
        int clampedR = Math.min(radius, Math.min(w, h) / 2);
        if (clampedR <= 1) {
            canvas.fillRect(x, y, w, h, color);
            return;
        }
        // A full-width middle band is drawn first, then each of the top and bottom clampedR rows
        // is narrowed by its circle inset. The band has zero height when h equals 2 * clampedR.
        canvas.fillRect(x, y + clampedR, w, h - clampedR * 2, color);
        for (int row = 0; row < clampedR; row++) {
            // Each row's inset comes from the circle measured at the row's centre. Example r = 3:
            // rows 0, 1 and 2 get insets ceil(1.34) = 2, ceil(0.40) = 1 and ceil(0.04) = 1.
            double distance = clampedR - row - 0.5D;
            int inset = (int) Math.ceil(clampedR - Math.sqrt(clampedR * clampedR - distance * distance));
            int lineX = x + inset;
            int lineW = w - inset * 2;
            canvas.fillRect(lineX, y + row, lineW, 1, color);
            canvas.fillRect(lineX, y + h - row - 1, lineW, 1, color);
        }
    }

    /**
     * Each glyph takes 5 columns plus a 1-column gap, and the trailing gap is dropped. Example:
     * "WORKING" at scale 1 is 42 - 1 = 41. Empty text gives 0.
     */
    public static int measureTextWidth(String text, int scale) {
        return Math.max(0, text.length() * 6 * scale - scale);
    }

    public static void drawText(ScaledPixelSink canvas, String text, int x, int y, int scale, int color) {
        int cursorX = x;
        for (int i = 0; i < text.length(); i++) {
            char rawChar = Character.toUpperCase(text.charAt(i));
            // Characters outside 32..126 use slot 31, the '?' glyph.
            String[] glyph = GLYPHS[rawChar >= 32 && rawChar <= 126 ? rawChar - 32 : 31];
            if (glyph != null) {
                for (int row = 0; row < 7; row++) {
                    int col = 0;
                    // Adjacent lit pixels in a row are merged into one rectangle, so a full row
                    // costs one fill instead of five.
                    while (col < 5) {
                        if (glyph[row].charAt(col) == '0') {
                            col++;
                            continue;
                        }
                        int runStart = col;
                        while (col < 5 && glyph[row].charAt(col) != '0') {
                            col++;
                        }
                        canvas.fillRect(cursorX + runStart * scale, y + row * scale,
                                (col - runStart) * scale, scale, color);
                    }
                }
            }
            // The cursor advances 6 * scale per character, matching measureTextWidth.
            cursorX += 6 * scale;
        }
    }

    /**
     * Breaks at the last space at or before start + charsPerLine, or cuts hard when no space
     * follows start, then skips the spaces after the break. Example: "GETTING READY" at 10 gives
     * "GETTING" and "READY". charsPerLine must be at least 1, as both callers ensure. Empty text
     * gives an empty list.
     */
    public static ArrayList wrapText(String text, int charsPerLine) {
        ArrayList<String> lines = new ArrayList<>();
        int start = 0;
        while (start < text.length()) {
            int end = Math.min(text.length(), start + charsPerLine);
            if (end < text.length()) {
                int break_ = text.lastIndexOf(' ', end);
                if (break_ > start) {
                    end = break_;
                }
            }
            lines.add(text.substring(start, end));
            start = end;
            while (start < text.length() && text.charAt(start) == ' ') {
                start++;
            }
        }
        return lines;
    }

}
