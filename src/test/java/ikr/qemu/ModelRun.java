package ikr.qemu;

import ikr.qemu.console.ConsoleListener;
import ikr.simlib.control.SimTreeApplication;
import ikr.simlib.model.Model;
import ikr.simlib.parameters.Parameters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Runs a model the way a user does: a SimTreeApplication with its parameter file. */
public final class ModelRun {
    public static final String BINARY = new File("stubs/qemu/qemu-system-i386").getAbsolutePath();

    /** Loggers are held weakly by the LogManager: these keep their handlers. */
    private static final List<Logger> OBSERVED = new CopyOnWriteArrayList<>();

    private ModelRun() {
    }

    /** The parameters of a QEMU entity at the given node, booting on the stand-in. */
    public static String qemuParameters(String node) {
        return node + ".Binary = " + BINARY + "\n" + node + ".BiosPath = /usr/share/qemu\n"
                + node + ".systemMemory = 64M\n" + node + ".virtIOConsole = true\n" + node + ".bootLogLevel = INFO\n";
    }

    /** The parameters of a TCPMuxxerHost at the given node, booting a kernel on the stand-in. */
    public static String hostParameters(String node) {
        return qemuParameters(node + ":QEMU") + node + ":QEMU.dynticks = false\n" + node + ":QEMU.LoadSnapshot = false\n"
                + node + ":QEMU.kernel = /boot/vmlinuz\n" + node + ":QEMU.initrd = /boot/initrd.img\n"
                + node + ".UtpSocketBufferSize = 65536\n";
    }

    /** Runs the model and returns what the run printed. */
    public static String run(Path dir, String parameters, Function<Parameters, Model> model) throws IOException {
        Path file = Files.writeString(dir.resolve("model.par"), parameters);
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            new SimTreeApplication("Test", new String[] {file.toString()}) {
                @Override
                protected Model createModel(Parameters par) {
                    return model.apply(par);
                }
            }.run();
        } finally {
            System.setOut(stdout);
        }
        stdout.print(printed);
        return printed.toString();
    }

    /** The messages that a logger publishes from now on. */
    public static List<String> logOf(String loggerName) {
        List<String> messages = new CopyOnWriteArrayList<>();
        Logger logger = Logger.getLogger(loggerName);
        OBSERVED.add(logger);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                messages.add(r.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return messages;
    }

    /** A console listener that keeps the text it receives. */
    public static class Text implements ConsoleListener {
        public final StringBuilder text = new StringBuilder();

        @Override
        public void receive(ByteBuffer data) {
            text.append(QEMU.CONSOLE_CHARSET.decode(data));
        }

        @Override
        public void qemuGoesIdle() {
        }
    }
}
