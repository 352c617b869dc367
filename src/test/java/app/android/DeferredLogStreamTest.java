package app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class DeferredLogStreamTest {
    @Test
    public void linesWaitForTheSessionLogAndThenGoStraightToIt() throws Exception {
        DeferredLogStream stream = new DeferredLogStream();
        LogLineConsumer lines = new LogLineConsumer(stream);
        lines.accept("[AndroidPerfOptions] early");
        ByteArrayOutputStream file = new ByteArrayOutputStream();

        stream.drainTo(file);
        lines.accept("[AndroidBattery] event=resume");

        assertEquals("[AndroidPerfOptions] early\n[AndroidBattery] event=resume\n",
            file.toString(StandardCharsets.UTF_8));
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
