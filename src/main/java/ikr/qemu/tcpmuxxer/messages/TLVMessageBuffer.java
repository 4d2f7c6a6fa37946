package ikr.qemu.tcpmuxxer.messages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects raw bytes and cuts them into TCPMuxMessages. Between calls the buffer is in write mode,
 * and its position is the count of unparsed bytes.
 */
public class TLVMessageBuffer {

    private final boolean useLittleEndian;
    private ByteBuffer buffer;
    private final boolean enableDigest;
    private final int digestLength;


    public TLVMessageBuffer(boolean useLittleEndian, boolean enableDigest) {
        this.useLittleEndian = useLittleEndian;
        this.enableDigest = enableDigest;
        this.digestLength = enableDigest ? TCPMuxMessage.DIGEST_LENGTH_IF_ENABLED : 0;
        this.buffer = ByteBuffer.allocate(8192);
        this.buffer.order(this.useLittleEndian ? ByteOrder.LITTLE_ENDIAN :ByteOrder.BIG_ENDIAN);
    }

    public void append(ByteBuffer data) {
        if(this.buffer.remaining() < data.remaining()) {
            // Flip then copy keeps existing bytes. Example: capacity 8192 with 100 free and 500
            // incoming gives 2 * (8192 + 500) = 17384.
            ByteBuffer newBuffer = ByteBuffer.allocate(2 * (this.buffer.capacity() + data.remaining()));
            newBuffer.order(useLittleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
            this.buffer.flip();
            newBuffer.put(this.buffer);
            this.buffer = newBuffer;
        }
        this.buffer.put(data);
    }

    /**
     * Get a list of parsed {@link TCPMuxMessage}s. Incomplete messages stay in the buffer; check
     * {@link #getByteCount()} for remaining bytes.
     *
     * @return A list of parsed messages.
     */
    public List<TCPMuxMessage> getMessages() {
        final List<TCPMuxMessage> retval = new ArrayList<>();

        // return empty retval if the buffer has no data
        if (this.buffer.position() == 0) {
            return retval;
        }

        this.buffer.flip();

        boolean done = false;
        while (this.buffer.remaining() >= TCPMuxMessage.SIZE_HEADER && !done) {
            this.buffer.mark();

            int type = this.buffer.getInt();

            int length = this.buffer.getInt();
            // length includes the fd, and the digest follows the data. If the message is
            // incomplete, reset rewinds to before the type, so the header is read again next call.
            if (this.buffer.remaining() >= (length + digestLength)) {
                try {
                    byte[] data = new byte[length];
                    this.buffer.get(data);
                    byte[] crc = new byte[digestLength];
                    this.buffer.get(crc);

                    retval.add(new TCPMuxMessage(type, data, crc, useLittleEndian, enableDigest));
                } catch (RuntimeException ex) {
                    // A bad message (CRC mismatch, length below 4) stays in the buffer: the messages
                    // before it are returned, and the call that finds it first throws.
                    this.buffer.reset();
                    if (retval.isEmpty()) {
                        this.buffer.compact();
                        throw ex;
                    }
                    done = true;
                }
            } else {
                done = true;
                this.buffer.reset();
            }
        }

        // Moves leftover bytes to the front and restores write mode for append.
        this.buffer.compact();
        return retval;
    }

    public boolean isEmpty() {
        return getByteCount() == 0;
    }

    public int getByteCount() {
        return this.buffer.position();
    }
}
