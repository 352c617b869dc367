/*
 * Three values handed on together, the role chosen by kind. Kind 0 is a device-key check's
 * callback: the GameClient that waits for the result, the account name and the challenge id. Kind
 * 2 is a static area's draw result: its mesh, the visible entry and the side-pass entry.
 */
package app.encoding;

import java.util.UUID;

public final class ClientCallback {
    public final Object client;
    public final Object playerName;
    public final Object playerId;
    public final int kind;

    public ClientCallback(Object client, String playerName, UUID playerId) {
        this(client, playerName, playerId, 0);
    }

    public ClientCallback(Object client, Object playerName, Object playerId, int kind) {
        this.client = client;
        this.playerName = playerName;
        this.playerId = playerId;
        this.kind = kind;
    }
}
