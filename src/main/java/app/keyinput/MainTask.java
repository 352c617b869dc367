/*
 * Runnable whose only action, when run, is calling DecodeUtils.stopMusic.
 */
package app.keyinput;

import app.asset.decode.DecodeUtils;

public final class MainTask implements Runnable {
  @Override
  public final void run() {
    DecodeUtils.stopMusic();
  }
}
