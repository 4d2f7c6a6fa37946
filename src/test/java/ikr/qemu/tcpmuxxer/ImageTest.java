/*
 * Builds a snapshot image once for all tests by running QemuImageCreatorModel in a separate JVM,
 * then boots hosts from it. The creator's parameter file is copied with the image path and the
 * binary path replaced. restore then starts a TCPMuxxerHost with LoadSnapshot, checks through the
 * host that the guest runs, and ends the run at 0.5 s.
 */
package ikr.qemu.tcpmuxxer;

import static ikr.qemu.ModelRun.hostParameters;
import static ikr.qemu.ModelRun.logOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ikr.protocolsupport.tcpinterface.Stack.NetworkProtocol;
import ikr.qemu.ModelRun;
import ikr.simlib.control.simulationcontrol.ControlTimer;
import ikr.simlib.events.time.Duration;
import ikr.simlib.model.Model;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageTest {

    /**
     * The directory is static, since the image made in createImage is shared by every test of the
     * class.
     */
    @TempDir
    static Path dir;

    private static File image;
    private static Process creator;

    /** Runs the image creator the way its user does: a JVM of its own with its parameter file. */
    @BeforeAll
    static void createImage() throws IOException, InterruptedException {
        image = dir.resolve("guest.qcow2").toFile();
        Path par = Files.writeString(dir.resolve("image.par"), Files.readString(Path.of("stubs/image-creator.par"))
                .replace("target/after_boot.qcow2", image.getPath()).replace("stubs/qemu/qemu-system-i386", ModelRun.BINARY));
        // The creator runs in its own JVM; inheritIO shows its output in the test's output, and
        // waitFor leaves the exit value for the first test.
        creator = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
                QemuImageCreatorModel.class.getName(), par.toString()).inheritIO().start();
        creator.waitFor();
    }

    @Test
    void theImageCreatorSavesTheSnapshotAfterBootAndEnds() throws IOException {
        assertEquals(0, creator.exitValue());
        Process list = new ProcessBuilder("qemu-img", "snapshot", "-l", image.getPath()).start();
        // qemu-img lists the image's snapshots; the creator must have saved one with id 1 named
        // after_boot.
        assertTrue(new String(list.getInputStream().readAllBytes()).matches("(?s).*\\n1\\s+after_boot\\s.*"));
        // No pipe directory named after the creator's pid may remain in the temporary directory
        // once it has ended.
        assertFalse(new File(System.getProperty("java.io.tmpdir"), "simlib-qemu-" + creator.pid()).exists(), "pipes left");
    }

    private void restore(String model, String snapshot) throws IOException {
        ModelRun.run(dir, hostParameters(model + ":Host") + model + ":Host:QEMU.LoadSnapshot = true\n"
                + model + ":Host:QEMU.ImageFile = " + image + "\n" + model + ":Host:QEMU.SnapshotName = " + snapshot + "\n",
                par -> new Model(model) {
                    {
                        TCPMuxxerHost host = new TCPMuxxerHost(simNode.createChildNode("Host"), par, 1000, 10);
                        // /proc/self/cmdline separates arguments with NUL bytes, so this checks
                        // for "-loadvm" followed by the snapshot name.
                        assertTrue(new String(host.readFile("/proc/self/cmdline", 1000)).contains("-loadvm\0" + snapshot + "\0"));
                        assertEquals("0:0:0:0:0:0:0:1", host.getIpAddress(NetworkProtocol.IPv6));
                        // With no sysctlVector, tcp_wmem holds the buffer per flow of 8000 (eight
                        // times the BDP of 1000 passed in) with 1 below and 1 above.
                        assertEquals("7999 8000 8001", host.getSysctl("net.ipv4.tcp_wmem"));
                        new ControlTimer(Duration.ZERO, Duration.fromSeconds(0.5));
                    }
                });
    }

    @Test
    void aHostBootsFromTheSnapshot() throws IOException {
        List<String> console = logOf("Restore.Host.QEMU.console");
        restore("Restore", "after_boot");
        assertTrue(console.stream().anyMatch(l -> l.matches("127\\.1\\.0\\.\\d+")), console.toString());
        // From the snapshot the guest answers with its address without booting again.
        assertFalse(console.contains("Booting the stand-in guest"));
    }

    @Test
    void aSnapshotThatTheImageLacksFailsTheHost() throws InterruptedException {
        List<String> log = logOf("Lacking.Host.QEMU.qemu");
        assertThrows(RuntimeException.class, () -> restore("Lacking", "no_such_snapshot"));
        // The snapshot error is logged by a reader that may lag behind the exception, so the test
        // polls for up to 5 s.
        for (int i = 0; i < 50 && log.stream().noneMatch(l -> l.contains("'no_such_snapshot' does not exist")); i++) {
            Thread.sleep(100);
        }
        assertTrue(log.stream().anyMatch(l -> l.contains("Snapshot 'no_such_snapshot' does not exist")), log.toString());
    }
}
