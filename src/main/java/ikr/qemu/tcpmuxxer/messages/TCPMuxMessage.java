package ikr.qemu.tcpmuxxer.messages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * This class represents a message of the TCPMuxxer protocol with support for an optional CRC32 checksum.
 *
 * A message consists of a message type, a payload length, a target socket file descriptor, an arbitrary payload,
 * and, if enabled, a CRC32 checksum.
 *
 * Stored on the guest system in the following sequence of bytes:
 * <pre>
 * {@code
 * |-------------------4--------------------|
 * |-------------messageType----------------|  message Type
 * |-------------payloadLength--------------|  length of payload
 * |-------------------fd-------------------|  target socket file descriptor
 * |-------------------data------------------|
 * |-------------------CRC------------------|
 * }
 * </pre>
 */
public class TCPMuxMessage {
    private final boolean useLittleEndian;
    private static final int PADDING_BYTES = 8;

    /**
     * Every instance shares this one checksum object and resets it before each use, so
     * computations must not overlap across threads.
     */
    private static final CRC32 CRC_CALC = new CRC32();

    public static final int DIGEST_LENGTH_IF_ENABLED = 4;
    public static final int SIZE_FD = 4;
    /**
     * Type plus length, 4 bytes each; the fd follows the header and is counted in the length
     * field.
     */
    public static final int SIZE_HEADER = 8;

    private final int messageType;
    /** The payload of a message. */
    private final byte[] payload;
    /** The file descriptor of the socket this message is destined to. */
    private final int fd;
    private final boolean enableDigest;
    private final int digestLength;

    /**
     * Builds a received message: payload starts with the 4-byte fd, which is split off; crc must
     * hold digestLength bytes. Throws if the digest is enabled and does not match.
     */
    @SuppressWarnings("boxing")
    protected TCPMuxMessage(int type, byte[] payload, byte[] crc, boolean useLittleEndian, boolean enableDigest) {
        this.useLittleEndian = useLittleEndian;
        this.messageType = type;
        this.enableDigest = enableDigest;
        this.digestLength = enableDigest ? DIGEST_LENGTH_IF_ENABLED : 0;

        // Remove fd from byte array and extract the information
        fd = convertByte(payload,this.useLittleEndian);
        // payload needs at least 4 bytes, otherwise reading the fd throws
        // IndexOutOfBoundsException.
        this.payload = Arrays.copyOfRange(payload, SIZE_FD, payload.length);

        assert this.payload.length + SIZE_FD == payload.length;
        assert crc.length == digestLength;
        // The header is rebuilt from the parsed fields, so its length is payload plus fd, as
        // received.
        checkCRC(createHeader(), crc);
    }

    /**
     * Creates a new {@link TCPMuxMessage} to be send to the mux device out parameters. The payload length is determined
     * here.
     *
     * @param msgType
     *            the type of the new message.
     * @param fd
     *            the file descriptor of the socket this message is destined to.
     * @param payload
     *            the payload of the message
     */
    public TCPMuxMessage(int msgType, int fd, byte[] payload, boolean useLittleEndian, boolean enableDigest) {
        this.useLittleEndian = useLittleEndian;
        this.messageType=msgType;
        this.fd=fd;
        this.enableDigest = enableDigest;
        this.digestLength = enableDigest ? DIGEST_LENGTH_IF_ENABLED : 0;
        // A null payload becomes empty, so length and CRC still cover the fd. A non-null array is
        // stored as given, not copied.
        this.payload=payload==null ? new byte[0] : payload;
    }

    /**
     * Returns the message type.
     *
     * @return the message type.
     */
    public int getType() {
        return messageType;
    }

    /**
     * Returns the payload.
     *
     * @return the payload.
     */
    public byte[] getPayload() {
        return payload;
    }

    /**
     * Returns the target socket file descriptor.
     *
     * @return the target socket file descriptor.
     */
    public int getFd() {
        return fd;
    }

