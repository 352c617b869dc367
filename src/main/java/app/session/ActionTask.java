/*
 * Runs one client action chosen by kind: 0 sets the client's pendingScreen to 1; 1, 2 and 3 flip
 * the instance, shared and session options, saving settings after the first two only; any other
 * kind exits.
 */
package app.session;

import app.buffer.OffsetTable;
import app.client.GameClient;
import app.debug.DebugFlags;
import app.platform.AndroidActivityBase;
import app.scene.DispatchTask;
import auth.AccountClient;

public final class ActionTask implements Runnable {
  public final int kind;
  public final AccountClient host;

  public ActionTask(AccountClient host, int kind) {
    this.kind = kind;
    this.host = host;
  }

  @Override
  public void run() {
    switch (kind) {
    case 0 -> ((GameClient) host.payload).pendingScreen = 1;
    case 1 -> {
      GameClient client = (GameClient) host.payload;
      client.instanceOption = !client.instanceOption;
      GameClient.saveSettings();
    }
    case 2 -> {
      host.getClass();
      GameClient.sharedOption = !GameClient.sharedOption;
      GameClient.saveSettings();
    }
    case 3 -> {
      host.getClass();
      GameClient.sessionOption = !GameClient.sessionOption;
    }
    // A debug exit handler that completes ends the action here; if it throws, the platform path
    // runs: with no Android activity the JVM exits with status 0, otherwise a DispatchTask of kind
    // 5 is posted to the activity's handler.
    default -> {
      AndroidActivityBase activity;
      host.getClass();
      DispatchTask handler = DebugFlags.exitHandler;
      if (handler != null) {
        try {
          handler.run();
          return;
        } catch (Throwable ignored) {
        }
      }
      activity = OffsetTable.pageSource;
      if (activity == null) {
        System.exit(0);
      } else {
        activity.handler.post(new DispatchTask(5, activity));
      }
    }
    }
  }
}
