/*
 * Callbacks for console output bytes and for the emulator going idle.
 */
package ikr.qemu.console;

import java.nio.ByteBuffer;

public interface ConsoleListener {
	public void receive(ByteBuffer data);

	public void qemuGoesIdle();
}
