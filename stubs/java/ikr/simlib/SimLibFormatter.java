/* Stand-in for the IKR SimLib (see README): written from its callers in this project. */
package ikr.simlib;

import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Formats a log record on one line: level, logger, message. */
public class SimLibFormatter extends Formatter {

    /** The root logger gets one new console handler that lets every level through. */
    public static void setupAsFormatterForANewRootConsoleHandler() {
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) {
            root.removeHandler(h);
        }
        ConsoleHandler handler = new ConsoleHandler();
        handler.setLevel(Level.ALL);
        handler.setFormatter(new SimLibFormatter());
        root.addHandler(handler);
    }

    @Override
    public String format(LogRecord r) {
        String line = r.getLevel() + " " + r.getLoggerName() + ": " + formatMessage(r) + System.lineSeparator();
        return r.getThrown() == null ? line : line + r.getThrown() + System.lineSeparator();
    }
}
