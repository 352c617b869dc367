package app.responsive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import gfx.buffer.WidgetArchive;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import obmedex.widget.ArchiveLoader2;
import org.junit.Test;

public class ArchivePatchUtilTest {

    /** A packed archive-22 holding type-4 text widgets, each {slot, width, disabled, enabled}. */
    private static byte[] archive(Object[]... widgets) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(65535);
        int next = 0;
        for (Object[] w : widgets) {
            int slot = (Integer) w[0];
            for (; next < slot; next++) out.writeByte(0);
            out.writeByte(1);
            out.writeShort(slot);                  // id
            out.writeShort(10);                    // parent
            out.writeByte(4);                      // type
            out.writeByte(0);
            out.writeShort(0);
            out.writeShort((Integer) w[1]);        // width
            out.writeShort(20);                    // height
            out.writeByte(0);
            out.writeShort(0);
            out.write(new byte[3]);                // two int arrays and the matrix, absent
            out.writeByte(0);
            out.writeShort(0xFFFF);
            out.writeShort(0xFFFF);
            out.write(new byte[2]);                // option names absent, flag
            out.write(new byte[12 + 6]);           // three ints, two shorts, u16
            out.writeShort(0xFFFF);
            out.writeByte(0);                      // action slots absent
            out.writeInt(0);
            out.writeShort(0xFFFF);
            out.write(new byte[2]);
            writeString(out, (String) w[2]);       // disabled text
            out.writeInt(0);
            out.write(new byte[3]);
            out.write(new byte[4]);                // type-4 block
            out.writeFloat(1f);
            out.write(new byte[2]);
            writeString(out, (String) w[3]);       // enabled text
            out.write(new byte[16 + 2]);
            next = slot + 1;
        }
        for (; next < 65535; next++) out.writeByte(0);
        return bytes.toByteArray();
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        out.writeShort(s.length());
        out.writeBytes(s);
    }

    private static Object[] text(int slot, int width, String disabled, String enabled) {
        return new Object[] { slot, width, disabled, enabled };
    }

    @Test
    public void liveArchiveTextChangeBecomesOneEdit() throws IOException {
        WidgetArchive base = WidgetArchive.decode(archive(text(500, 30, "Off", "On"), text(600, 30, "x", "y")));
        ArchiveLoader2 intent = ArchivePatchUtil.diffRuntimeText(base,
            archive(text(500, 30, "Off", "Enabled"), text(600, 30, "x", "y")));
        assertEquals(1, ((List) intent.payload).size());
        TextSlotEntry edit = (TextSlotEntry) ((List) intent.payload).get(0);
        assertEquals(500, edit.slot);
        assertEquals(500, edit.id);
        assertEquals("Off", edit.disabledMessage);
        assertEquals("Enabled", edit.enabledMessage);
    }

    @Test
    public void changesBeyondTextOrOnReservedSlotsAreRejected() throws IOException {
        WidgetArchive base = WidgetArchive.decode(archive(text(500, 30, "a", "b"), text(29005, 30, "a", "b")));
        assertThrows(RenderContext.class, () -> ArchivePatchUtil.diffRuntimeText(base,
            archive(text(500, 31, "a", "b"), text(29005, 30, "a", "b"))));
        assertThrows(RenderContext.class, () -> ArchivePatchUtil.diffRuntimeText(base,
            archive(text(500, 30, "a", "b"), text(29005, 30, "a", "changed"))));
        assertThrows(RenderContext.class, () -> ArchivePatchUtil.diffRuntimeText(base, archive(text(500, 30, "a", "b"))));
    }

    @Test
    public void malformedArchivesFailToParse() throws IOException {
        byte[] good = archive();
        byte[] trailing = Arrays.copyOf(good, good.length + 1);
        byte[] badMarker = good.clone();
        badMarker[7] = 2;
        byte[] badCount = good.clone();
        badCount[1] = 0;
        for (byte[] bad : new byte[][] { trailing, badMarker, badCount, Arrays.copyOf(good, 100) }) {
            assertThrows(IOException.class, () -> WidgetArchive.decode(bad));
        }
    }

    @Test
    public void buildPatchKeepsLastLayerAndDropsUnchangedTexts() throws IOException {
        WidgetArchive base = WidgetArchive.decode(archive(text(500, 30, "a", "b"), text(600, 30, "c", "d")));
        List first = Arrays.asList(new TextSlotEntry(500, 500, 10, 30, 20, "new", "b"));
        List second = Arrays.asList(new TextSlotEntry(500, 500, 10, 30, 20, "newer", "b"),
            new TextSlotEntry(600, 600, 10, 30, 20, "c", "d"));
        List entries = (List) ArchivePatchUtil.buildPatch(base, first, second).payload;
        assertEquals(1, entries.size());
        assertEquals("newer", ((TextSlotEntry) entries.get(0)).disabledMessage);

        List duplicate = Arrays.asList(new TextSlotEntry(500, 500, 10, 30, 20, "1", "b"),
            new TextSlotEntry(500, 500, 10, 30, 20, "2", "b"));
        assertThrows(RenderContext.class, () -> ArchivePatchUtil.buildPatch(base, duplicate));
        List wrongIdentity = Collections.singletonList(new TextSlotEntry(500, 500, 11, 30, 20, "x", "b"));
        assertThrows(RenderContext.class, () -> ArchivePatchUtil.buildPatch(base, wrongIdentity));
        List absent = Collections.singletonList(new TextSlotEntry(501, 501, 10, 30, 20, "x", "b"));
        assertThrows(RenderContext.class, () -> ArchivePatchUtil.buildPatch(base, absent));
    }

    @Test
    public void textRulesCountUtf8BytesAndRejectCarriageReturnsAndLoneSurrogates() throws RenderContext {
        ArchivePatchUtil.validateText(1, "two\nlines \uD83D\uDE00", "enabledMessage");
        char[] threeByte = new char[2000];
        Arrays.fill(threeByte, '\u20AC');
        for (String bad : new String[] { "a\rb", "a\u0000", "\uD83D", "\uDE00x", new String(threeByte) }) {
            assertThrows(RenderContext.class, () -> ArchivePatchUtil.validateText(1, bad, "enabledMessage"));
        }
        assertThrows(RenderContext.class, () -> ArchivePatchUtil.validateText(1, null, "enabledMessage"));
    }
}
