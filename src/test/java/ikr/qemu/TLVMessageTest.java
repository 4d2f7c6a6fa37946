/*
 * Checks the byte framing of TLVMessage with in-memory streams: the layout of an outgoing message,
 * reassembly of an incoming one from short reads, and the error for a stream that ends inside a
 * message. Outgoing messages carry type, id, time and length before the payload, while the
 * incoming stream the reader parses starts with only type and length, as the buffers built here
 * show.
 */
package ikr.qemu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class TLVMessageTest {

    @Test
    void writeToStreamWritesTypeIdTimeLengthAndPayload() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TLVMessage msg = TLVMessage.createConsoleMessage(60_000_000_123L, 1, new byte[] {'q'});
        int id = msg.writeToStream(new DataOutputStream(out));

        ByteBuffer b = ByteBuffer.wrap(out.toByteArray());
        assertEquals(TLVMessage.SIMLIB_MSG_CONSOLE, b.getInt());
        assertEquals(id, b.getInt());
        assertEquals(60_000_000_123L, b.getLong());
        // A length of 5 is the 4-byte console index plus the 1-byte payload 'q'.
        assertEquals(5, b.getInt());
        assertEquals(1, b.getInt());
        assertEquals('q', b.get());
        assertEquals(0, b.remaining());
        // Each written message gets the next id, so the one after id is id + 1.
        assertEquals(id + 1, TLVMessage.createNopMessage(0).writeToStream(new DataOutputStream(out)));
    }

    @Test
    void readFromStreamWaitsForAPayloadThatArrivesInPieces() throws IOException {
        // An 8-byte header of type and length, followed by the 20 payload bytes of two longs and
        // an int.
        ByteBuffer b = ByteBuffer.allocate(8 + 20);
        b.putInt(TLVMessage.SIMLIB_MSG_IDLE).putInt(20).putLong(7).putLong(-9).putInt(1);
        InputStream trickle = new ByteArrayInputStream(b.array()) {
            @Override
            public synchronized int read(byte[] buf, int off, int len) {
                // Handing out at most 3 bytes per read makes the reader loop until all 20 payload
                // bytes are in.
                return super.read(buf, off, Math.min(len, 3));
            }
        };
        TLVMessage msg = TLVMessage.readFromStream(new DataInputStream(trickle));

        assertEquals(TLVMessage.SIMLIB_MSG_IDLE, msg.getType());
        assertArrayEquals(java.util.Arrays.copyOfRange(b.array(), 8, 28), msg.getDataAsByteArray());
    }

    @Test
    void anEndOfStreamInsideAMessageIsAnError() {
        // The header announces type 3 with 5 payload bytes, but only 2 follow (10 minus the 8-byte
        // header).
        byte[] cut = ByteBuffer.allocate(10).putInt(3).putInt(5).array();
        assertThrows(EOFException.class, () -> TLVMessage.readFromStream(new DataInputStream(new ByteArrayInputStream(cut))));
    }
}
