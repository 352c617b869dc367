/*
 * Created by PanelBuilder.addField with the field's index and its disabled argument; running it
 * stores that index as the screen's focusedField, then passes the screen's active text and the
 * flag to postMessage.
 */
package app.session;

import account.LoginScreen;
import app.input.ObmedexRuntime;

/**
 * Selects an editable field and opens the text entry for it.
 */
public final class RefreshTask implements Runnable {
  public final PanelBuilder owner;
  public final int index;
  public final boolean enabled;

  public RefreshTask(PanelBuilder owner, int index, boolean enabled) {
    this.owner = owner;
    this.index = index;
    this.enabled = enabled;
  }

  @Override
  public void run() {
    LoginScreen screen = owner.owner;
    screen.focusedField = index;
    ObmedexRuntime.postMessage(
      screen.getActiveText(), enabled);
  }
}
