/*
 * Boots one QEMU per test inside a complete simulation run and checks each channel to the guest:
 * boot and idle ticks, a failing process, the consoles and the monitor, the keyboard, Ethernet
 * frames, timeouts, statistics and a command file. runQemu builds the model, boots the QEMU and
 * hands it to a setup step that registers listeners or schedules actions with at. The assertions
 * run after the run has ended, on what the listeners, the loggers from logOf and the printed
 * report have collected. Loggers are observed before the run starts, because the messages checked
 * are published while it lasts.
 */
package ikr.qemu;

import static ikr.qemu.ModelRun.logOf;
import static ikr.qemu.ModelRun.qemuParameters;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ikr.protocolsupport.messages.EthernetFrame;
import ikr.qemu.console.KeycodeTranslator;
import ikr.simlib.control.simulationcontrol.ControlTimer;
import ikr.simlib.entities.Entity;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.Duration;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.messages.Message;
import ikr.simlib.model.Model;
import ikr.simlib.parameters.Parameters;
import ikr.simlib.ports.input.InputPort;
import ikr.simlib.ports.output.SynchronousOutputPort;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QemuTest {

    /**
     * A fresh directory per test holds the model.par that ModelRun.run writes.
     */
    @TempDir
    Path dir;

    /**
     * Boots a QEMU in a model, runs setup on it, and stops the simulation after one second. The pipes
     * of a JVM's QEMUs are named after their nodes, so each model has a name of its own.
     */
    private String runQemu(String model, String parameters, Consumer<QEMU> setup) throws IOException {
        // The extra parameters follow the generated lines for the node "<model>:QEMU", as the
        // Binary line of the failing test does.
        return ModelRun.run(dir, qemuParameters(model + ":QEMU") + parameters, par -> new Model(model) {
            {
                QEMU qemu = new QEMU(simNode.createChildNode("QEMU"), par);
                // Setup runs only after the boot, so it already finds the boot log filled, e.g.
                // "Memory: 64M" from the 64M set in qemuParameters.
                qemu.bootAndWait(null);
                setup.accept(qemu);
                // The timer stops the run at 1 s of simulated time, so actions scheduled with at
                // must lie before that.
                new ControlTimer(Duration.ZERO, Duration.fromSeconds(1));
            }
        });
    }

    private static void at(double seconds, Runnable action) {
        // Times are absolute simulated times, not delays from the current time.
        Calendar.getInstance().postEvent(action::run, null, PointInTime.fromSeconds(seconds));
    }

    @Test
    void theGuestBootsThenTicksAtTheWakeupsItAsksForAndQuitsAtTheStop() throws IOException {
        List<Double> idleTimes = new ArrayList<>();
        // Logger names follow the node path with dots, so node "Boot:QEMU" logs to "Boot.QEMU" and
        // its console to "Boot.QEMU.console".
        List<String> bootLog = logOf("Boot.QEMU.console"), log = logOf("Boot.QEMU");
        runQemu("Boot", "", qemu -> {
            assertTrue(bootLog.contains("Memory: 64M"), bootLog.toString());
            qemu.registerConsoleListener(new ModelRun.Text() {
                @Override
                public void qemuGoesIdle() {
                    // Simulated time in nanoseconds becomes seconds, e.g. 100000000 ns gives 0.1.
                    idleTimes.add(Calendar.getInstance().getSystemTime().toNanoSeconds() / 1e9);
                }
            }, 5);
        });
        // The guest goes idle every 0.1 s from 0; only the first four are compared, because more
        // follow until the stop at 1 s.
        assertEquals(List.of(0.0, 0.1, 0.2, 0.3), idleTimes.subList(0, 4));
        assertTrue(log.contains("stopSimulation: killing qemu"));
        // Once the run returns, no child process of this JVM may still be alive.
        assertTrue(ProcessHandle.current().children().noneMatch(ProcessHandle::isAlive));
    }

    @Test
    void aBinaryThatExitsAtOnceIsReported() {
        // /bin/false exits with code 1 at once, and the failure surfaces as an exception from the
        // run itself.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> runQemu("Fail", "Fail:QEMU.Binary = /bin/false\n", qemu -> { }));
        assertTrue(e.getMessage().startsWith("qemu process exited with code 1"), e.getMessage());
    }

    @Test
    void consolesTakeCommandsAndBytesAndHandTheOutputOnLineByLine() throws IOException {
        ModelRun.Text shell = new ModelRun.Text(), other = new ModelRun.Text();
        List<String> monitorLog = logOf("Consoles.QEMU.qemu");
        runQemu("Consoles", "", qemu -> {
            qemu.registerConsoleListener(shell, QEMU.SYSTEM_CONSOLE_INDEX);
            qemu.registerConsoleListener(other, 2);
            // sendCommand takes the line without its newline, while sendData sends the bytes as
            // given, so "ls" brings its own newline.
            at(0.1, () -> qemu.sendCommand(0, "echo hi"));
            at(0.2, () -> qemu.sendData(0, "ls\n".getBytes()));
            // Console 1 is the monitor: its prompt and answer land in the "Consoles.QEMU.qemu"
            // logger rather than in a listener.
            at(0.3, () -> qemu.sendCommand(1, "info status"));
            at(0.4, () -> TLVMessage.createTimeoutMessage(7, 9).writeToConsole(qemu, 2));
        });
        // Console 0 receives the shell's echo of each line after its "# " prompt, followed by the
        // answer to it.
        assertEquals("# echo hi\nsh: echo: not found\n# ls\nsh: ls: not found\n", shell.text.toString());
        assertTrue(monitorLog.contains("(qemu) info status"));
        assertTrue(monitorLog.contains("unknown command: 'info status'"));
        byte[] echoed = other.text.toString().getBytes(QEMU.CONSOLE_CHARSET);
        // Console 2 echoes the timeout message as three big-endian ints: the first argument 7, a
        // length of 4 and the second argument 9.
        assertArrayEquals(ByteBuffer.allocate(12).putInt(7).putInt(4).putInt(9).array(), echoed);
    }

    @Test
    void keysArePressedAndReleasedOneMillisecondLater() throws IOException {
        List<String> log = logOf("Keys.QEMU.qemu");
        runQemu("Keys", "", qemu -> {
            at(0.1, () -> qemu.typeSequence(KeycodeTranslator.stringToCombo("ls")));
            at(0.2, () -> qemu.pressKeyCombination(new byte[] {0x1d, 0x38}));
        });
        List<String> keys = log.stream().filter(l -> l.startsWith("key ")).toList();
        // Each typed key is pressed and released before the next; a combination presses its keys
        // in order and releases them in reverse.
        assertEquals(List.of("key 0x26 press", "key 0x26 release", "key 0x1f press", "key 0x1f release",
                "key 0x1d press", "key 0x38 press", "key 0x38 release", "key 0x1d release"), keys);
    }

    @Test
    void aFrameReachesTheGuestAndItsAnswerLeavesOnTheOutputPort() throws IOException {
        List<byte[]> received = new ArrayList<>();
        byte[] guestIp = new byte[4];
        runQemu("Frames", "", qemu -> {
            String[] guestMac = qemu.getMac().toString().split(":");
            ByteBuffer.wrap(guestIp).put((byte) 127).put((byte) 1)
                    .put((byte) Integer.parseInt(guestMac[4], 16)).put((byte) Integer.parseInt(guestMac[5], 16));
            Entity net = new Entity(qemu.getNode());
            // A synchronous port on an entity of its own feeds frames into the QEMU's input, and a
            // second port collects what the QEMU outputs.
            SynchronousOutputPort toQemu = new SynchronousOutputPort(net);
            toQemu.connect(qemu.getInput());
            qemu.getOutput().connect(new InputPort(net) {
                @Override
                protected void handleMessageIndication(Message msg) {
                    received.add(((EthernetFrame) getMessage()).getCopy(0, (int) ((EthernetFrame) msg).getLength()));
                }
            });
            byte[] mac = {2, 0, 0, 0, 0, 9};
            // A 42-byte broadcast ARP request: Ethernet header with type 0x0806, then hardware
            // type 1, protocol 0x0800, address lengths 6 and 4, opcode 1, and the sender's MAC and
            // IP, a zero target MAC and the guest's IP.
            ByteBuffer arp = ByteBuffer.allocate(42).put(new byte[] {-1, -1, -1, -1, -1, -1}).put(mac)
                    .putShort((short) 0x0806).putShort((short) 1).putShort((short) 0x0800).put((byte) 6).put((byte) 4)
                    .putShort((short) 1).put(mac).put(new byte[] {127, 1, 0, 9}).put(new byte[6]).put(guestIp);
            at(0.1, () -> toQemu.sendMessage(new EthernetFrame(arp.array())));
        });
        assertEquals(1, received.size());
        ByteBuffer reply = ByteBuffer.wrap(received.get(0));
        // In a 42-byte ARP frame the opcode sits at offset 20 and the sender IP at offset 28, so
        // the reply must carry opcode 2 and the guest's own address.
        assertEquals(2, reply.getShort(20));
        assertEquals(ByteBuffer.wrap(guestIp).getInt(), reply.getInt(28));
    }

    @Test
    void timeoutsReachTheGuest() throws IOException {
        List<String> log = logOf("Timeouts.QEMU.qemu");
        runQemu("Timeouts", "", qemu -> at(0.1, () -> qemu.setTimeout(25)));
        // The first two timeouts come from the guest without any call by the test; only the third
        // comes from setTimeout(25).
        assertEquals(List.of("timeout 15 ms", "timeout 0 ms", "timeout 25 ms"),
                log.stream().filter(l -> l.startsWith("timeout")).toList());
    }

    @Test
    void statisticsOfTheCouplingShowInTheReport() throws IOException {
        String report = runQemu("Stats", "Stats:QEMU.gatherStatistics = true\n", qemu -> { });
        // gatherStatistics adds per-message-type send probabilities and a TimerDiff mean to the
        // printed report, each with a count of at least 1.
        assertTrue(report.matches("(?s).*Stats:QEMU:SendProbabilities:SIMLIB_MSG_NOP: count=[1-9]\\d* probability=0\\.\\d+.*"), report);
        assertTrue(report.matches("(?s).*Stats:QEMU:TimerDiff: count=[1-9]\\d* mean=0\\.\\d+.*"), report);
    }

    @Test
    void aCommandFileDrivesEveryDevice() throws IOException {
        // Each line is a time in seconds, a command and its arguments, with times ascending.
        Path commands = Files.writeString(dir.resolve("commands"), String.join("\n",
                "0.1 keystr ls", "0.2 keycode ctrl-c", "0.3 serial cat /ipv4", "0.4 serialbytes 0x6c 0x73 10",
                "0.5 qemu info", "0.6 timeout 20", "0.7 otherconsole 2 hello", ""));
        ModelRun.Text shell = new ModelRun.Text(), other = new ModelRun.Text();
        List<String> log = logOf("Commands.QEMU.qemu");
        runQemu("Commands", "Commands:QEMU.commands = " + commands + "\n", qemu -> {
            qemu.registerConsoleListener(shell, 0);
            qemu.registerConsoleListener(other, 2);
        });
        // keystr types its text followed by the key the translator maps "\n" to (0x1c), and
        // keycode ctrl-c is pressed as a combination; the timeout of 0.6 follows the keys.
        assertEquals(List.of("key 0x26 press", "key 0x26 release", "key 0x1f press", "key 0x1f release",
                "key 0x1c press", "key 0x1c release", "key 0x1d press", "key 0x2e press", "key 0x2e release",
                "key 0x1d release", "timeout 20 ms"), log.stream().filter(l -> l.matches("key .*|timeout 20.*")).toList());
        // the monitor's lines are logged by the simulation, the keys by QEMU's stdout reader: each in its own order
        assertEquals(List.of("(qemu) info", "unknown command: 'info'"),
                log.stream().filter(l -> l.matches("\\(qemu\\).*|unknown.*")).toList());
        // Only the serial lines reach console 0: "cat /ipv4" at 0.3, then the bytes of 0.4, which
        // the shell echoes as "ls".
        assertEquals("# cat /ipv4\ncat: /ipv4: No such file or directory\n# ls\nsh: ls: not found\n", shell.text.toString());
        // otherconsole sends its text to console 2 with a newline appended.
        assertEquals("hello\n", other.text.toString());
    }
}
