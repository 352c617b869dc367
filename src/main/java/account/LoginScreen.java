/*
 * The account login screen, drawn on the interface each frame while the client is not in the
 * world: the welcome page with sign-in and "remember me", the sign-in under way, the other-account
 * form (username and game password), and the character list with its search field, world strip,
 * favourites and play buttons, with the option buttons below. Each build lays the page out as
 * TileEntry items in a LayerTiles panel, which the input tasks hit-test; the account state is the
 * SessionManager's.
 */
package account;

import app.client.ClientHolder;
import app.input.CharacterAppearanceSaver;
import app.input.MenuActionTask;
import app.input.ObmedexRuntime;
import app.base.DeviceKeyChallenge;
import app.base.DeviceKeyUtil;
import app.base.VerificationState;
import app.journal.GameClient;
import app.journal.ModelData;
import app.journal.VerificationTask;
import app.journal.Widget;
import app.loop.SoftwareCanvas;
import app.runtime2.SeasonHelper;
import app.sprite.WidgetSprite;
import app.session.ModelSlot;
import app.session.PanelBuilder;
import app.ui.Rect;
import animation.AnimationSequence;
import com.alrevia.obmedex.client.render.terrain.ListEntry;
import com.alrevia.obmedex.client.render.terrain.LoginProfileStep;
import com.alrevia.obmedex.client.render.terrain.TerrainAtlas;
import com.alrevia.obmedex.client.render.terrain.TerrainMeshData;
import layout.Frame;
import render.text.Font;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Login and account interface.
 */
public final class LoginScreen {

  /**
   * The session manager whose fields drive the page: state, generation, statusMessage and session
   * are read here, and state is changed by the key handler and setUsername.
   */
  public final SessionManager client;
  /**
   * Holds the game client, which is cast to GameClient wherever its credentials, pending input or
   * verification state are needed.
   */
  public final ClientHolder gameContext;
  /**
   * Maps a character username to its ModelSlot. buildPanel trims the keys to the usernames drawn
   * in the current frame, so a card scrolled out of view loses its slot.
   */
  public final HashMap modelCache = new HashMap();
  /**
   * The id handed to the next new ModelSlot. It counts up from 37,467 with each slot created, and
   * ids are not reused when slots are pruned.
   */
  public int nextModelId = 37_467;
  /**
   * Scroll state for the vertical character card list; worldScroll below does the same for the
   * horizontal world strip.
   */
  public final ClickSound cardScroll = new ClickSound();
  public final ClickSound worldScroll = new ClickSound();
  /**
   * The last panel built. It is written under the lock in buildPanel and read without the lock by
   * layerTiles and isCacheValid.
   */
  public volatile LayerTiles cachedPanel;
  /**
   * Key of the hotspot drawn as focused; an empty string means none. resetScroll and a resolved
   * drag both clear it.
   */
  public volatile String hoveredCardId = "";
  /**
   * The press being tracked by updateDrag, or null when there is none. resetScroll drops it.
   */
  public PendingClick dragState;
  public String usernameText = "";
  public String passwordText = "";
  public String searchText = "";
  /**
   * Which text field has focus: -1 none, 0 username, 1 password, 2 search, as getActiveText maps
   * them.
   */
  public int focusedField = -1;
  public boolean showWorldList;
  public boolean showBackdrop;
  /**
   * Bumped whenever the layout or page changes. Panels carry the value they were built with, so
   * every increment makes the panels handed out earlier fail isCacheValid.
   */
  public long layoutVersion;
  /**
   * Ids of the cards listed by the previous character-select build, compared with the new list to
   * decide whether the first visible card must be re-anchored.
   */
  public List accounts = Collections.emptyList();
  /**
   * Frame delta clamped to 0.01..4, added to each portrait's animation cycle once per draw.
   */
  public double animSpeed;
  public Font primaryFont;
  public Font secondaryFont;

  public LoginScreen(SessionManager client, ClientHolder gameContext) {
    this.client = client;
    this.gameContext = gameContext;
  }

  /**
   * Four one-pixel strips along the edges. The corner pixels fall under both a horizontal and a
   * vertical strip, and zero-sized boxes draw nothing because fillRect drops them.
   */
  public static void drawBorder(int x, int y, int w, int h, int color, int alpha) {
    fillRect(x, y, w, 1, color, alpha);
    fillRect(x, y + h - 1, w, 1, color, alpha);
    fillRect(x, y, 1, h, color, alpha);
    fillRect(x + w - 1, y, 1, h, color, alpha);
  }

  /**
   * Null gives "". Otherwise '@' becomes a space, and text that fits is returned as it is. Longer
   * text loses one character at a time until the text plus "..." fits. If nothing fits, "..."
   * alone is returned, even if it is wider than maxWidth.
   */
  public static String truncateText(String text, int maxWidth, Font font) {
    if (text == null) return "";
    String safe = text.replace('@', ' ');
    if (font.textWidth(safe) <= maxWidth) return safe;
    String ellipsis = "...";
    while (!safe.isEmpty() && font.textWidth(safe + ellipsis) > maxWidth) {
      safe = safe.substring(0, safe.length() - 1);
    }
    return safe + ellipsis;
  }

  /**
   * Draws the sprite scaled by one factor on both axes so it fits inside w by h, placed through
   * DeviceKeyUtil.scaleOffset. Sprites that are missing, not loaded, or under 2 pixels on a side
   * draw nothing.
   */
  public static void drawScaledSprite(WidgetSprite sprite, int x, int y, int w, int h, int alpha) {
    if (sprite == null || !sprite.ensureLoaded() || sprite.width < 2 || sprite.height < 2) return;

    // The smaller ratio wins, so the aspect ratio is kept. For example, a 100x50 sprite in a 40x40
    // box gets min(0.4, 0.8) = 0.4 and becomes 40x20.
    float fit = Math.min((float) w / (float) sprite.width, (float) h / (float) sprite.height);
    int scaledW = Math.round((float) sprite.width * fit);
    int scaledH = Math.round((float) sprite.height * fit);
    int drawX = DeviceKeyUtil.scaleOffset(w, scaledW, 2, x);
    int drawY = DeviceKeyUtil.scaleOffset(h, scaledH, 2, y);

    // Sizes are clamped to be non-negative before they are used as a fill or a stretch.
    scaledW = Math.max(0, scaledW);
    scaledH = Math.max(0, scaledH);
    // The load state is checked again just before the stretched draw; if it no longer holds, a
    // plain 0x492660 box fills the scaled area instead.
    if (sprite.ensureLoaded() && sprite.width > 1 && sprite.height > 1) {
      sprite.drawStretched(
        (float) scaledW / (float) sprite.width,
        (float) scaledH / (float) sprite.height,
        DeviceKeyUtil.scaleOffset(scaledW, sprite.width, 2, drawX),
        DeviceKeyUtil.scaleOffset(scaledH, sprite.height, 2, drawY),
        alpha
      );
    } else {
      fillRect(drawX, drawY, scaledW, scaledH, 0x492660, alpha);
    }
  }

  /**
   * Null text draws nothing. Both font calls take colour, then y, then x, and centring is left to
   * the font's drawCentered.
   */
  public static void drawText(int x, int y, int color, Font font, String text, boolean centered) {
    if (text == null) return;
    if (centered) font.drawCentered(color, y, x, text, false);
    else font.drawText(color, y, x, text, false);
  }

