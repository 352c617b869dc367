/*
 * Runs one client action chosen by kind: trigger a requested action, flip a saved or session-only
 * toggle (kind 1, the Music option, also stops or plays the music), or exit. Exit tries the cached
 * exit task and otherwise quits the JVM or posts to the platform bridge.
 */
package account;

import app.asset.decode.DecodeUtils;
import app.client.ClientHolder;
import app.journal.GameClient;
import com.badlogic.gdx.Gdx;
import app.launcher.ClientBridge;
import app.runtime2.SeasonHelper;
import app.scene.TaskRunnable;

public final class ActionTask implements Runnable {
    public final int kind;
    public final ClientHolder holder;

    public ActionTask(ClientHolder holder, int kind) {
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> ((GameClient) holder.client).requestedAction = 1;
            case 1 -> {
                GameClient client = (GameClient) holder.client;
                // Flips the Music option and saves settings; kind 3 flips a toggle that is not saved.
                client.allowInput = (client.allowInput ^ true);
                GameClient.saveSettings();
                // Off stops the track; on asks the fetcher again for the track the game server named last.
                if (!client.allowInput) DecodeUtils.stopMusic();
                else if (GameClient.onDemandFetcher != null) GameClient.onDemandFetcher.request(2, client.musicTrack, false, true);
            }
            case 2 -> {
                GameClient.persistentToggle ^= true;
                GameClient.saveSettings();
            }
            case 3 -> GameClient.sessionToggle ^= true;
            default -> {
                // A Throwable from the cached exit task falls through to the platform exit below.
                TaskRunnable exitAction = SeasonHelper.cache;
                if (exitAction != null) {
                    try {
                        exitAction.run();
                        return;
                    } catch (Throwable ignored) {
                    }
                }
                ClientBridge bridge = (ClientBridge) Gdx.app;
                // With no bridge the JVM exits directly; otherwise the exit task is posted to the
                // bridge's handler thread.
                if (bridge == null)
                    System.exit(0);
                else
                    bridge.handler.post(new TaskRunnable(2, bridge));
            }
        }
    }
}
