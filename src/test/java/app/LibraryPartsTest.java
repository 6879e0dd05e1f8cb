/*
 * Tests, without Robolectric, for TransportEvent and for EbmlHeaderReader, VarintReader and
 * DefaultEbmlReader. The EBML tests feed hand-built bytes through input(), which wraps them in a
 * media3 DefaultExtractorInput, and Recorder turns each report of DefaultEbmlReader into a line of
 * text, so a whole walk is checked against one list. TransportEvent is compared with the library's
 * own Event values for equality, hash code, text and null checks.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.C;
import androidx.media3.extractor.DefaultExtractorInput;
import androidx.media3.extractor.ExtractorInput;

import com.google.android.datatransport.Event;
import com.google.android.datatransport.Priority;
import com.google.android.datatransport.ProductData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import app.event.TransportEvent;
import app.media.ebml.DefaultEbmlReader;
import app.media.ebml.EbmlEventHandler;
import app.media.ebml.EbmlHeaderReader;
import app.media.ebml.VarintReader;

public class LibraryPartsTest {
    /**
     * Takes ints so bytes above 0x7F need no casts; each is cut to its low eight bits. The reader
     * hands the array out in order, answers RESULT_END_OF_INPUT once it is used up, and the input
     * is told the total length.
     */
    static ExtractorInput input(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        int[] position = {0};
        return new DefaultExtractorInput((buffer, offset, length) -> {
            if (position[0] == data.length) {
                return C.RESULT_END_OF_INPUT;
            }
            // A read may return fewer bytes than asked: asking 8 with 3 left copies 3.
            int n = Math.min(length, data.length - position[0]);
            System.arraycopy(data, position[0], buffer, offset, n);
            position[0] += n;
            return n;
        }, 0, data.length);
    }

    @Test
    public void transportEventIsAValueOverTheFourAccessors() {
        ProductData product = ProductData.withProductId(7);
        TransportEvent event = new TransportEvent(1, "p", Priority.HIGHEST, product);
        // ofUrgent carries HIGHEST priority, so it matches; the ofData value below carries DEFAULT
        // and differs only there.
        Event<String> same = Event.ofUrgent(1, "p", product);
        assertEquals(event, same);
        assertEquals(event.hashCode(), new TransportEvent(1, "p", Priority.HIGHEST, product).hashCode());
        assertNotEquals(event, Event.ofData(1, "p", product));
        assertEquals("Event{code=1, payload=p, priority=HIGHEST, productData=" + product + "}", event.toString());
    }

    @Test
    public void transportEventNullCodeAndProductDataMatchOnlyNull() {
        TransportEvent bare = new TransportEvent(null, "p", Priority.DEFAULT, null);
        assertEquals(bare, Event.ofData("p"));
        assertNotEquals(bare, Event.ofData(1, "p"));
        assertNotEquals(bare, Event.ofData("p", ProductData.withProductId(7)));
        assertNotEquals(Event.ofData(1, "p"), bare);
        // Payload and priority are both null here and the message names the payload, so the
        // payload is checked first.
        assertEquals("Null payload", assertThrows(NullPointerException.class, () -> new TransportEvent(1, null, null, null)).getMessage());
        assertEquals("Null priority", assertThrows(NullPointerException.class, () -> new TransportEvent(1, "p", null, null)).getMessage());
    }

    @Test
    public void readHeaderTellsEbmlFromOtherInput() throws IOException {
        // EBML id, header size 4, one child: id 0x4286 (EBMLVersion), size 1, value 1
        assertTrue(new EbmlHeaderReader().readHeader(input(0x1A, 0x45, 0xDF, 0xA3, 0x84, 0x42, 0x86, 0x81, 0x01, 0x00)));
        assertFalse(new EbmlHeaderReader().readHeader(input(0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)));
        // the same header after three other bytes is found by the scan
        assertTrue(new EbmlHeaderReader().readHeader(input(0x55, 0x66, 0x77, 0x1A, 0x45, 0xDF, 0xA3, 0x84, 0x42, 0x86, 0x81, 0x01, 0x00)));
    }

    @Test
    public void readHeaderRefusesShortInputBadSizesAndIdsPastTheSearchLimit() throws IOException {
        // the header claims 8 bytes of children, the input ends first
        assertFalse(new EbmlHeaderReader().readHeader(input(0x1A, 0x45, 0xDF, 0xA3, 0x88, 0x42, 0x86, 0x81)));
        // a header size that starts with a zero byte is no varint
        assertFalse(new EbmlHeaderReader().readHeader(input(0x1A, 0x45, 0xDF, 0xA3, 0x00, 0x42, 0x86, 0x81, 0x01, 0x00)));
        // The same header now starts at offset 1030, farther than the scan looks, so it is not
        // found.
        int[] late = new int[1100];
        int[] id = {0x1A, 0x45, 0xDF, 0xA3, 0x84, 0x42, 0x86, 0x81, 0x01};
        System.arraycopy(id, 0, late, 1030, id.length);
        assertFalse(new EbmlHeaderReader().readHeader(input(late)));
    }

    @Test
    public void varintsHaveTheirLengthInTheFirstByte() throws IOException {
        // The length is one more than the count of leading zero bits in the first byte: 0x81 gives
        // 1, 0x1A (00011010) gives 4, 0x01 gives 8, and 0x00, with no set bit, gives -1.
        assertEquals(1, VarintReader.getVarintLength(0x81));
        assertEquals(4, VarintReader.getVarintLength(0x1A));
        assertEquals(8, VarintReader.getVarintLength(0x01));
        assertEquals(-1, VarintReader.getVarintLength(0x00));
        // 0x40 starts a two-byte varint; true drops that marker bit and leaves 5, while false, as
        // for element ids, keeps it and gives 0x4005.
        assertEquals(5, VarintReader.assembleVarint(new byte[] {0x40, 0x05}, 2, true));
        assertEquals(0x4005, VarintReader.assembleVarint(new byte[] {0x40, 0x05}, 2, false));
        VarintReader reader = new VarintReader();
        ExtractorInput in = input(0x40, 0x05, 0x10, 0, 0, 0, 0x82);
        assertEquals(5, reader.readVarint(in, false, true, 8));
        assertEquals(2, reader.getLength());
        // The reader now stands at 0x10, a four-byte varint, which is over the maximum of 2, so -2
        // comes back, the value DefaultEbmlReader treats as invalid data.
        assertEquals(-2, reader.readVarint(in, false, true, 2));
        // A zero first byte has no length and throws; an empty input, with the second argument
        // true, gives -1.
        assertThrows(IllegalStateException.class, () -> reader.readVarint(input(0x00), false, true, 8));
        assertEquals(-1, reader.readVarint(input(), true, true, 8));
    }

    /** Records each report as text; ids 0x1A45DFA3 master, 0x4286 int, 0x4489 float, 0x4282 string, 0xA3 binary. */
    static final class Recorder implements EbmlEventHandler {
        final List<String> seen = new ArrayList<>();

        /**
         * Any other id is unknown, so the 0xEC element in the walk below is skipped.
         */
        @Override
        public int getElementType(int id) {
            switch (id) {
                case 0x1A45DFA3: return DefaultEbmlReader.TYPE_MASTER;
                case 0x4286: return DefaultEbmlReader.TYPE_UNSIGNED_INT;
                case 0x4489: return DefaultEbmlReader.TYPE_FLOAT;
                case 0x4282: return DefaultEbmlReader.TYPE_STRING;
                case 0xA3: return DefaultEbmlReader.TYPE_BINARY;
                default: return DefaultEbmlReader.TYPE_UNKNOWN;
            }
        }

        @Override
        public boolean isLevel1Element(int id) {
            return id == 0x1A45DFA3;
        }

        @Override
        public void startMasterElement(int id, long contentPosition, long contentSize) {
            seen.add("start " + Integer.toHexString(id) + " at " + contentPosition + " size " + contentSize);
        }

        @Override
        public void endMasterElement(int id) {
            seen.add("end " + Integer.toHexString(id));
        }

        @Override
        public void integerElement(int id, long value) {
            seen.add("int " + value);
        }

        @Override
        public void floatElement(int id, double value) {
            seen.add("float " + value);
        }

        @Override
        public void stringElement(int id, String value) {
            seen.add("string " + value);
        }

        /**
         * The reader hands over the input itself, so this must consume exactly size bytes; reading
         * data[0] expects at least one.
         */
        @Override
        public void binaryElement(int id, int size, ExtractorInput input) throws IOException {
            byte[] data = new byte[size];
            input.readFully(data, 0, size);
            seen.add("binary " + size + " bytes, first " + data[0]);
        }
    }

    @Test
    public void readerWalksADocumentAndReportsEachElement() throws IOException {
        // 0x99 is a one-byte size, 0x19 = 25, so content starts at 5 and ends at 30; the int is
        // 0x0102 = 258, the float bits 0x3FC00000 are 1.5, the string's trailing zero is dropped,
        // and Void's one byte is skipped inside the same readElement call.
        ExtractorInput in = input(0x1A, 0x45, 0xDF, 0xA3, 0x99, // master, 25 bytes
                0x42, 0x86, 0x82, 0x01, 0x02,                     // int 258
                0x44, 0x89, 0x84, 0x3F, 0xC0, 0x00, 0x00,         // float 1.5
                0x42, 0x82, 0x85, 'w', 'e', 'b', 'm', 0x00,        // string "webm", zero-padded
                0xEC, 0x81, 0x00,                                 // unknown (Void): skipped
                0xA3, 0x82, 0x07, 0x08);                          // binary
        DefaultEbmlReader reader = new DefaultEbmlReader();
        Recorder recorder = new Recorder();
        reader.init(recorder);
        // The end of the master comes on the first call that finds the position at or past 30,
        // here after the binary; the next call meets the end of input and returns false.
        while (reader.readElement(in)) {
        }
        assertEquals(List.of("start 1a45dfa3 at 5 size 25", "int 258", "float 1.5", "string webm",
                "binary 2 bytes, first 7", "end 1a45dfa3"), recorder.seen);
    }

    @Test
    public void readerRefusesBadSizesAndFindsItsWayBackAfterInvalidData() throws IOException {
        DefaultEbmlReader reader = new DefaultEbmlReader();
        Recorder recorder = new Recorder();
        reader.init(recorder);
        // Size 0x83 = 3 is neither 4 nor 8 for a float, and 0x89 = 9 is over 8 for an integer;
        // reset() clears the reader's state between inputs.
        assertThrows(IOException.class, () -> reader.readElement(input(0x44, 0x89, 0x83, 1, 2, 3)));
        reader.reset();
        assertThrows(IOException.class, () -> reader.readElement(input(0x42, 0x86, 0x89, 1, 2, 3, 4, 5, 6, 7, 8, 9)));
        reader.reset();
        // an over-long id (first byte 0x08: five bytes), junk, then a level 1 master
        ExtractorInput in = input(0x08, 0x11, 0x22, 0x1A, 0x45, 0xDF, 0xA3, 0x80);
        // 0x08 starts a five-byte id, over the limit of four, so the reader scans: 0x11 and 0x22
        // start ids that are not level 1, and at offset 3 it finds 0x1A45DFA3, sized 0x80 = 0,
        // content at 8; the second call ends it, and the third finds no more input.
        assertTrue(reader.readElement(in));
        assertTrue(reader.readElement(in));
        assertFalse(reader.readElement(in));
        assertEquals(List.of("start 1a45dfa3 at 8 size 0", "end 1a45dfa3"), recorder.seen);
    }
}