  /**
   * The two-step verification page of the game login, from the client's verification state: the
   * code field, the mode and device-key buttons while a code is taken, and the stage's actions
   * (VerificationTask: 0 device key, 1 the stage's step, 2 submit the code, 3 refresh, 4 mode).
   */
  public static void drawMfaPanel(PanelBuilder builder, GameClient runtime, String status) {
    // Only the CODE_ENTRY stage is treated as code entry here; every other stage gets the single
    // action button computed below.
    int stage = runtime.verification.stage;
    boolean code = stage == VerificationState.CODE_ENTRY;
    Frame layout = builder.layout;
    int gap = layout.rowHeight;
    int x = layout.x + 16;
    int y = layout.y;
    int w = layout.width - 32;
    int h = layout.height;
    builder.addHeading("VERIFY THIS ACCOUNT", y + 10);
    // A non-empty status argument replaces the client's own status message.
    builder.addLabel(x, y + 42, w, 26, 1, status.isEmpty() ? runtime.statusMessage : status);
    int fieldY = y + 72;
    // The code field and the mode buttons appear only while the verification state accepts a code.
    if (runtime.verification.acceptsCode()) {
      // The code field shows the typed code, or which code it takes; a tap refreshes the page.
      String codeLabel = runtime.codeInput.isEmpty() ? runtime.recoveryCodeMode ? "Recovery code" : "Authenticator code" : runtime.codeInput;
      builder.addButton("mfa-code", codeLabel, x, fieldY, w, 0, "", false, false, new VerificationTask(3, runtime));
      fieldY += gap + 6;
      boolean allowsDeviceKey = runtime.hasDeviceKey();
      // With a device key the row splits into two buttons with an 8-pixel gap; for example, w =
      // 368 gives two buttons 180 wide. Without one, the mode button takes the whole row.
      int modeW = allowsDeviceKey ? (w - 8) / 2 : w;
      // Both the mode button and the device-key button are disabled while a device key request is
      // pending.
      builder.addButton("mfa-mode", runtime.recoveryCodeMode ? "Use authenticator" : "Use recovery code", x, fieldY, modeW, 2, "", runtime.deviceKeyPending, false, new VerificationTask(4, runtime));
      if (allowsDeviceKey) {
        builder.addButton("mfa-device", "Device key", x + modeW + 8, fieldY, modeW, 2, "", runtime.deviceKeyPending, false, new VerificationTask(0, runtime));
      }
    }
    // The primary and Cancel buttons share the bottom row, half each minus the gap, placed one row
    // plus 12 pixels above the frame's bottom.
    int bw = (w - 8) / 2;
    int actionY = y + h - gap - 12;
    // The primary action is the stage's step: the code is submitted, a stale verification tried
    // again (stage 4), the login sent again (stage 2) or the website opened (stages 6 and 7).
    String primaryLabel = code ? "Verify" : stage == 4 ? "Try Again" : stage >= 6 ? "Open website" : "Continue";
    // In code entry, submitting needs a typed code and no pending device key. In every other
    // stage, every stage except 5 may act.
    boolean canSubmit = code ? !runtime.codeInput.isEmpty() && !runtime.deviceKeyPending : stage != 5;
    builder.addButton("mfa-primary", primaryLabel, x, actionY, bw, 1, "", !canSubmit, false, new VerificationTask(code ? 2 : 1, runtime));
    // Cancel ends the page through showLoginError with the current username and a fixed message.
    builder.addButton("mfa-secondary", "Cancel", x + bw + 8, actionY, bw, 0, "", false, false, () -> runtime.showLoginError(runtime.username, "Verification canceled.", ""));
  }

  public static void fillRect(int x, int y, int w, int h, int rgb, int alpha) {
    if (w <= 0 || h <= 0) return;
    // Alpha goes in the top byte, so rgb must fit 24 bits and alpha 0..255. For example, 0x140b25
    // at 116 is drawn as 0x74140b25. Zero or negative sizes are dropped here, which shrunken
    // rectangles elsewhere rely on.
    SoftwareCanvas.fillRectAlpha(x, y, w, h, rgb, alpha);
  }

  /**
   * Returns the text of the focused field, or "" when no field has focus.
   */
  public final synchronized String getActiveText() {
    if (focusedField == 0) return usernameText;
    if (focusedField == 1) return passwordText;
    if (focusedField == 2) return searchText;
    return "";
  }

  /**
   * Ignored while a game login is requested. Null clears the field. Each field is filtered and
   * capped, and a change to the search field also restarts the card list from its top.
   */
  public final synchronized void setActiveText(String value) {
    if (GameClient.loginRequested) return;
    // The password keeps printable ASCII from space to '~'. The other fields keep letters, digits,
    // space, '_' and '-', so "Zezima!!" becomes "Zezima".
    String safe = value == null ? "" : value.replaceAll(focusedField == 1 ? "[^ -~]" : "[^A-Za-z0-9 _-]", "");
    int maximum = focusedField == 1 ? 20 : 13;
    // The cap is 20 characters for the password and 13 otherwise, so a 15-character username keeps
    // its first 13. With focusedField -1, nothing is stored.
    safe = safe.substring(0, Math.min(maximum, safe.length()));

    if (focusedField == 0) usernameText = safe;
    else if (focusedField == 1) passwordText = safe;
    else if (focusedField == 2 && !searchText.equals(safe)) {
      searchText = safe;
      // Scrolling by minus the current offset, bumping layoutVersion and resetting the drag make a
      // new filter start at the top of the list.
      cardScroll.scrollBy(-cardScroll.offset);
      layoutVersion++;
      resetScroll();
    }
  }

  /**
   * Drops any drag and the focus highlight and stops both lists' momentum. Scroll offsets are
   * kept.
   */
  public final synchronized void resetScroll() {
    dragState = null;
    hoveredCardId = "";
    cardScroll.velocity = 0.0f;
    worldScroll.velocity = 0.0f;
  }

  /**
   * Clears the form text and focus here and the credentials on the game client, then clears the
   * status message and retires the current panel.
   */
  public final void closeDialog() {
    usernameText = "";
    passwordText = "";
    focusedField = -1;
    ObmedexRuntime.notifyUiThread();
    GameClient game = (GameClient) gameContext.client;
    game.username = "";
    game.password = "";
    client.statusMessage = "";
    resetScroll();
    layoutVersion++;
  }

  public final boolean isCacheValid(LayerTiles panel) {
    // The volatile field is read once so that every comparison below is made against the same
    // panel.
    LayerTiles cached = cachedPanel;
    // A panel stays usable only while it matches the cached one in position and state key, carries
    // the current layoutVersion and has the session's generation. Any layoutVersion++ retires every
    // panel handed out before it, including the one a drag holds. MFA keys skip the state-name
    // check because they are keyed by stage and challenge id.
    return panel != null && cached != null && panel.x == cached.x && panel.y == cached.y && panel.version == layoutVersion && panel.revision == client.generation && panel.stateKey.equals(cached.stateKey) && (panel.stateKey.startsWith("MFA:") || panel.stateKey.equals(Integer.toString(client.state)));
  }

  /**
   * With no cached panel, the next buildPanel has no previous panel to compare against, and the
   * version bump invalidates any panel a drag or input task still holds.
   */
  public final synchronized void invalidateCache() {
    resetScroll();
    cachedPanel = null;
    layoutVersion++;
  }

