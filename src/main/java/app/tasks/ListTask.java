/*
 * Hands a result to its owner on the owner's thread, chosen by kind. Kind 7 fills a touch-down
 * record for the input processor, and kind 8 sends Enter after an IME text was submitted without a
 * native input. Kind 9 counts down the latch that DeviceStatusMonitor.awaitHandler waits on. Kind
 * 10 applies a device pairing that the account service started: the manager waits out the polling
 * interval, then polls it. Kind 11 applies a fresh character list and asks for the appearance of
 * each character not asked for yet, for the login cards.
 */
package app.tasks;

import account.DeviceSignIn;
import account.LoginName;
import account.SessionLoader;
import account.SessionManager;
import app.input.KeyState;
import app.input.ObmedexInputProcessor;
import app.journal.GameClient;
import app.runtime2.SeasonHelper;
import app.worldmap.WorldMap;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;

public final class ListTask implements Runnable {
    public final Object owner;
    public final Object payload;
    public final int kind;

    public ListTask(Object owner, Object payload, int kind) {
        this.owner = owner;
        this.payload = payload;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 7 -> {
                // Fills the touch-down record on the client thread, before the touch's pointer
                // actions read it.
                ObmedexInputProcessor session = (ObmedexInputProcessor) owner;
                KeyState record = (KeyState) payload;
                GameClient game = session.game;
                WorldMap map = GameClient.activeWorldMap();
                record.callback = map != null && map.isInsideMap(record.type, record.group) ? map : null;
                record.repeat = game.isKeyHeld(GameClient.modifierKey);
                // pressed: the press hit the world, not an overlay or an interface widget.
                record.pressed = SeasonHelper.isReady() && !game.isOverOverlay(record.type, record.group)
                        && game.widgetAt(record.type, record.group) == null;
                record.active = true;
            }
            case 8 -> {
                // The submitted text is already typed in; only Enter is sent.
                ObmedexInputProcessor session = (ObmedexInputProcessor) owner;
                session.logImeSubmit((String) payload);
                session.onKeyChar(-1L, 10);
            }
            case 9 -> ((CountDownLatch) payload).countDown();
            case 10 -> {
                SessionManager manager = (SessionManager) owner;
                DeviceSignIn signIn = (DeviceSignIn) payload;
                manager.pendingSignIn = signIn;
                manager.state = 3;
                manager.busy = false;
                manager.backoffUntil = System.currentTimeMillis() + signIn.intervalMillis;
            }
            case 11 -> {
                SessionManager manager = (SessionManager) owner;
                List<LoginName> characters = (List<LoginName>) payload;
                manager.characters = characters;
                manager.charactersLoaded = true;
                manager.pollScheduled = false;
                manager.profileRefreshInFlight = false;
                manager.resetStatus();
                for (LoginName character : characters) {
                    if (manager.linkedIds.add(character.id)) {
                        try {
                            manager.worker.execute(new SessionLoader(manager, manager.generation, manager.session, character, 1));
                        } catch (RejectedExecutionException full) {
                            // The worker queue is bounded; the character is asked for on the next list.
                            manager.linkedIds.remove(character.id);
                        }
                    }
                }
                // A refresh asked for while this one ran starts now.
                if (manager.profileRefreshQueued) {
                    manager.profileRefreshQueued = false;
                    manager.requestRefresh();
                }
            }
        }
    }
}
