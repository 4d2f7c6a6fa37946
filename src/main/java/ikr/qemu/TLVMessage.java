/*
 * Builds, reads and writes type-tagged binary messages for a QEMU link. Static factories pack each
 * message kind's payload with ByteBuffer, which writes ints big-endian. readFromStream decodes an
 * incoming frame of type, length and payload. writeToStream sends a frame that also carries a send
 * id and a timestamp, taking each id from one static counter shared by every instance.
 * writeToConsole instead hands a type and length framed payload to qemu.sendData for one console
 * index.
 */
package ikr.qemu;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

public class TLVMessage {
	public static final int SIMLIB_MSG_NOP = 1;
	public static final int SIMLIB_MSG_PACKET = 2;
	public static final int SIMLIB_MSG_CONSOLE = 3;
	public static final int SIMLIB_MSG_SCREENSHOT = 4;
	public static final int SIMLIB_MSG_REQUEST_SCREENSHOT = 5;
	public static final int SIMLIB_MSG_KEYCODE = 6;
	public static final int SIMLIB_MSG_TIMEOUT = 7;
	public static final int SIMLIB_MSG_IDLE = 17;

	/*
	 * Helper stuff
	 */

	public static TLVMessage readFromStream(DataInputStream stream)
			throws IOException {
		// Incoming frames hold only type and length before the payload, without the id and time
		// that writeToStream adds.
		int type = stream.readInt();
		int length = stream.readInt();

		assert (length >= 0);

		byte[] data = new byte[length];
		if (length > 0) {
			int read = 0;
			while (read < length) {
				assert (data.length - read == length - read);
				assert (read >= 0);
				assert (length - read > 0);

				// read may return fewer bytes than asked, so the loop repeats until length bytes
				// are filled; -1 means the stream ended inside the payload.
				int readNow = stream.read(data, read, length - read);
				if (readNow == -1) {
					throw new EOFException("read returned -1");
				}
				read += readNow;
			}
			assert (read == length);
		}

		// The frame carries no timestamp, so the message gets time -1.
		return new TLVMessage(-1, type, data);
	}

	public static TLVMessage createPacketMessage(long time, int vlan,
			byte[] ethernetPacket) {
		// Payload is the 4-byte vlan followed by the raw packet, so a 60-byte packet gives 64
		// bytes.
		ByteBuffer buf = ByteBuffer.allocate(4 + ethernetPacket.length);
		buf.putInt(vlan);
		buf.put(ethernetPacket);
		return new TLVMessage(time, SIMLIB_MSG_PACKET, buf.array());
	}

	public static TLVMessage createConsoleMessage(long time, int index,
			byte[] data) {
		ByteBuffer buf = ByteBuffer.allocate(4 + data.length);
		buf.putInt(index);
		buf.put(data);
		return new TLVMessage(time, SIMLIB_MSG_CONSOLE, buf.array());
	}

	public static TLVMessage createRequestScreenshotMessage(long time) {
		return new TLVMessage(time, SIMLIB_MSG_REQUEST_SCREENSHOT,
				new byte[] {});
	}

	public static TLVMessage createKeycodeMessage(long time, boolean press,
			byte code) {
		// Two-byte payload: 1 for press or 0 for release, then the scancode.
		return new TLVMessage(time, SIMLIB_MSG_KEYCODE, new byte[] {
				(byte) (press ? 1 : 0), code });
	}

	public static TLVMessage createTimeoutMessage(long time, int millis) {
		ByteBuffer buf = ByteBuffer.allocate(4);
		buf.putInt(millis);
		return new TLVMessage(time, SIMLIB_MSG_TIMEOUT, buf.array());
	}

	public static TLVMessage createNopMessage(long time) {
		return new TLVMessage(time, SIMLIB_MSG_NOP, new byte[] {});
	}

	/*
	 * Class instance methods
	 */

	private static int LAST_SEND_ID = -1;

	private final int type;
	private final long time;
	private final byte[] data;

	public TLVMessage(long time, int type, byte[] data) {
		this.type = type;
		this.data = data;
		this.time = time;
	}

	public ByteBuffer getDataAsByteBuffer() {
		return ByteBuffer.wrap(data);
	}

	public byte[] getDataAsByteArray() {
		return data;
	}

	public int getType() {
		return type;
	}

	public int getLength() {
		return data.length;
	}

	public int writeToStream(DataOutputStream stream) {
		// The counter starts at -1, so the first message written gets id 0.
		LAST_SEND_ID++;
		try {
			// Frame layout is type, id, 8-byte time, length, then payload: 20 header bytes, so an
			// empty nop message is exactly 20 bytes.
			stream.writeInt(type);
			stream.writeInt(LAST_SEND_ID);
			stream.writeLong(time);
			stream.writeInt(data.length);
			if (data.length > 0) {
				stream.write(data);
			}
			stream.flush();
		} catch (IOException e) {
			e.printStackTrace();
			// The checked exception is rethrown unchecked, and the id stays used even though
			// nothing complete was sent.
			throw new RuntimeException("couldn't write TLVMessage", e);
		}
		return LAST_SEND_ID;
	}

	public void writeToConsole(QEMU qemu, int consoleIndex) {
		// Console frames use only type and length as an 8-byte header, with no id or time.
		ByteBuffer buf = ByteBuffer.allocate(8 + getLength());
		buf.putInt(getType());
		buf.putInt(getLength());
		buf.put(getDataAsByteArray());
		qemu.sendData(consoleIndex, buf.array());
	}
}
