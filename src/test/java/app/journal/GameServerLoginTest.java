package app.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.io.ByteReader;
import standin.GameServer;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The game-server login and its refusal, against the game server stand-in on loopback. */
public class GameServerLoginTest {
    GameServer server;
    ServerConnection connection = new ServerConnection();

    @Before
    public void start() throws IOException {
        server = GameServer.start(0);
    }

    @After
    public void stop() {
        connection.close();
        server.stop();
    }

    @Test
    public void loginPlacesThePlayerInTheRegion() throws Exception {
        assertEquals(2, connection.login("Ann", "secret"));
        assertTrue(connection.isOpen());
        assertEquals(50, connection.tileX >> 6);
        ByteReader position = connection.readPacket();
        for (int i = 0; i < 200 && position == null; i++) {
            Thread.sleep(10L);
            position = connection.readPacket();
        }
        // the opcode only reads right when both ISAAC streams are in step
        assertEquals(1, position.readUnsignedByte());
        assertEquals(connection.plane, position.readUnsignedByte());
        assertEquals(connection.tileX, position.readUnsignedShort());
        assertEquals(connection.tileY, position.readUnsignedShort());
    }

    @Test
    public void wrongPasswordIsRefusedAndLeavesNoConnection() throws Exception {
        assertEquals(2, connection.login("Ann", "secret"));
        connection.close();
        assertEquals(3, connection.login("ann", "other"));
        assertFalse(connection.isOpen());
        assertNull(connection.readPacket());
    }

    @Test(expected = IOException.class)
    public void missingServerAddressFails() throws Exception {
        System.clearProperty(GameServer.SETTING);
        connection.login("Ann", "secret");
    }
}
