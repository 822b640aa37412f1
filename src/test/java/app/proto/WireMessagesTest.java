/*
 * Builds protobuf wire bytes field by field with CodedOutputStream and checks what TripRecord and
 * g_2 read from them and write back. trip produces every TripRecord field, with two extra field
 * numbers mixed in on request, so one round trip checks parsing, output order and what happens to
 * fields the message doesn't declare.
 */
package app.proto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.firebase.remoteconfig.m.g_2;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class WireMessagesTest {

    /**
     * Lets each test describe a message as a lambda of write calls; bytes runs the lambda and
     * returns the encoded result.
     */
    private interface Fields {
        void write(CodedOutputStream out) throws IOException;
    }

    private static byte[] bytes(Fields fields) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(buffer);
        fields.write(out);
        // CodedOutputStream buffers its output, so without flush the array could lack the last
        // fields.
        out.flush();
        return buffer.toByteArray();
    }

    /** Every field of a TripRecord, with unknown fields 20 and 21 among them when asked. */
    private static byte[] trip(boolean unknown) throws IOException {
        return bytes(out -> {
            out.writeString(1, "owner");
            out.writeString(2, "label");
            out.writeInt64(3, 1500000000000L);
            out.writeString(4, "Calle Mayor 1");
            out.writeInt64(5, 1500000001000L);
            out.writeInt64(6, 1500000002000L);
            // The unknown fields sit between fields 6 and 7, so the round trip also checks that
            // they leave nothing in the middle of the output.
            if (unknown) {
                out.writeString(20, "skip me");
                out.writeFixed64(21, 7L);
            }
            // Each value carries its field number, text7 to text11, so a swap between fields shows
            // up in the comparison.
            for (int field = 7; field <= 11; field++) {
                out.writeString(field, "text" + field);
            }
            out.writeInt32(12, 3);
            for (String entry : new String[] {"first", "second", "third"}) {
                // Field 13 repeats, and each entry is a nested message with string field 1. Three
                // entries let the round trip check their order.
                out.writeByteArray(13, bytes(o -> o.writeString(1, entry)));
            }
        });
    }

    @Test
    public void tripRecordParsesEveryFieldAndRejectsNonMessages() throws Exception {
        TripRecord record = TripRecord.parseFrom(trip(true));

        assertEquals("owner", record.getOwnerId());
        assertEquals("label", record.getLabel());
        assertEquals(1500000000000L, record.getTimestamp());
        assertEquals("Calle Mayor 1", record.getAddress());
        assertEquals(1500000001000L, record.getStartTime());
        assertEquals(1500000002000L, record.getEndTime());
        // Written back, the record gives the same fields 1 to 13, entries in order, unknown ones gone.
        assertArrayEquals(trip(false), record.toByteArray());

        // Two short byte inputs that are not valid messages must raise
        // InvalidProtocolBufferException instead of yielding a record.
        assertThrows(InvalidProtocolBufferException.class, () -> TripRecord.parseFrom(new byte[] {10, 5, 'a'}));
        assertThrows(InvalidProtocolBufferException.class, () -> TripRecord.parseFrom(new byte[] {15, 1}));
    }

    @Test
    public void remoteConfigMessageMarksOnlyTheFieldsRead() throws Exception {
        // Field 1 carries the value 0, written explicitly, and fields 3 and 9 carry strings. The
        // round trip below expects every byte back, including field 9 and the zero.
        byte[] intAndString = bytes(out -> {
            out.writeInt32(1, 0);
            out.writeString(3, "value");
            out.writeString(9, "kept");
        });
        g_2 message = g_2.F().parseFrom(intAndString);
        assertTrue(message.E());
        assertFalse(message.C());
        assertTrue(message.D());
        assertArrayEquals(intAndString, message.toByteArray());

        // A message holding only field 2 gives the opposite result from each of the three
        // accessors.
        message = g_2.F().parseFrom(bytes(out -> out.writeFixed64(2, 42L)));
        assertFalse(message.E());
        assertTrue(message.C());
        assertFalse(message.D());
    }
}
