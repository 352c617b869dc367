package app.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.PacketBuffer;
import standin.GameServer;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The game-server login and its refusal, against the game server stand-in on loopback. */
public class GameServerLoginTest {
    GameServer server;
    GameClient client = new GameClient();

    @Before
    public void start() throws IOException {
        server = GameServer.start(0);
        GameClient.loggedIn = false;
        GameClient.loadStage = 0;
    }

    @After
    public void stop() {
        client.closeConnection();
        server.stop();
    }

    void login(String username, String password) {
        client.username = username;
        client.password = password;
        client.login();
    }

    @Test
    public void loginPlacesThePlayerInTheRegion() throws Exception {
        login("Ann", "secret");
        assertTrue(GameClient.loggedIn);
        assertEquals(1, GameClient.loadStage);
        assertEquals(50, client.connection.tileX >> 6);
        PacketBuffer position = client.connection.readPacket();
        for (int i = 0; i < 200 && position == null; i++) {
            Thread.sleep(10L);
            position = client.connection.readPacket();
        }
        // the opcode only reads right when both ISAAC streams are in step
        assertEquals(1, position.readUnsignedByte());
        assertEquals(client.connection.plane, position.readUnsignedByte());
        assertEquals(client.connection.tileX, position.readUnsignedShort());
        assertEquals(client.connection.tileY, position.readUnsignedShort());
    }

    @Test
    public void wrongPasswordShowsTheRefusal() {
        login("Ann", "secret");
        client.closeConnection();
        GameClient.loggedIn = false;
        login("ann", "other");
        assertFalse(GameClient.loggedIn);
        assertTrue(client.loginFailed);
        assertEquals("Invalid username or password.", client.loginMessageLine1);
        assertFalse(client.connection.isOpen());
    }

    @Test
    public void unreachableServerShowsTheConnectionError() {
        server.stop();
        login("Ann", "secret");
        assertFalse(GameClient.loggedIn);
        assertEquals("Error connecting to server.", client.loginMessageLine1);
    }
}
