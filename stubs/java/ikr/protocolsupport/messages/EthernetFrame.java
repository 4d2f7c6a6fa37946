/* Stand-in for the protocol-support classes (see README): written from their callers in this project. */
package ikr.protocolsupport.messages;

import ikr.simlib.messages.Message;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** An Ethernet frame, carried as its bytes. */
public class EthernetFrame extends Message {
    private final byte[] bytes;

    public EthernetFrame(byte[] bytes) {
        this.bytes = bytes;
    }

    /** A buffer over exactly the frame's bytes. */
    public ByteBuffer getContent() {
        return ByteBuffer.wrap(bytes);
    }

    public byte[] getCopy(int offset, int length) {
        return Arrays.copyOfRange(bytes, offset, offset + length);
    }

    public long getLength() {
        return bytes.length;
    }
}
