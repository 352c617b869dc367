package app.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import account.ClientSession;
import account.LogClient;
import app.input.ObmedexRuntime;
import app.net.AuthServiceClient;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
  private LogClient client;

  @Before
  public void startLogClient() throws Exception {
    ObmedexRuntime.baseDir = Files.createTempDirectory("obmedex").toFile();
    ClientSession session = new ClientSession("k".repeat(40), UUID.randomUUID().toString(), "test", 7L, 4_000_000_000L);
    client = new LogClient(new AuthServiceClient(14), session, LogClient.newRecord());
    GameClient.logClient = client;
  }

  @After
  public void forgetLogClient() {
    GameClient.logClient = null;
    // The errors it stored for owner 7 would wait in the shared journal for a session of that owner.
    synchronized (LogClient.pendingStore) {
      LogClient.pendingStore.pendingEntries.clear();
    }
  }

  @Test
  public void consoleEchoesEveryLineAndForwardsWarningsAndErrorsOutsideKeyBlocks() throws Exception {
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

  @Test
  public void crashIsHandedToTheLogClientAndTheWaitEndsAtItsDeadline() {
    long start = System.nanoTime();
    new CrashReporter().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
    long waitedMs = (System.nanoTime() - start) / 1_000_000L;

    // No sendLoop runs here, so the record stays pending and the wait ends after about 1.5 s.
    assertTrue(waitedMs >= 1400L && waitedMs < 5000L);
    assertTrue(client.errorPending);
    var crash = client.pendingCrash.get();
    assertEquals("java.lang.IllegalStateException", crash.getString("exception_class"));
    assertEquals(client.sessionUuid, crash.getString("session_uuid"));
    assertTrue(crash.getString("stack_trace").contains("boom"));
  }
}
