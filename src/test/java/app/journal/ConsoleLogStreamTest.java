package app.journal;

import static org.junit.Assert.assertEquals;

import account.ClientSession;
import account.LogClient;
import app.input.ObmedexRuntime;
import app.net.AuthServiceClient;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConsoleLogStreamTest {
  @After
  public void forgetLogClient() {
    GameClient.logClient = null;
  }

  @Test
  public void echoesEveryLineAndForwardsWarningsAndErrorsOutsideKeyBlocks() throws Exception {
    ObmedexRuntime.baseDir = Files.createTempDirectory("obmedex").toFile();
    ClientSession session = new ClientSession("k".repeat(40), UUID.randomUUID().toString(), "test", 7L, 4_000_000_000L);
    LogClient client = new LogClient(new AuthServiceClient(14), session, LogClient.newRecord());
    GameClient.logClient = client;
    ByteArrayOutputStream console = new ByteArrayOutputStream();
    PrintStream out = new PrintStream(new ConsoleLogStream(new PrintStream(console, true, "UTF-8"), "INFO"), true, "UTF-8");
    String text = "hello\nUpload failed\n-----BEGIN PRIVATE KEY-----\nsecret error line\n-----END PRIVATE KEY-----\n"
        + "render error count 2\n";
    out.print(text);
    out.flush();

    assertEquals(text, console.toString("UTF-8"));
    // INFO is below the client's WARN level; the key block is never forwarded.
    assertEquals(2, client.pendingEntries.size());
    var warn = client.pendingEntries.poll();
    assertEquals("WARN", warn.getString("level"));
    assertEquals("Upload failed", warn.getString("message"));
    assertEquals("ERROR", client.pendingEntries.poll().getString("level"));
  }
}