  /**
   * Lays the page out for a screen x wide and y high with rows drawWidth high (at least 48), then
   * draws it; status, when not empty, replaces the status line.
   */
  public final void buildPanel(int x, int y, int mouseX, int mouseY, double frameDelta, int drawWidth, Font primaryFont, Font secondaryFont, String status) {
    // The frame time is taken before locking and used for both scroll ticks.
    long frameTimeNanos = System.nanoTime();
    LayerTiles panel;
    synchronized (this) {
      // The snapshot's version selects the page: 4 is character select, 5 the other-account form,
      // and any other value the welcome page, which treats 2 and 3 as special.
      SessionSnapshot snapshot = client.snapshot();
      // While the game login is being verified, the verification page is built instead.
      GameClient game = gameContext.client instanceof GameClient ? (GameClient) gameContext.client : null;
      GameClient mfa = game != null && game.isVerificationActive() ? game : null;
      DeviceKeyChallenge challenge = mfa == null ? null : mfa.verification.challenge;
      // The draft flag given to Frame is false only on the character list when no verification is
      // running.
      boolean draft = mfa != null || snapshot.version != 4;
      // Rows are at least 48 pixels high; a drawWidth of 30 is laid out as 48.
      int scale = Math.max(48, drawWidth);
      Frame layout = new Frame(x, y, scale, draft);
      // The key is the page version, such as "4", or the verification stage and challenge id, such
      // as "MFA:3:" when there is no challenge.
      String stateKey = mfa == null
        ? Integer.toString(snapshot.version)
        : "MFA:" + mfa.verification.stage + ":" + (challenge == null ? "" : challenge.id);
      LayerTiles previous = cachedPanel;
      // A new page, or a snapshot whose timestamp differs from the panel's revision, resets focus,
      // the backdrop picker and the scroll. Page 1 also clears all text, hides the world list and
      // returns the cards to the top.
      if (previous != null && (!previous.stateKey.equals(stateKey) || previous.revision != snapshot.timestamp)) {
        resetScroll();
        layoutVersion++;
        focusedField = -1;
        showBackdrop = false;
        if (snapshot.version == 1) {
          searchText = "";
          usernameText = "";
          passwordText = "";
          showWorldList = false;
          cardScroll.offset = 0.0f;
        }
      }
      // A panel moved to a new origin or rebuilt with another row height gets its drag and
      // momentum reset and is retired. The same panel is passed on as the previous layout for
      // anchoring the cards.
      LayerTiles currentPanel = cachedPanel;
      if (currentPanel != null && (currentPanel.x != x || currentPanel.y != y || currentPanel.frame.rowHeight != scale)) {
        resetScroll();
        layoutVersion++;
      }

    // Momentum advances once per build, using the time taken on entry.
    cardScroll.tick(frameTimeNanos);
    worldScroll.tick(frameTimeNanos);

      // The builder collects items in order. Its masked flag comes from the global login request
      // and disables play and favourite buttons.
      PanelBuilder builder = new PanelBuilder(this, layout, x, y, GameClient.loginRequested);
      // The background frame comes first. Its style is 1 on the character list, which drawCard
      // renders as a border with no fill.
      builder.addItem("panel", "", new Rect(layout.x, layout.y, layout.width, layout.height), 1, mfa == null && snapshot.version == 4 ? 1 : 0, "", false, false, new CharacterAppearanceSaver(2), null);
      if (mfa != null) drawMfaPanel(builder, mfa, status);
      else if (snapshot.version == 4) drawCharacterSelect(builder, snapshot, currentPanel);
      else if (snapshot.version == 5) drawSignInForm(builder, snapshot);
      else drawWelcome(builder, snapshot);
      // The bottom status line is skipped on the verification page. Its text is the status
      // argument if given, otherwise "Connecting..." while masked, otherwise the snapshot's
      // handle.
      if (mfa == null) {
        String text = status.isEmpty() ? builder.masked ? "Connecting to your world..." : snapshot.handle : status;
        builder.addLabel(layout.x + 16, layout.y + layout.height - 21, layout.width - 32, 18, 2, text);
      }
      // The option buttons come after the page's items, so they are drawn later and hit-tested as
      // part of the same list.
      drawOptionButtons(builder);
      // The panel records layoutVersion after any bumps above, so it stays valid until the next
      // one.
      panel = new LayerTiles(builder.items, builder.cardArea, builder.worldArea, layout, x, y, stateKey, snapshot.timestamp, layoutVersion);
      // Published under the lock; input tasks compare the panels they hold against this one.
      cachedPanel = panel;
    }
    // Fonts and speed are stored before drawing because drawCard reads them from the fields.
    this.primaryFont = primaryFont;
    this.secondaryFont = secondaryFont;
    // For example, a frameDelta of 10 becomes 4 and 0 becomes 0.01.
    animSpeed = Math.min(4.0d, Math.max(0.01d, frameDelta));
    // Collects the usernames of the cards drawn this frame, which decides which model slots
    // survive.
    HashSet visibleKeys = new HashSet();
    // The outer clip is saved so each hotspot can be clipped to its own rectangle. The finally
    // block restores it even if drawing throws.
    int outerLeft = SoftwareCanvas.clipLeft;
    int outerTop = SoftwareCanvas.clipTop;
    int outerRight = SoftwareCanvas.clipRight;
    int outerBottom = SoftwareCanvas.clipBottom;
    try {
      // Items are drawn in the order they were added, so later ones cover earlier ones.
      for (Object item : panel.entries) {
        TileEntry hotspot = (TileEntry) item;
        Rect clip = hotspot.clip;
        // Each hotspot is drawn only inside the intersection of its clip and the outer clip. An
        // empty intersection skips the hotspot entirely, so that frame it gets no hover test or
        // model slot.
        int canvasW = Math.max(0, outerRight - outerLeft);
        int canvasH = Math.max(0, outerBottom - outerTop);
        int insetLeft = clip.x;
        int insetTop = clip.y;
        int left = Math.max(insetLeft, outerLeft);
        int top = Math.max(insetTop, outerTop);
        int right = Math.min(insetLeft + clip.width, outerLeft + canvasW);
        int bottom = Math.min(insetTop + clip.height, outerTop + canvasH);
        int clippedW = Math.max(0, right - left);
        int clippedH = Math.max(0, bottom - top);
        if (clippedW == 0 || clippedH == 0) continue;
        // SoftwareCanvas.setClip takes bottom, left, right and top, in that order.
        SoftwareCanvas.setClip(top + clippedH, left, left + clippedW, top);
        drawCard(hotspot, mouseX, mouseY, visibleKeys);
      }
    } finally {
      SoftwareCanvas.setClip(outerBottom, outerLeft, outerRight, outerTop);
      // Runs even when drawing fails, so the cache never keeps slots for cards that were not
      // drawn.
      modelCache.keySet().retainAll(visibleKeys);
    }
  }

  /**
   * True only when a panel exists and a field on the current page has focus: username or password
   * on page 5, or search on page 4.
   */
  public final synchronized boolean hasFocus() {
    return cachedPanel != null && (client.state == 5 && (focusedField == 0 || focusedField == 1) || client.state == 4 && focusedField == 2);
  }

