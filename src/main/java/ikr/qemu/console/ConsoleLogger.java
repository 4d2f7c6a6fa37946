/*
 * Decodes console bytes to text and logs them line by line at a fixed level. Partial lines stay
 * buffered until a newline arrives, or until the emulator goes idle, which logs the remainder as
 * well.
 */
package ikr.qemu.console;

import ikr.qemu.QEMU;

import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConsoleLogger implements ConsoleListener {
	private final StringBuilder buffer = new StringBuilder();
	private final Logger logger;
	private final Level level;

	public ConsoleLogger(Logger logger, Level level) {
		this.logger = logger;
		this.level = level;
	}

	@Override
	public void receive(ByteBuffer data) {
		String text = QEMU.CONSOLE_CHARSET.decode(data).toString();
		buffer.append(text);

		bufferToLogger(false);
	}

	@Override
	public void qemuGoesIdle() {
		bufferToLogger(true);
	}

	private void bufferToLogger(boolean flush) {
		boolean done = false;
		while (!done) {
			// Each complete line is logged without its newline, so "a\nb" logs "a" and keeps "b"
			// for later.
			int newlineIndex = buffer.indexOf("\n");
			if (newlineIndex >= 0) {
				String txt = buffer.substring(0, newlineIndex);
				buffer.delete(0, newlineIndex + 1);
				logger.log(level, txt);
			} else {
				done = true;
			}
		}

		if (flush && buffer.length() > 0) {
			logger.log(level, buffer.toString());

			// purge buffer
			buffer.delete(0, buffer.length());
		}
	}
}
