/*
 * Tests the framing of host–guest messages. TCPMuxMessage builds a message's bytes: a 12-byte
 * header, the payload, an optional 4-byte digest, and zero padding. TLVMessageBuffer takes
 * appended bytes and cuts complete messages out of them. The tests cover both byte orders, with
 * and without digest, split input, corrupt or bad-length input, and padding to a multiple of
 * eight.
 */
package ikr.qemu.tcpmuxxer.messages;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class TCPMuxMessageTest {

    /** The message's bytes as the guest sends them: without the padding. */
    private static byte[] unpadded(TCPMuxMessage msg, boolean digest) {
        // Keeps the header, the payload and the digest when it is on, and drops the padding. For
        // the 7-byte payload with a digest that is 12 + 7 + 4 = 23 of the 24 bytes.
        return Arrays.copyOf(msg.getDataAndDigest(), 12 + msg.getPayload().length + (digest ? 4 : 0));
    }

    @Test
    void aMessageIsReadBackWithAndWithoutDigestInBothByteOrders() {
        byte[] payload = {1, 2, 3, 4, 5, 6, 7};
        // All four combinations of byte order and digest are run, each with a new buffer built for
        // that combination.
        for (boolean little : new boolean[] {true, false}) {
            for (boolean digest : new boolean[] {true, false}) {
                TLVMessageBuffer buffer = new TLVMessageBuffer(little, digest);
                buffer.append(ByteBuffer.wrap(unpadded(new TCPMuxMessage(601, 7, payload, little, digest), digest)));
                // A second message in the same buffer has a null payload and a negative fd. The
                // test expects the fd -1 to come back unchanged.
                buffer.append(ByteBuffer.wrap(unpadded(new TCPMuxMessage(0, -1, null, little, digest), digest)));

                List<TCPMuxMessage> got = buffer.getMessages();
                assertEquals(2, got.size());
                assertEquals(601, got.get(0).getType());
                assertEquals(7, got.get(0).getFd());
                assertArrayEquals(payload, got.get(0).getPayload());
                // The payload bytes 1, 2, 3, 4 read as 0x04030201 in little-endian order and as
                // 0x01020304 in big-endian order. Reversing the big-endian value lets one expected
                // number serve both orders.
                assertEquals(0x04030201, little ? got.get(0).readIntFromPayload(0) : Integer.reverseBytes(got.get(0).readIntFromPayload(0)));
                assertEquals(-1, got.get(1).getFd());
                // After both messages are taken out, no bytes are left over.
                assertTrue(buffer.isEmpty());
            }
        }
    }

    @Test
    void aPartialMessageStaysBufferedUntilTheRestComes() {
        byte[] whole = unpadded(new TCPMuxMessage(103, 5, new byte[] {9, 9}, true, true), true);
        TLVMessageBuffer buffer = new TLVMessageBuffer(true, true);
        // 10 bytes is less than the 12-byte header, so no message can be cut yet. The bytes are
        // held, not dropped.
        buffer.append(ByteBuffer.wrap(whole, 0, 10));
        assertEquals(0, buffer.getMessages().size());
        assertEquals(10, buffer.getByteCount());

        // The remaining 8 of the 18 bytes (12 + 2 + 4) complete the message.
        buffer.append(ByteBuffer.wrap(whole, 10, whole.length - 10));
        assertEquals(103, buffer.getMessages().get(0).getType());
        assertTrue(buffer.isEmpty());
    }

    @Test
    void aWrongDigestOrLengthIsRefusedAfterTheMessagesBeforeIt() {
        byte[] bytes = unpadded(new TCPMuxMessage(102, 5, new byte[] {1, 2, 3}, true, true), true);
        // Byte 13 is the second payload byte, just past the 12-byte header. Flipping one of its
        // bits makes the digest no longer match.
        bytes[13] ^= 1;
        TLVMessageBuffer buffer = new TLVMessageBuffer(true, true);
        buffer.append(ByteBuffer.wrap(unpadded(new TCPMuxMessage(101, 5, null, true, true), true)));
        buffer.append(ByteBuffer.wrap(bytes));
        assertEquals(101, buffer.getMessages().get(0).getType());
        assertThrows(RuntimeException.class, buffer::getMessages);
        // The refused message is not consumed: all 19 of its bytes (12 + 3 + 4) stay in the
        // buffer.
        assertEquals(bytes.length, buffer.getByteCount());

        for (int length : new int[] {2, -8}) {
            TLVMessageBuffer lengths = new TLVMessageBuffer(true, false);
            // The header fields are written in order type, length, fd, little-endian and without a
            // digest. flip() sets position 0 and limit 12 so that append reads all of them.
            lengths.append(ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(101).putInt(length).putInt(5).flip());
            assertThrows(RuntimeException.class, lengths::getMessages);
            assertEquals(12, lengths.getByteCount());
        }
    }

    @Test
    void messagesArePaddedToEightBytes() {
        byte[] bytes = new TCPMuxMessage(102, 5, new byte[] {1, 2, 3, 4, 5}, true, true).getDataAndDigest();
        // 12 + 5 + 4 = 21 bytes is rounded up to the next multiple of eight, 24.
        assertEquals(24, bytes.length);
        assertArrayEquals(new byte[3], Arrays.copyOfRange(bytes, 21, 24));
        // 12 + 4 = 16 is already a multiple of eight, so no padding is added.
        assertEquals(16, new TCPMuxMessage(101, 5, new byte[4], false, false).getDataAndDigest().length);
    }
}