  /**
   * Key codes follow ASCII: 27 Escape, 10 or 13 Enter, 9 Tab, 8 Backspace, and 32 to 126 printable
   * characters. Everything is ignored while a game login is requested.
   */
  public final synchronized void handleKeyPress(int keyCode) {
    if (GameClient.loginRequested) return;
    // Escape undoes one layer per press: field focus first, then the backdrop picker, then the
    // world list, and finally the page itself.
    if (keyCode == 27) {
      resetScroll();
      layoutVersion++;
      if (focusedField >= 0) {
        focusedField = -1;
        ObmedexRuntime.notifyUiThread();
      }
      else if (showBackdrop) showBackdrop = false;
      else if (showWorldList) showWorldList = false;
      else {
        closeDialog();
        // Leaving the other-account form returns to the character list; leaving page 3 resets the
        // session manager.
        if (client.state == 5) client.state = 4;
        else if (client.state == 3) client.reset();
      }
      return;
    }
    // Enter on page 1 clears the game client's credentials and restarts the session manager.
    if ((keyCode == 10 || keyCode == 13) && client.state == 1) {
      GameClient game = (GameClient) gameContext.client;
      game.username = "";
      game.password = "";
      client.restart();
      return;
    }
    // Tab alternates between username and password. Any focus other than the username, including
    // none, moves to the username.
    if (keyCode == 9 && client.state == 5) {
      focusedField = focusedField == 0 ? 1 : 0;
      ObmedexRuntime.postMessage(getActiveText(), focusedField == 1);
      return;
    }
    // Enter in the username field moves focus to the password. With any other focus on this page,
    // the form is submitted.
    if ((keyCode == 10 || keyCode == 13) && client.state == 5) {
      if (focusedField == 0) {
        focusedField = 1;
        ObmedexRuntime.postMessage(passwordText, true);
      }
      else submit();
      return;
    }
    // Enter in the search field only releases focus; the filter already applied stays.
    if ((keyCode == 10 || keyCode == 13) && focusedField == 2) {
      focusedField = -1;
      ObmedexRuntime.notifyUiThread();
      return;
    }
    // Backspace goes through setActiveText, so the filter, the cap and the search-reset rules run
    // again.
    if (focusedField >= 0 && keyCode == 8) {
      String value = getActiveText();
      if (!value.isEmpty()) {
        setActiveText(value.substring(0, value.length() - 1));
      }
    }
    else if (focusedField >= 0 && keyCode >= 32 && keyCode <= 126) setActiveText(getActiveText() + (char) keyCode);
  }

  /**
   * Null until the first buildPanel and after invalidateCache.
   */
  public final LayerTiles layerTiles() {
    return cachedPanel;
  }

  /**
   * A form at most 420 pixels wide, centred in the frame. Frames under 340 pixels high drop the
   * explanatory line and start the fields at 46 instead of 86.
   */
  public final void drawSignInForm(PanelBuilder builder, SessionSnapshot info) {
    Frame layout = builder.layout;
    int gap = layout.rowHeight;
    int width = layout.width - 32;
    int formW = Math.min(420, width);
    int x = layout.x + (layout.width - formW) / 2;
    int y = layout.y;
    boolean compact = layout.height < 340;
    int fieldY = y + (compact ? 46 : 86);
    builder.addHeading("PLAY ANOTHER ACCOUNT", y + 12);
    if (!compact) builder.addLabel(layout.x + 16, y + 44, width, 28, 1, "This character's owner security checks still apply.");
    builder.addField("username", "Character username", usernameText, x, fieldY, formW, 0, false);
    builder.addField("password", "Game password", passwordText, x, fieldY + gap + 8, formW, 1, true);
    // The buttons sit near the frame's bottom but never above the two fields. For example, gap 48
    // and fieldY = y+86 give at least y+198; in a 400-high frame they sit at y+324.
    int actionY = Math.max((fieldY + (gap + 8) * (2)), y + layout.height - gap - 28);
    int bw = (formW - 8) / 2;
    // Sign in is disabled while the snapshot's remember flag is set.
    builder.addButton("other-submit", "Sign in", x, actionY, bw, 1, "", info.remember, false, new MenuActionTask(this, 1));
    builder.addButton("back", "Back", x + bw + 8, actionY, bw, 0, "", false, false, new MenuActionTask(this, 6));
  }

