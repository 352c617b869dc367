/*
 * Kind 0 stores the mode, clamping anything outside 0..2 to 0 (5 becomes 0), saves settings,
 * closes the backdrop panel and bumps stateVersion. Kinds 1 and 2 scroll the world list by minus
 * and plus value. Any other kind passes value as decimal text to the client's input, so 42 becomes
 * "42".
 */
package app.session;

import app.client.GameClient;
import auth.AccountClient;

/** Callbacks that act on the login screen with a captured integer value. */
public final class ValueTask implements Runnable {
  public final int kind;
  public final LoginScreen owner;
  public final int value;

  public ValueTask(LoginScreen owner, int value, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.value = value;
  }

  @Override
  public void run() {
    switch (kind) {
    case 0 -> {
      LoginScreen screen = owner;
      int mode = value;
      screen.clientHolder.getClass();
      int previousMode = GameClient.lastMode;
      GameClient.selectedMode = mode < 0 || mode > 2 ? 0 : mode;
      GameClient.saveSettings();
      screen.backdropPanelOpen = false;
      ++screen.stateVersion;
    }
    case 1 -> owner.worldScroll.scrollBy((float) -value);
    case 2 -> owner.worldScroll.scrollBy(value);
    default -> {
      AccountClient client = owner.clientHolder;
      client.getClass();
      String candidate = Integer.toString(value);
      ((GameClient) client.payload).inputValue = candidate;
      ((GameClient) client.payload).applyInput(candidate);
    }
    }
  }
}
