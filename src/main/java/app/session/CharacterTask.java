/*
 * Acts on one character row, looking it up by id in the session's current list under the session's
 * monitor, so a row no longer in that list does nothing. Kind 0 starts sign-in on the session
 * executor with the current generation and session; any other kind clears field focus and launches
 * the reporter for the row's username.
 */
package app.session;

import app.client.SignInStepTask;
import app.keyinput.InputTrace;

public final class CharacterTask implements Runnable {
  public final int kind;
  public final LoginScreen owner;
  public final AccountEntry entry;

  public CharacterTask(LoginScreen owner, AccountEntry entry, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.entry = entry;
  }

  @Override
  public void run() {
    switch (kind) {
    case 0 -> {
      LoginScreen screen = owner;
      AccountEntry candidate = entry;
      LinkSession game = screen.game;
      synchronized (game) {
        final long targetId = candidate.id;
        AccountEntry current = game.characters.stream().filter(c -> c.id == targetId).findFirst().orElse(null);
        // claimedIds.add returns false for an id already claimed, so repeated clicks on the same
        // row start only one sign-in.
        if (game.session != null && current != null && game.claimedIds.add(candidate.id)) {
          long requestGeneration = game.generation;
          DeviceAuthorization requestSession = game.session;
          game.executor.execute(
              new SignInStepTask(
                  game, requestSession, current, requestGeneration, candidate));
        }
      }
    }
    default -> {
      final LoginScreen screen = owner;
      final AccountEntry candidate = entry;
      screen.focusedField = -1;
      InputTrace.flushTraceRequest();
      LinkSession game = screen.game;
      synchronized (game) {
        final long targetId = candidate.id;
        AccountEntry current = game.characters.stream().filter(c -> c.id == targetId).findFirst().orElse(null);
        if (game.session != null && !game.idle && current != null) {
          game.reporter.launch(current.username, "$web$");
        }
      }
    }
    }
  }
}