  /**
   * Draws one hotspot by kind: 1 frame, 2 and 3 text, 6 character card, 8 scrollbar handle, 5 text
   * field, 7 favourite, and any other kind as a button. Disabled hotspots never hover.
   */
  public final void drawCard(TileEntry hotspot, int mx, int my, HashSet visibleKeys) {
    Rect rect = hotspot.bounds;
    boolean hover = false;
    if (!hotspot.disabled) {
      // Only the part of the bounds inside the clip reacts to the pointer.
      Rect clip = hotspot.clip;
      int left = Math.max(rect.x, clip.x);
      int top = Math.max(rect.y, clip.y);
      int visibleW = Math.max(0, Math.min(rect.x + rect.width, clip.x + clip.width) - left);
      int visibleH = Math.max(0, Math.min(rect.y + rect.height, clip.y + clip.height) - top);
      hover = mx >= left && mx < left + visibleW && my >= top && my < top + visibleH;
    }
    // Focus comes from hoveredCardId and is independent of the pointer.
    boolean focused = hotspot.key.equals(hoveredCardId);
    if (hotspot.kind == 1) {
      if (hotspot.style == 0) {
        fillRect(rect.x, rect.y, rect.width, rect.height, 0x140b25, 116);
      }
      drawBorder(rect.x, rect.y, rect.width, rect.height, 0xe1bd78, 210);
      return;
    } else if (hotspot.kind == 2 || hotspot.kind == 3) {
      boolean selected = hotspot.style == 3;
      // Headings (kind 3) and style-3 labels use the primary font and gold; other labels style 2
      // and up are gold too.
      Font labelFont = (selected || hotspot.kind == 3) ? this.primaryFont : this.secondaryFont;
      String label = truncateText(hotspot.label, rect.width - 8, labelFont);
      drawText(rect.x + (rect.width / 2), rect.y + (rect.height / 2) + 5, hotspot.style >= 2 || hotspot.kind == 3 ? 0xe1bd78 : 0xcdc1db, labelFont, label, true);
    } else if (hotspot.kind == 6) {
      // Marks this card's model slot as still in use for this frame.
      visibleKeys.add(hotspot.account.username);
      // The session manager asks for each listed character's details when the list arrives.
      fillRect(rect.x, rect.y, rect.width, rect.height, hover ? 0x3f225e : 0x251238, 102);
      drawBorder(rect.x, rect.y, rect.width, rect.height, hotspot.active ? 0xe1bd78 : 0x9973bf, 190);
      fillRect(rect.x + 1, rect.y + 1, rect.width - 2, 2, hotspot.active ? 0xe1bd78 : 0xb388dc, 190);
      int headCenterX = rect.x + (rect.width / 2);
      int headY = rect.y + 10;
      // The portrait has no art: a plain square stands in its frame.
      fillRect(headCenterX - 38, headY, 76, 76, 0x492660, 255);
      LoginName entry = hotspot.account;
      int portraitCenterY = rect.y + 50;
      String entryName = entry.username;
      SavedAccount appearance;
      // The appearance is looked up under the store's class lock, with the name normalised to
      // lowercase and underscores, so "Mod-Zed " becomes "mod_zed".
      synchronized (AccountStore.class) {
        appearance = (SavedAccount) AccountStore.accounts.get(entryName == null ? ""
          : entryName.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_'));
      }
      if (appearance != null) {
        // Each username gets its slot lazily, with a fresh id.
        ModelSlot slot = (ModelSlot) modelCache.get(entry.username);
        if (slot == null) {
          slot = new ModelSlot(nextModelId++);
          modelCache.put(entry.username, slot);
        }

        // A failure while building the head is swallowed, so the card still draws with whatever
        // buffer the slot already holds.
        try {
          ChatHeadBuilder.warmModels(appearance);
          Widget widget = slot.widget;
          // Sequence 9840 is used only when the table is long enough to contain it.
          AnimationSequence animation = AnimationSequence.sequences != null && AnimationSequence.sequences.length > 9840 ? AnimationSequence.sequences[9840] : null;
          if (animation != null && animation.frameCount > 0 && animation.frame2IDS != null && animation.frameLengths != null) {
            // The frame count is capped by all three arrays, so the indices below stay in range.
            int frameCount = Math.min(animation.frameCount, Math.min(animation.frame2IDS.length, animation.frameLengths.length));
            if (frameCount > 0) {
              // A frame out of range, as for a new widget, is seeded from the username's hash;
              // floorMod keeps the result non-negative, so cards start at different frames.
              if (widget.animationFrame < 0 || widget.animationFrame >= frameCount) widget.animationFrame = Math.floorMod(entry.username.hashCode(), frameCount);
              widget.animationCycle += animSpeed;
              // Each frame lasts at least one unit. For example, a cycle of 2.5 with frames of
              // length 1 advances two frames and leaves 0.5.
              while (widget.animationCycle > Math.max(1.0d, animation.frameDuration(widget.animationFrame))) {
                widget.animationCycle -= Math.max(1.0d, animation.frameDuration(widget.animationFrame));
                widget.animationFrame = (widget.animationFrame + 1) % frameCount;
              }

              ModelData previewModel = ChatHeadBuilder.buildChatHead(appearance, slot.widget);
              if (previewModel != null && previewModel.vertexCount > 0 && previewModel.triangleCount > 0) {
                TerrainMeshData queued = ListEntry.reuseOrBuild(previewModel, slot.buffer);
                // The slot keeps its old buffer when no mesh comes back.
                if (queued != null) slot.buffer = queued;
              }
            }
          }
        } catch (RuntimeException ignored) {
        }

        TerrainMeshData buffer = slot.buffer;
        // The head tilts slightly more under the pointer; the queued step receives a quarter of
        // this value.
        float pitch = hover ? 0.155f : 0.140f;

        // Only complete buffers are queued, and one without a layout is logged as a transient
        // upload first.
        if (buffer != null && buffer.baseModel != null && buffer.vertexData != null && buffer.vertexCount > 0) {
          if (buffer.layout == null) {
            ListEntry.logTransientUpload("login-profile-transient-upload", buffer.baseModel, headCenterX, portraitCenterY, 2112, 1984, Math.abs(pitch * 0.25f));
          }
          TerrainAtlas.enqueueCommand(new LoginProfileStep(headCenterX, portraitCenterY, Math.abs(pitch * 0.25f), buffer.baseModel, buffer.indices, buffer.vertexData, buffer.vertexCount, buffer.layout));
        }

      }
      String displayName = hotspot.account.username;
      // Underscores in usernames are shown as spaces.
      drawText(headCenterX, rect.y + 101, 0xf6eeff, primaryFont, displayName.replace('_', ' '), true);
    } else if (hotspot.kind == 8) {
      fillRect(rect.x, rect.y, rect.width, rect.height, 0xe1bd78, 205);
    } else if (hotspot.kind == 5) {
      fillRect(rect.x, rect.y, rect.width, rect.height, 0x180d29, 145);
      drawBorder(rect.x, rect.y, rect.width, rect.height, hotspot.active ? 0xc18bff : 0x82609f, 230);
      // The caret shows during the first half of each second while the field is active.
      String value = truncateText(hotspot.label, rect.width - 20, secondaryFont) + (hotspot.active && System.currentTimeMillis() % 1000 < 500 ? "|" : "");
      drawText(rect.x + 10, rect.y + (rect.height / 2) + 5, hotspot.style == 0 ? 0xcdc1db : 0xf6eeff, secondaryFont, value, false);
    } else {
      // Buttons have no art: a solid fill per style, lighter under the pointer or focus.
      boolean lit = hover || focused;
      // The fill depends on style 1, style 2 or any other style, with a lighter shade when lit.
      // Disabled buttons are drawn at alpha 110.
      int fill = hotspot.style == 1 ? (lit ? 0x8a5cc4 : 0x6b3f9e) : hotspot.style == 2 ? (lit ? 0x4a3a70 : 0x35264f) : (lit ? 0x5c3578 : 0x492660);
      int alpha = hotspot.disabled ? 110 : (lit ? 235 : 208);
      fillRect(rect.x, rect.y, rect.width, rect.height, fill, alpha);
      // Active or focused buttons get an inset gold border, fully opaque when focused.
      if (hotspot.active || focused) {
        drawBorder(rect.x + 2, rect.y + 2, rect.width - 4, rect.height - 4, 0xe1bd78, focused ? 255 : 180);
      }
      if (focused) {
        fillRect(rect.x + 3, rect.y + 3, rect.width - 6, rect.height - 6, 0x000000, 55);
      }
      // A favourite with a label shows the text; an empty label draws a star instead.
      if (hotspot.kind == 7) {
        if (!hotspot.label.isEmpty()) {
          drawText(rect.x + (rect.width / 2), rect.y + (rect.height / 2) + 5, 0xe1bd78, primaryFont, hotspot.label, true);
        } else {
          // Five-pointed star, filled one scanline at a time.
          int cx = rect.x + (rect.width / 2);
          int cy = rect.y + (rect.height / 2);
          int rgb = hotspot.active ? 0xe1bd78 : 0xcdc1db;
          int starAlpha = hotspot.disabled ? 130 : 255;
          // The ten vertices alternate between radius 14 and 6, 36 degrees apart, starting
          // straight up at -π/2.
          double[] xs = new double[10];
          double[] ys = new double[10];
          for (int i = 0; i < 10; i++) {
            double angle = -Math.PI / 2 + i * Math.PI / 5;
            double radius = (i % 2 == 0) ? 14 : 6;
            xs[i] = cx + Math.cos(angle) * radius;
            ys[i] = cy + Math.sin(angle) * radius;
          }
          // Even-odd scanline fill: edges crossing each row are sorted and filled in pairs across
          // the 29 rows the star spans.
          for (int yy = cy - 14; yy <= cy + 14; yy++) {
            double[] intersections = new double[10];
            int count = 0;
            for (int i = 0, j = 9; i < 10; j = i++) {
              // Each edge counts as crossing a row only when its end points lie on opposite sides
              // of it, so a vertex on the row adds a single crossing.
              boolean yi = ys[i] > yy;
              boolean yj = ys[j] > yy;
              if (yi != yj) {
                intersections[count++] = xs[i] + (xs[j] - xs[i]) * (yy - ys[i]) / (ys[j] - ys[i]);
              }
            }
            Arrays.sort(intersections, 0, count);
            for (int i = 0; i + 1 < count; i += 2) {
              // Rounding inward keeps each filled span inside the polygon.
              int sx = (int) Math.ceil(intersections[i]);
              int ex = (int) Math.floor(intersections[i + 1]);
              fillRect(sx, yy, ex - sx + 1, 1, rgb, starAlpha);
            }
          }
        }
        return;
      }
      // The icons have no art, so every button shows its label alone, centred. Under 80px wide,
      // the globe button's label sits at the bottom-right, untruncated.
      boolean globeWideLabel = hotspot.icon.equals("globe") && (rect.width < 80);
      // Disabled labels are dim, active labels gold, and all others near white.
      int textColor = hotspot.disabled ? 0xcdc1db : hotspot.active ? 0xe1bd78 : 0xf6eeff;
      int textCenter = rect.x + rect.width / 2;
      int maxWidth = rect.width - 12;
      if (globeWideLabel) {
        drawText(rect.x + rect.width - 9, rect.y + rect.height - 6, 0xf6eeff, secondaryFont, hotspot.label, true);
      } else
        drawText(textCenter, rect.y + (rect.height / 2) + 5, textColor, secondaryFont, truncateText(hotspot.label, maxWidth, secondaryFont), true);
    }
  }

  /**
   * Does nothing without a drag. A drag whose panel has been retired is dropped along with any
   * momentum.
   */
  public final synchronized void updateDrag(long eventNanos, int globalX, int globalY) {
    PendingClick active = dragState;
    if (active == null) return;
    if (!isCacheValid(active.panel)) {
      resetScroll();
      return;
    }

    // A press becomes a drag only after moving more than this many pixels on either axis, at least
    // 10. From then on hoveredCardId is cleared, so no hotspot is drawn as focused.
    int threshold = Math.max(10, active.panel.frame.rowHeight / 6);
    if (Math.abs(globalX - active.startX) > threshold || Math.abs(globalY - active.startY) > threshold) {
      active.resolved = true;
      hoveredCardId = "";
    }

    if (active.resolved && active.sound != null) {
      // The world strip follows horizontal movement and the cards vertical movement. The delta is
      // positive when the pointer moves left or up, so the content moves with the pointer.
      float deltaX = active.sound == worldScroll ? active.lastX - globalX : active.lastY - globalY;
      TileEntry hotspot = active.tile;
      if (hotspot != null && hotspot.kind == 8) {
        // Dragging the handle maps pointer travel onto the full offset range. For example, a
        // 300-pixel area with a 60-pixel handle gives a track of 240; with maxOffset 480, 10
        // pixels of travel scroll 20.
        float trackTravel = Math.max(1, active.panel.cardArea.height - hotspot.bounds.height);
        active.sound.offset = active.startOffset + (globalY - active.startY) * active.sound.maxOffset / trackTravel;
        active.sound.velocity = 0.0f;
        active.sound.clamp();
      } else {
        // The interval is clamped to between 8 and 100 ms before computing release momentum. For
        // example, 12 pixels over 16 ms gives 750, and the speed is capped at ±1800.
        float elapsed = Math.max(0.008f, Math.min(0.100f, (eventNanos - active.lastNanos) / 1_000_000_000.0f));
        active.sound.offset += deltaX;
        active.sound.clamp();
        if (deltaX != 0.0f) active.sound.velocity = Math.max(-1800.0f, Math.min(1800.0f, deltaX / elapsed));
      }
    }
    // The last position is tracked even before the drag resolves, so the first scroll step is
    // measured only from the previous event.
    active.lastX = globalX;
    active.lastY = globalY;
    active.lastNanos = eventNanos;
  }

  /**
   * Clears the form, fills in the username and passes it to unlinkCharacter. Unless on page 1, it
   * then opens the other-account form with the password focused.
   */
  public final synchronized void setUsername(String newUsername) {
    closeDialog();
    this.usernameText = newUsername == null ? "" : newUsername;
    client.unlinkCharacter(usernameText);
    if (client.state != 1) {
      client.state = 5;
      focusedField = 1;
      ObmedexRuntime.postMessage("", true);
    }
  }

  /**
   * Builds the header, the search and world row, the optional world strip, the card grid with its
   * scrollbar, and the footer buttons, using the previous panel to keep the scroll anchored.
   */
  public final void drawCharacterSelect(PanelBuilder builder, SessionSnapshot info, LayerTiles previous) {
    Frame layout = builder.layout;
    int gap = layout.rowHeight;
    int margin = 12;
    int x = layout.x + margin;
    int y = layout.y;
    int w = layout.width - (margin * 2);
    int h = layout.height;
    boolean compact = h < 360;
    boolean tight = w < 500;
    // Frames under 360 pixels high shrink the header to 30, and frames under 300 drop it while the
    // world list is open. Widths under 500 switch to short labels.
    int headerHeight = showWorldList && h < 300 ? 0 : compact ? 30 : 58;
    if (headerHeight > 0) {
      int titleHeight = compact ? headerHeight - 4 : 26;
      builder.addLabel(x, y + 5, w, titleHeight, 2, tight ? "YOUR CHARACTERS" : "CHOOSE YOUR CHARACTER");
      if (!compact) {
        // Whole hours are shown, so 7,199 seconds reads "1h remaining".
        builder.addLabel(x, y + 31, w, 20, 1, info.title + " / " + (secondsUntilExpiry() / 3600L) + "h remaining");
      }
    }
    int rowY = y + headerHeight;
    int iconButtonW = tight ? gap : 98;
    int worldButtonW = tight ? gap : 144;
    int controlGaps = 8 * 2;
    // The search takes what the two buttons leave. For example, w = 676 gives 676 - 144 - 98 - 16
    // = 418.
    int searchW = w - worldButtonW - iconButtonW - controlGaps;
    builder.addField("search", "Find a character", searchText, x, rowY, searchW, 2, false);
    String worldText = tight ? Integer.toString(currentWorldId()) : "World " + currentWorldId() + (showWorldList ? "  -" : "  +");
    builder.addButton("world-toggle", worldText, x + searchW + 8, rowY, worldButtonW, 2, "globe", false, showWorldList, new MenuActionTask(this, 8));
    // Refresh is disabled and relabelled while the snapshot's trusted flag is set.
    String refreshText = tight ? info.trusted ? "..." : "Refresh" : info.trusted ? "Refreshing..." : "Refresh";
    builder.addButton("refresh", refreshText, x + w - iconButtonW, rowY, iconButtonW, 2, "", info.trusted, false, new StatusMessageTask(client, 7));
    int listTop = rowY + gap + 4;
    Rect panelForPositional = builder.origin;
    if (showWorldList) {
      int stripX = x + gap + 4;
      int arrowTotal = gap * 2;
      int stripW = w - arrowTotal - 8;
      final int worldCount = 5;
      builder.worldArea = new Rect(stripX, listTop, stripW, gap);
      int cellW = Math.max(132, arrowTotal + 12);
      int cellGap = 8;
      // The offset limit is the content width minus the strip. For example, gap 48 and w = 676
      // give a 572-wide strip against 5·140 - 8 = 692, so the limit is 120.
      float maxScroll = Math.max(0, worldCount * (cellW + cellGap) - cellGap - stripW);
      worldScroll.maxOffset = maxScroll;
      worldScroll.clamp();
      // The arrows are disabled at either end and step by one cell plus its gap.
      builder.addButton("world-left", "<", x, listTop, gap, 2, "", worldScroll.offset <= 0.0f, false, new SettingsTask(this, cellW + cellGap, 1));
      builder.addButton("world-right", ">", x + w - gap, listTop, gap, 2, "", worldScroll.offset >= worldScroll.maxOffset, false, new SettingsTask(this, cellW + cellGap, 2));
      // The strip's rectangle is the builder's cursor while the world cells are added, and the
      // origin rectangle is restored afterwards.
      builder.cursor = builder.worldArea;
      for (int world = 1; world <= worldCount; world++) {
        String suffix = world == 1 ? " / Free" : world == worldCount ? " / Dev" : " / Members";
        // Cells move left as the strip scrolls; the cell matching the current world is marked
        // active.
        int cellX = (stripX + (world - 1) * (cellW + cellGap)) - (int) worldScroll.offset;
        builder.addButton("world:" + world, "World " + world + suffix, cellX, listTop, cellW, 0, "", false, currentWorldId() == world, new SettingsTask(this, world, 3));
      }
      builder.cursor = panelForPositional;
      listTop += gap + 4;
    }
    int bottomPadding = compact ? 18 : 26;
    int footerTop = y + h - gap - bottomPadding;
    // The card area runs from the list top to just above the footer, and is at least 12 pixels
    // high.
    builder.cardArea = new Rect(x, listTop, w, Math.max(12, footerTop - listTop - 4));
    ArrayList<LoginName> visible = new ArrayList<>();
    // The filter is normalised like the store keys and matched as a substring, so an empty search
    // lists every character.
    String filter = searchText.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
    for (LoginName account : (List<LoginName>) info.scopes) if (account.username.contains(filter)) visible.add(account);
    int maxColumns = SeasonHelper.isReady() ? 2 : 4;
    int viewportInnerW = layout.width - 40;
    int minCardW = 220;
    int cardGap = 8;
    int cardW = Math.max(minCardW, gap * 3 + 64);
    int cols = Math.min(maxColumns, Math.max(1, (layout.width - 32) / (cardW + cardGap)));
    // For example, layout width 720 and gap 48 give cards of max(220, 208) = 220, so 688/228 = 3
    // columns; the cards are then widened to (680 - 16)/3 = 221.
    cardW = (viewportInnerW - (cols - 1) * cardGap) / cols;
    int cardH = gap + 116;
    int cardPitch = cardH + 8;
    ClickSound scroll = cardScroll;
    // Keep the first visible card in place when the list contents change.
    if (previous != null && previous.cardArea != null && dragState == null && previous.version == layoutVersion) {
      TileEntry anchor = null;
      for (Object item : previous.entries) {
        TileEntry candidate = (TileEntry) item;
        // The anchor is the first card on the previous panel whose bottom lies below the top of
        // the card area.
        if (candidate.kind == 6 && candidate.bounds.y + candidate.bounds.height > previous.cardArea.y) {
          anchor = candidate;
          break;
        }
      }
      if (anchor != null) {
        for (int index = 0; index < visible.size(); index++) {
          if (((LoginName) visible.get(index)).id == anchor.account.id) {
            int oldScreenY = anchor.bounds.y - previous.cardArea.y;
            List previousAccounts = accounts;
            ArrayList currentAccounts = new ArrayList();
            for (LoginName account : visible) currentAccounts.add(account.id);
            if (!previousAccounts.equals(currentAccounts)) {
              // The anchor's new row is placed where it was. For example, index 5 in 3 columns is
              // row 1; with pitch 172 and an old screen offset of -20, the scroll offset becomes
              // 192.
              scroll.offset = ((index / cols) * cardPitch) - oldScreenY;
            }
            break;
          }
        }
      }
    }
    ArrayList currentAccountIds = new ArrayList();
    for (LoginName account : visible) currentAccountIds.add(account.id);
    // These ids become the baseline for the next comparison.
    accounts = currentAccountIds;
    // For example, 7 cards in 3 columns make 3 rows of 172, and 516 - 8 - 300 leaves a limit of
    // 208.
    scroll.maxOffset = Math.max(0, ((visible.size() + cols - 1) / cols) * cardPitch - 8 - builder.cardArea.height);
    scroll.clamp();
    builder.cursor = builder.cardArea;
    for (int index = 0; index < visible.size(); index++) {
      LoginName account = (LoginName) visible.get(index);
      int cardY = listTop + ((index / cols) * cardPitch) - (int) scroll.offset;
      // Cards wholly outside the viewport get no hotspot.
      if (cardY + cardH <= listTop || cardY >= listTop + builder.cardArea.height) continue;
      int cardX = (x + (cardW + cardGap) * (index % cols));
      builder.addItem("card:" + account.id, account.username.replace('_', ' '), new Rect(cardX, cardY, cardW, cardH), 6, 0, "", false, account.isPrimary, null, account);
      int favoriteSize = gap;
      // The favourite shows "..." and is disabled while its id is in the snapshot's permissions or
      // the builder is masked.
      builder.addItem("favorite:" + account.id, info.permissions.contains(account.id) ? "..." : "", new Rect(cardX + cardW - favoriteSize - 6, cardY + 6, favoriteSize, favoriteSize), 7, 2, "", builder.masked || info.permissions.contains(account.id), account.isPrimary, new CharacterTask(this, account, 0), account);
      // The play button sits 10 pixels from the card's bottom and is disabled while the remember
      // flag is set.
      builder.addButton("play:" + account.id, builder.masked ? "Connecting..." : "Play", cardX + 10, cardY + cardH - 10 - favoriteSize, cardW - 20, 1, "", info.remember, false, new CharacterTask(this, account, 1));
    }
    if (visible.isEmpty()) {
      // With no characters at all the snapshot's detail text is shown; with characters that match
      // nothing, the fixed message is shown.
      String empty = info.scopes.isEmpty() ? info.detail : "No matching characters.";
      builder.addLabel(layout.x + 20, listTop + Math.max(0, (builder.cardArea.height - 30) / 2), viewportInnerW, 30, 1, empty);
    }
    builder.cursor = panelForPositional;
    float maxScrollY = scroll.maxOffset;
    if (maxScrollY > 0.0f) {
      int trackHeight = builder.cardArea.height;
      // The handle's size is proportional to the view, at least 28 pixels. For example, a
      // 300-pixel track with offset limit 208 gives 90000/508 = 177.
      int handleHeight = Math.min(trackHeight, Math.max(28, Math.round(trackHeight * trackHeight / (trackHeight + maxScrollY))));
      // The handle's position follows the scroll fraction along the free part of the track.
      int handleY = listTop + Math.round((float) (trackHeight - handleHeight) * scroll.offset / scroll.maxOffset);
      builder.addItem("scrollbar", "", new Rect(x + w - 12, handleY, 12, handleHeight), 8, 0, "", false, false, new CharacterAppearanceSaver(2), null);
    }
    int otherWidth = tight ? viewportInnerW / 3 : 146;
    int signoutWidth = tight ? otherWidth : 110;
    // The manage button takes whatever width the other two buttons and the two gaps leave.
    int manageWidth = w - otherWidth - signoutWidth - (8 * 2);
    int footerY = footerTop;
    builder.addButton("other", "Other account", x, footerY, otherWidth, 0, "", false, false, new MenuActionTask(this, 2));
    builder.addButton("manage", tight ? "Link accounts" : "Manage linked accounts", x + otherWidth + 8, footerY, manageWidth, 2, "", false, false, new MenuActionTask(this, 3));
    builder.addButton("signout", "Sign out", x + w - signoutWidth, footerY, signoutWidth, 2, "", false, false, new MenuActionTask(this, 9));
  }

  /** Seconds left of the signed-in session, 0 when signed out or expired. */
  private long secondsUntilExpiry() {
    ClientSession session = client.session;
    return session == null ? 0L : Math.max(0L, session.expiresAtSeconds - System.currentTimeMillis() / 1000L);
  }

  public int currentWorldId() {
    int world = 1;
    try {
      // Non-numeric pending input falls back to world 1.
      world = Integer.parseInt(((GameClient) gameContext.client).pendingInput);
    } catch (NumberFormatException e) {
      // Falls back to world 1.
    }
    return world;
  }

  /**
   * Page 3 asks the user to finish in the browser, page 2 waits to restore the session, and any
   * other page offers sign-in and the remember toggle.
   */
  public final void drawWelcome(PanelBuilder builder, SessionSnapshot info) {
    Frame layout = builder.layout;
    int x = layout.x + (layout.width / 2);
    int y = layout.y;
    int w = layout.width - 32;
    boolean launching = info.version == 3;
    boolean restoring = info.version == 2;
    boolean compactHeight = layout.height < 320;
    String title = restoring ? "RESTORE YOUR SIGN-IN" : launching ? "FINISH SIGNING IN" : "WELCOME TO OBMEDEX";
    builder.addHeading(title, y + 14);
    String copy = launching ? "Finish signing in in your browser."
      : restoring ? "Reconnecting to your Obmedex account."
      : "One website account. All your characters.";
    builder.addLabel(layout.x + 16, y + 44, w, 24, 1, copy);
    // Short frames start the content at 74. Otherwise it sits near the middle; for example, height
    // 500 gives max(94, 190) = 190.
    int contentY = y + (compactHeight ? 74 : Math.max(94, layout.height / 2 - 60));
    int bw = Math.min(220, (layout.width - 40) / 2);
    if (launching) {
      builder.addLabel(layout.x + 16, contentY, w, 34, 3, info.subtitle);
      builder.addButton("browser", "Open browser", x - bw - 4, contentY + 40, bw, 1, "", false, false, new StatusMessageTask(client, 3));
      builder.addButton("cancel", "Cancel", x + 4, contentY + 40, bw, 0, "", false, false, new StatusMessageTask(client, 4));
    } else if (restoring) {
      builder.addLabel(layout.x + 16, contentY, w, 26, 2, info.remember ? "Checking your sign-in..." : "Waiting for connection...");
      builder.addButton("signout", "Use another account", x - Math.min(130, w / 2), contentY + 32, Math.min(260, w), 0, "", false, false, new StatusMessageTask(client, 5));
    } else {
      builder.addButton("signin", info.remember ? "Checking sign-in..." : "Sign in to Obmedex", x - Math.min(140, w / 2), contentY, Math.min(280, w), 1, "", info.remember, false,
        new StatusMessageTask(client, 6));
      // The toggle shows the enabled flag as active and is disabled while the remember flag is
      // set.
      builder.addButton("remember", info.enabled ? "[x] Remember me for 8 hours" : "[ ] Remember me for 8 hours", layout.x + 16, contentY + layout.rowHeight + 6, w, 2, "", info.remember,
        info.enabled, new MenuActionTask(this, 4));
    }
    int bottomPadding = layout.rowHeight;
    int registerY = y + layout.height - bottomPadding - 27;
    // The register button is added only when its row starts below the content the current variant
    // drew.
    int copyBottom = contentY + (launching ? layout.rowHeight + 40 : restoring ? layout.rowHeight + 32 : layout.rowHeight * 2 + 6) + 6;
    // The website hint needs a further 38 pixels beyond two rows of content.
    if (registerY > contentY + (layout.rowHeight * 2) + 38) builder.addLabel(layout.x + 16, registerY - 30, w, 24, 1, "MFA and passkeys are handled on the website.");
    if (registerY >= copyBottom) builder.addButton("register", "Create an account", x - Math.min(130, w / 2), registerY, Math.min(260, w), 2, "", false, false, new MenuActionTask(this, 5));
  }

  public final void submit() {
    // Both fields must be filled; the username is checked after trimming, the password as typed.
    if (usernameText.trim().isEmpty() || passwordText.isEmpty()) {
      client.statusMessage = "Enter a username and game password.";
      return;
    }
    ObmedexRuntime.notifyUiThread();
    // The password field is cleared as soon as a submit is attempted, whether or not a login is
    // sent.
    String password = passwordText;
    passwordText = "";
    SessionManager session = client;
    String username = usernameText;
    synchronized (session) {
      // Login is sent only while signed in to the account service, checked under the session lock.
      if (session.session != null) {
        session.fallbackApi.submitLogin(username, password);
      }
    }
  }

  /**
   * Six option buttons fill a grid of layout.optionColumns columns, row by row; the backdrop
   * picker is added above them when it is open.
   */
  public final void drawOptionButtons(PanelBuilder builder) {
    Frame layout = builder.layout;
    int optionGap = 6;
    int columns = layout.optionColumns;
    // For example, width 720 in 3 columns gives (720 - 12)/3 = 236 per button.
    int optionW = (layout.width - ((columns - 1) * optionGap)) / columns;
    int optionH = layout.rowHeight;
    String[] ids = {"settings", "music", "background", "fps", "gl", "close"};
    ClientHolder holder = gameContext;
    String[] labels = {"Settings", GameClient.allowInput ? "Music on" : "Music off", "Backdrop", GameClient.persistentToggle ? "FPS on" : "FPS off", "GL info", "Close"};
    String[] icons = {"settings", GameClient.allowInput ? "musicOn" : "musicOff", "", "", "gl", "close"};
    Runnable[] actions = {new ActionTask(holder, 0), new ActionTask(holder, 1), new MenuActionTask(this, 7), new ActionTask(holder, 2), new ActionTask(holder, 3), new ActionTask(holder, 4)};
    for (int i = 0; i < ids.length; i++) {
      int ox = layout.x;
      int optionX = (ox + (optionW + optionGap) * (i % columns));
      int optionsTop = layout.optionsTop;
      // The backdrop, FPS and GL buttons are drawn active to reflect their toggles.
      builder.addButton(ids[i], labels[i], optionX, (optionsTop + (optionH + optionGap) * (i / columns)), optionW, 2, icons[i], false, i == 2 ? showBackdrop : i == 3 ? GameClient.persistentToggle : i == 4 && GameClient.sessionToggle, actions[i]);
    }
    if (!showBackdrop) return;
    int panelW = Math.min(280, layout.width - 24);
    int panelX = (layout.x + (layout.width - panelW) / 2);
    // The picker sits three rows plus 34 pixels above the options, but no higher than 8 pixels
    // below the frame's top.
    int panelY = Math.max(layout.y + 8, layout.optionsTop - optionH * 3 - 34);
    builder.addItem("panel", "", new Rect(panelX - 8, panelY - 8, panelW + 16, optionH * 3 + 28), 1, 0, "", false, false, new CharacterAppearanceSaver(2), null);
    String[] backgroundNames = {"Artwork", "Grand Exchange", "Animated scene"};
    for (int i = 0; i < backgroundNames.length; i++) {
      // The picker's choices use SettingsTask mode 0, and the choice matching the selected mode is
      // marked active.
      builder.addButton("background:" + i, backgroundNames[i], panelX, (panelY + (optionH + optionGap) * (i)), panelW, 0, "", false, GameClient.selectedMode == i, new SettingsTask(this, i, 0));
    }
  }
}
