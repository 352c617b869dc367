/*
 * Drives AuthServiceClient.submitLogin with blank fields and checks that it names the empty field
 * on the client's second message line and leaves GameClient.loginRequested unset.
 */
package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.journal.GameClient;
import app.net.AuthServiceClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The login form's submit, as the login screen hands it the typed fields. */
@RunWith(RobolectricTestRunner.class)
public class LoginFormTest {
    @Test
    public void anEmptyFieldIsNamedAndNoLoginStarts() {
        GameClient client = new GameClient();
        AuthServiceClient form = new AuthServiceClient(0, client);
        // The flag is static and outlives each test, so it is cleared first; a password of spaces
        // counts as empty, while the padded username does not.
        GameClient.loginRequested = false;
        form.submitLogin(" ann ", "   ");
        assertEquals("Password field is empty.", client.loginMessageLine2);
        assertFalse(GameClient.loginRequested);
        form.submitLogin("", "secret");
        assertEquals("Username field is empty.", client.loginMessageLine2);
        assertFalse(GameClient.loginRequested);
    }
}
