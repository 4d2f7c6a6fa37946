/*
 * Checks the sizing of a TCPMuxxerHost with no QEMU: the memory derived from flow buffers, and the
 * buffer per flow as eight times the BDP, where a bdpPerFlowInByte parameter under the host's node
 * replaces the argument.
 */
package ikr.qemu.tcpmuxxer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ikr.simlib.model.Model;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TCPMuxxerHostSizingTest {

    @Test
    void memoryIsDerivedFromTheBuffersOfAllFlows() {
        // More buffer space gives more memory: 44 MB for (1000000, 10), 26 MB for (1, 1).
        assertEquals(44.0, TCPMuxxerHost.deriveQemuMemoryInMB(1_000_000, 10));
        assertEquals(26.0, TCPMuxxerHost.deriveQemuMemoryInMB(1, 1));
        assertEquals("44.0M", TCPMuxxerHost.deriveQemuMemoryString(1_000_000, 10, 44.0));
        // A first argument of 0 gives null, so no memory string is derived.
        assertNull(TCPMuxxerHost.deriveQemuMemoryString(0, 10, 24.0));
    }

    @Test
    void theBufferPerFlowIsEightBdpsAndTheParameterOverridesTheArgument(@TempDir Path dir) throws IOException {
        Parameters par = new Parameters(Files.writeString(dir.resolve("p.par"), "B.bdpPerFlowInByte = 1000\n").toFile());
        // Each anonymous model exposes its root node, so that A and B differ only in the
        // parameters found under their names.
        SimNode a = new Model("A") { SimNode root() { return simNode; } }.root();
        SimNode b = new Model("B") { SimNode root() { return simNode; } }.root();
        assertEquals(400, TCPMuxxerHost.getBufPerFlowInByte(a, par, 50));
        // A has no parameter and gets 8 × 50 = 400; B's parameter of 1000 replaces the 50 and
        // gives 8000.
        assertEquals(8000, TCPMuxxerHost.getBufPerFlowInByte(b, par, 50));
    }
}