    /**
     * Returns the header (type and length including the fd) of this message, as used for the CRC check.
     */
    private byte[] createHeader() {
        final byte[] header = new byte[TCPMuxMessage.SIZE_HEADER];
        ByteBuffer buf = ByteBuffer.wrap(header);
        buf.order(useLittleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        buf.putInt(messageType);
        // Same value as the length field that TLVMessageBuffer reads as the data size.
        buf.putInt(payload.length + SIZE_FD);
        return header;
    }

    /**
     * Compare the CRC32 of the message with its internal payload.
     *
     * @param header
     *          Header as byte array.
     * @param crc
     *          Checksum as byte array.
     */
    private void checkCRC(byte[] header, byte[] crc) {
        // With the digest disabled, crc is empty and nothing is checked.
        if(enableDigest) {
            //Create fd byte array
            final byte[] fdDat = new byte[SIZE_FD];
            ByteBuffer fdBuf = ByteBuffer.wrap(fdDat);
            fdBuf.order(useLittleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
            fdBuf.putInt(fd);

            //Calculate CRC checksum
            CRC_CALC.reset();
            CRC_CALC.update(header);
            CRC_CALC.update(fdDat);
            CRC_CALC.update(payload);
            // getValue returns the unsigned 32-bit value in a long; the cast keeps the low 32 bits
            // so it matches the int read from crc.
            int calculatedCRC = (int) CRC_CALC.getValue();
            int receivedCRC = convertByte(crc, useLittleEndian);
            if (calculatedCRC == receivedCRC) {
                return;
            } else {
                throw new RuntimeException("CRC mismatch (calculated " + calculatedCRC + " received " + receivedCRC);
            }
        }
    }


    /**
     * Returns a byte array representing this message (i.e. header, fd, payload, and CRC32 checksum if enabled),
     * padded to a multiple of 8 bytes.
     */
    public byte[] getDataAndDigest() {
        // Example: 5-byte payload with digest gives 8 + 4 + 5 + 4 = 21, padded to 24; the 3
        // padding bytes stay zero.
        final int realMsgLen = SIZE_HEADER + SIZE_FD + payload.length + digestLength;

        final int totalMsgLen;
        if ((realMsgLen % PADDING_BYTES) != 0) {
            totalMsgLen = ((realMsgLen / PADDING_BYTES) + 1) * PADDING_BYTES;
        } else {
            totalMsgLen = realMsgLen;
        }

        ByteBuffer buf = ByteBuffer.allocate(totalMsgLen);
        buf.order(this.useLittleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        buf.putInt(this.messageType);
        buf.putInt(this.payload.length + SIZE_FD);
        buf.putInt(this.fd);
        buf.put(this.payload);

        if (enableDigest) {
            CRC_CALC.reset();
            // The CRC covers header, fd and payload, everything before the digest, never the
            // padding.
            CRC_CALC.update(buf.array(), 0, realMsgLen - digestLength);
            // The digest goes right after the payload, before any padding.
            buf.putInt((int) CRC_CALC.getValue());
        }

        return buf.array();
    }

    /**
     * Reads an integer value from the payload at position 'offset'.
     */
    public int readIntFromPayload(int offset) {
        return convertByte(this.payload, offset, this.useLittleEndian);
    }

    /**
     * Writes an integer into the msg at position 'offset'.
     */
    public static void convertIntAndWrite(int input, byte[] msg, int offset, boolean useLittleEndian) {
        // The assert only runs with assertions enabled; without it, wrap throws
        // IndexOutOfBoundsException for a short array.
        assert msg.length >= (offset + 4) : "given byte input to small to write to";
        ByteBuffer.wrap(msg, offset, 4).order(useLittleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN).putInt(input);
    }


    /**
     * Reads an integer from byte array.
     *
     * @param msg
     *          Byte array containing an integer.
     * @param offset
     *          offset into array.
     *
     * @return resulting integer
     */
    public static int convertByte(byte[] msg, int offset, boolean useLittleEndian) {
        // Needs offset + 4 <= msg.length, otherwise IndexOutOfBoundsException.
        return ByteBuffer.wrap(msg, offset, 4).order(useLittleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN).getInt();
    }

    /**
     * Reads an integer from byte array.
     *
     * @param msg
     *          Byte array containing an integer.
     *
     * @return resulting integer
     */
    public static int convertByte(byte[] msg, boolean useLittleEndian) {
        return convertByte(msg, 0, useLittleEndian);
    }


}
