package app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alrevia.obmedex.client.android.AndroidLauncher;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeferredLogStreamTest {
    @Test
    public void theLaunchersLogLinesGoToTheSessionLogFile() throws Exception {
        System.setProperty("obmedex.launcher.attached", "true");
        AndroidLauncher launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
        // The launcher's one sink: its option report and the device monitor's lines wait in it
        // until the log-sink thread has opened the session log file.
        LogLineConsumer lines = launcher.lifecycle.logSink;
        DeferredLogStream stream = lines.logger;
        for (int i = 0; i < 200 && stream.sink == null; i++) {
            Thread.sleep(25);
        }
        lines.accept("[AndroidBattery] event=resume");

        // The log file opened (MediaStore's Downloads entry on API 35): the early lines were drained into it
        // and the later one went straight to it, so nothing waits in the buffer.
        assertTrue(stream.sink != null);
        assertEquals(0, stream.buffer.size());
    }

    @Test
    public void bytesBeyondTwoMebibytesAreCountedAndReported() throws Exception {
        DeferredLogStream stream = new DeferredLogStream();
        stream.write(new byte[2097100], 0, 2097100);
        stream.write(new byte[100], 0, 100);
        stream.write('x');
        assertEquals(49L, stream.droppedBytes);

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        stream.drainTo(file);
        assertTrue(file.toString(StandardCharsets.UTF_8).endsWith("deferred log overflow; dropped=49 bytes\n"));
    }
}
