/*
 * Boots a TCPMuxxerHost with ModelRun's host parameters and checks what it reaches in the guest:
 * sysctls, addresses, files, the MTU, the random generator and sockets. runHost builds the model,
 * hands the booted host to the test's code inside the model constructor and stops the run at 0.5
 * s. Assertions made there fail the run itself, so a failure surfaces as an exception from
 * ModelRun.run.
 */
package ikr.qemu.tcpmuxxer;

import static ikr.qemu.ModelRun.hostParameters;
import static ikr.qemu.ModelRun.logOf;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ikr.protocolsupport.net.FiveTuple.TransportProtocol;
import ikr.protocolsupport.tcpinterface.Stack.NetworkProtocol;
import ikr.qemu.ModelRun;
import ikr.simlib.control.simulationcontrol.ControlTimer;
import ikr.simlib.events.time.Duration;
import ikr.simlib.exceptions.SimulationException;
import ikr.simlib.model.Model;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TCPMuxxerHostTest {

    @TempDir
    Path dir;

    /** Boots a host "Host" in a model of the given name, hands it to use, and stops at 0.5 s. */
    private void runHost(String model, String parameters, Consumer<TCPMuxxerHost> use) throws IOException {
        ModelRun.run(dir, hostParameters(model + ":Host") + parameters, par -> new Model(model) {
            {
                // A BDP of 1000 bytes over 10 flows gives the 8000-byte buffer per flow and the
                // 26.0M of memory that the boot test checks.
                use.accept(new TCPMuxxerHost(simNode.createChildNode("Host"), par, 1000, 10));
                new ControlTimer(Duration.ZERO, Duration.fromSeconds(0.5));
            }
        });
    }

    @Test
    void hostsBootOnTheVirtioAndOnTheLegacySerialLink() throws IOException {
        List<String> hostLog = logOf(TCPMuxxerHost.class.getName());
        for (String model : new String[] {"Virtio", "Legacy"}) {
            boolean legacy = model.equals("Legacy");
            List<String> console = logOf(model + ".Host.QEMU.console");
            // One run per serial link: legacySerialInterface selects it, and sysctlVector sets
            // tcp_wmem as a name and value pair.
            runHost(model, model + ":Host.logLevel = INFO\n" + model + ":Host:QEMU.legacySerialInterface = " + legacy + "\n"
                    + model + ":Host.sysctlVector = [net.ipv4.tcp_wmem, 4096 16384 65536]\n", host -> {
                assertEquals("27262976", host.getSysctl("net.core.rmem_max"));
                // tcp_rmem is derived from the 8000-byte buffer per flow, one byte below, at and
                // above, while tcp_wmem takes the value given in sysctlVector.
                assertEquals("7999 8000 8001", host.getSysctl("net.ipv4.tcp_rmem"));
                assertEquals("4096 16384 65536", host.getSysctl("net.ipv4.tcp_wmem"));
                assertTrue(host.getIpAddress(NetworkProtocol.IPv4).matches("127\\.1\\.0\\.\\d+"));
                assertEquals("0:0:0:0:0:0:0:1", host.getIpAddress(NetworkProtocol.IPv6));
            });
            assertTrue(console.contains("Memory: 26.0M"), console.toString());
            // The guest's kernel line names the link: ttyS1 with crc for the legacy serial
            // interface, vport0p1 with utp for virtio.
            assertTrue(console.stream().anyMatch(l -> l.contains(legacy ? "tcpmux=/dev/ttyS1,crc" : "tcpmux=/dev/vport0p1,utp")));
            // The host logs the guest's jiffies under its node name.
            assertTrue(hostLog.contains(model + ":Host jiffies: 15000"), hostLog.toString());
        }
    }

    @Test
    void filesAndSysctlsAreReadAndWritten() throws IOException {
        runHost("Files", "", host -> {
            // writeFile and setSysctl return 0 on success, and a sysctl that doesn't exist gives a
            // value other than 0.
            assertEquals(0, host.writeFile("/note", "hello".getBytes()));
            assertArrayEquals("hello".getBytes(), host.readFile("/note", 100));
            // The second argument limits how many bytes are read, so 2 gives "he".
            assertArrayEquals("he".getBytes(), host.readFile("/note", 2));
            assertEquals(0, host.setSysctl("net.core.wmem_max", "12345"));
            // The array holds name and value pairs, set in one call.
            assertEquals(0, host.setSysctl(new String[] {"net.ipv4.tcp_mem", "1 2 3", "net.core.rmem_max", "777"}));
            assertEquals("12345 1 2 3 777", host.getSysctl("net.core.wmem_max") + " "
                    + host.getSysctl("net.ipv4.tcp_mem") + " " + host.getSysctl("net.core.rmem_max"));
            assertNotEquals(0, host.setSysctl("net.ipv4.no_such_sysctl", "1"));
        });
    }

    @Test
    void readingAMissingFileAbortsTheSimulation() {
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> runHost("Missing", "", host -> host.readFile("/no/such/file", 10)));
        // A missing file aborts the run with the errno of the failed open, 2 here.
        assertEquals("open() failed with errno == 2", e.getMessage());
    }

    @Test
    void theHostControlsReachTheGuestAndUdpIsRefused() throws IOException {
        List<String> qemuLog = logOf("Controls.Host.QEMU.qemu");
        runHost("Controls", "", host -> {
            host.setMTU(1400);
            // The MTU set on the host shows in the guest's eth0 file with a newline.
            assertEquals("1400\n", new String(host.readFile("/sys/class/net/eth0/mtu", 10)));
            host.resetRNG();
            assertEquals(0, host.getSockets().size());
            host.createListeningTCPSocket(5100, s -> { }, true, NetworkProtocol.IPv4);
            // Creating the listening socket adds it to getSockets, which was empty before.
            assertEquals(5100, host.getSockets().iterator().next().getPort());
            assertThrows(SimulationException.class,
                    () -> host.createListeningL4Socket(5101, s -> { }, true, NetworkProtocol.IPv4, TransportProtocol.UDP));
            assertThrows(SimulationException.class,
                    () -> host.createClientL4Socket(InetAddress.getLoopbackAddress(), 5101, TransportProtocol.UDP));
        });
        // resetRNG shows in the QEMU log as "rng reseeded".
        assertTrue(qemuLog.contains("rng reseeded"), qemuLog.toString());
    }
}
