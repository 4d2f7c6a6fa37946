/*
 * Boots a server host and a client host in one simulated model and drives sockets between them.
 * The tests cover TCP over IPv4 and IPv6 and bound to an address, UTP, socket options, and errors
 * that end the run. Each test sets up listeners and clients inside runPair's callback and posts
 * later steps with at(). The results are gathered into lists and builders that the callback closes
 * over. They are checked only after runPair returns, once the calendar has stopped.
 */
package ikr.qemu.tcpmuxxer.sockets;

import static ikr.qemu.ModelRun.hostParameters;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ikr.protocolsupport.net.FiveTuple.TransportProtocol;
import ikr.protocolsupport.tcpinterface.ConnectableL4Socket;
import ikr.protocolsupport.tcpinterface.Stack.NetworkProtocol;
import ikr.protocolsupport.tcpinterface.actions.NewConnectionAction;
import ikr.qemu.ModelRun;
import ikr.qemu.tcpmuxxer.TCPMuxxerHost;
import ikr.simlib.control.simulationcontrol.ControlTimer;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.Duration;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.model.Model;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SocketTest {

    /**
     * A fresh directory for each test, handed to ModelRun.run.
     */
    @TempDir
    Path dir;

    /**
     * Filled by runPair: index 0 is the server host, index 1 the client. JUnit makes a new test
     * instance per test method, so the list starts empty each time.
     */
    private final List<TCPMuxxerHost> hosts = new ArrayList<>();

    /** Boots a server host S and a client host C in one model, hands both on, and stops at 2 s. */
    private void runPair(String model, BiConsumer<TCPMuxxerHost, TCPMuxxerHost> use) throws IOException {
        // The parameters for both hosts are concatenated, each keyed by the model name plus ":S"
        // or ":C". The model is an anonymous subclass whose initializer builds the hosts.
        ModelRun.run(dir, hostParameters(model + ":S") + hostParameters(model + ":C"), par -> new Model(model) {
            {
                hosts.add(new TCPMuxxerHost(simNode.createChildNode("S"), par, 1000, 10));
                hosts.add(new TCPMuxxerHost(simNode.createChildNode("C"), par, 1000, 10));
                use.accept(hosts.get(0), hosts.get(1));
                // Steps posted with at() must lie before 2 s, or the run ends without them.
                new ControlTimer(Duration.ZERO, Duration.fromSeconds(2));
            }
        });
    }

    private static void at(double seconds, Runnable action) {
        // The time is absolute simulation time, not a delay from now; no second callback is
        // passed.
        Calendar.getInstance().postEvent(action::run, null, PointInTime.fromSeconds(seconds));
    }

    private static InetAddress address(String text) {
        try {
            return InetAddress.getByName(text);
        } catch (UnknownHostException e) {
            // Wrapping the checked exception lets address() be called inside the lambdas.
            throw new RuntimeException(e);
        }
    }

    /** Keeps each accepted socket, and answers what it reads with "re:" and the data. */
    private static NewConnectionAction echo(List<ConnectableL4Socket> accepted, StringBuilder read) {
        return s -> {
            // Accepted sockets are kept so that the test can compare them with the client sockets
            // after the run.
            accepted.add(s);
            ((ConnectableStreamSocket) s).setRemoteDisconnectActionToCloseSocket();
            s.registerWakeupCallbackForSocketLifetime(() -> {
                byte[] data = s.readDataMax();
                // A wakeup that finds no data sends nothing, so no bare "re:" reply is produced.
                if (data.length > 0) {
                    read.append(new String(data));
                    s.sendData(("re:" + new String(data)).getBytes());
                }
            });
        };
    }

    private static void collect(ConnectableL4Socket socket, StringBuilder read) {
        // An empty read appends nothing to the builder.
        socket.registerWakeupCallbackForSocketLifetime(() -> read.append(new String(socket.readDataMax())));
    }

    @Test
    void tcpConnectionsCarryDataBothWaysAndClose() throws IOException {
        // clients holds, in this order: TCP over IPv4 to 47101, TCP over IPv6 to 47102, TCP to the
        // listener bound to the server address on 47103, and TCP to 47104, where nobody listens.
        List<ConnectableL4Socket> v4 = new ArrayList<>(), v6 = new ArrayList<>(), byAddress = new ArrayList<>(), clients = new ArrayList<>();
        // The listeners on 47102 and 47103 also echo, but what they read is not checked.
        StringBuilder atServer = new StringBuilder(), atClient = new StringBuilder(), unused = new StringBuilder();
        runPair("Tcp", (server, client) -> {
            InetAddress serverIp = address(server.getIpAddress(NetworkProtocol.IPv4));
            server.createListeningTCPSocket(47101, echo(v4, atServer), true, NetworkProtocol.IPv4);
            server.createListeningL4Socket(47102, echo(v6, unused), true, NetworkProtocol.IPv6, TransportProtocol.TCP);
            server.createListeningTCPSocket(47103, serverIp, echo(byAddress, unused), true);
            clients.add(client.createClientTCPSocket(serverIp, 47101));
            clients.add(client.createClientL4Socket(address(server.getIpAddress(NetworkProtocol.IPv6)), 47102, TransportProtocol.TCP));
            clients.add(client.createClientL4Socket(serverIp, 47103, TransportProtocol.TCP));
            clients.add(client.createClientTCPSocket(serverIp, 47104));
            collect(clients.get(0), atClient);
            // sendData is expected to report all 4 bytes of "ping" as taken.
            at(0.5, () -> assertEquals(4, clients.get(0).sendData("ping".getBytes())));
            // Closing at 1.0 s leaves time for the echo; the deletion is checked after the run.
            at(1.0, () -> clients.get(0).disconnect());
        });
        assertEquals("ping", atServer.toString());
        assertEquals("re:ping", atClient.toString());
        assertEquals(clients.get(0).getFiveTuple(), v4.get(0).getFiveTuple());
        assertEquals(clients.get(1).getFiveTuple(), v6.get(0).getFiveTuple());
        // The test expects the socket accepted over IPv6 to report the loopback address ::1.
        assertEquals(address("::1"), v6.get(0).getIP());
        assertEquals(clients.get(2).getFiveTuple(), byAddress.get(0).getFiveTuple());
        assertTrue(clients.get(0).isDeleted() && v4.get(0).isDeleted());
        // Once a connection is closed, the server host no longer lists the accepted socket.
        assertFalse(hosts.get(0).getSockets().contains(v4.get(0)));
        // Connections 2 and 3 were never closed, so they are still connected when the run stops.
        assertTrue(clients.get(1).isConnected() && byAddress.get(0).isConnected());
        assertFalse(clients.get(3).isConnected(), "no one listens on 47104");
        // A failed connect also drops the client socket from the client host's list.
        assertFalse(hosts.get(1).getSockets().contains(clients.get(3)));
    }

    @Test
    void utpConnectionsCarryDataWithTheirBufferSize() throws IOException {
        List<ConnectableL4Socket> accepted = new ArrayList<>(), clients = new ArrayList<>();
        StringBuilder atServer = new StringBuilder(), atClient = new StringBuilder();
        List<ByteBuffer> rcvbuf = new ArrayList<>();
        runPair("Utp", (server, client) -> {
            InetAddress serverIp = address(server.getIpAddress(NetworkProtocol.IPv4));
            server.createListeningUTPSocket(47111, echo(accepted, atServer), true, NetworkProtocol.IPv4);
            // Per the Stack signature, 65536 is the buffer size and 100000 µs (0.1 s) the target
            // delay.
            clients.add(client.createClientUTPSocket(serverIp, 47111, 65536, 100000));
            collect(clients.get(0), atClient);
            at(0.5, () -> clients.get(0).sendData("ping".getBytes()));
            // Level 1, option 8 with a 4-byte value is read 0.1 s after the ping, once the
            // connection is up.
            at(0.6, () -> rcvbuf.add(clients.get(0).getSockOpt(1, 8, 4)));
        });
        assertEquals("ping", atServer.toString());
        assertEquals("re:ping", atClient.toString());
        assertEquals(TransportProtocol.UTP, accepted.get(0).getFiveTuple().protocol());
        assertEquals(clients.get(0).getFiveTuple(), accepted.get(0).getFiveTuple());
        // 2 × 65536 = 131072 shows that the UTP buffer size was applied as the socket's receive
        // buffer.
        assertEquals(2 * 65536, rcvbuf.get(0).getInt(0), "SO_RCVBUF, doubled by the kernel");
    }

    @Test
    void socketOptionsAndNamesComeFromTheGuest() throws IOException {
        List<ConnectableL4Socket> accepted = new ArrayList<>();
        List<ByteBuffer> rcvbuf = new ArrayList<>();
        runPair("Options", (server, client) -> {
            InetAddress serverIp = address(server.getIpAddress(NetworkProtocol.IPv4));
            server.createListeningTCPSocket(47121, echo(accepted, new StringBuilder()), true, NetworkProtocol.IPv4);
            ClientTCPSocket socket = client.createClientTCPSocket(serverIp, 47121);
            at(0.5, () -> {
                // The value is written as the four little-endian bytes of 40000. Reading it back
                // gives twice that, 80000.
                socket.setSockOpt(1, 8, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(40000).array());
                rcvbuf.add(socket.getSockOpt(1, 8, 4));
                // Both lookups go to the muxxer directly with the socket's fd; their results are
                // not checked here.
                socket.muxxer.getSockName(socket.getFd());
                socket.muxxer.getPeerName(socket.getFd());
            });
        });
        assertEquals(80000, rcvbuf.get(0).getInt(0), "SO_RCVBUF, doubled by the kernel");
        ConnectableStreamSocket server = (ConnectableStreamSocket) accepted.get(0);
        // The accepted socket's port is the listening port 47121.
        assertEquals(47121, server.getPort());
        // The server side's peer address is the client host's IPv4 address, compared as text.
        assertEquals(hosts.get(1).getIpAddress(NetworkProtocol.IPv4), server.getPeerIP().getHostAddress());
    }

    @Test
    void aBindToAPortInUseAbortsTheSimulation() {
        // Two listeners on the same port of one host. The failure from the second bind comes out
        // of runPair as an exception.
        RuntimeException e = assertThrows(RuntimeException.class, () -> runPair("InUse", (server, client) -> {
            server.createListeningTCPSocket(47131, s -> { }, true, NetworkProtocol.IPv4);
            server.createListeningTCPSocket(47131, s -> { }, true, NetworkProtocol.IPv4);
        }));
        // errno 98 is EADDRINUSE on Linux.
        assertEquals("bind() failed with errno==98", e.getMessage());
    }

    @Test
    void aReadAfterTheConnectionWasResetAbortsTheSimulation() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> runPair("Reset", (server, client) -> {
            server.createListeningTCPSocket(47141, echo(new ArrayList<>(), new StringBuilder()), true, NetworkProtocol.IPv4);
            ClientTCPSocket socket = client.createClientTCPSocket(address(server.getIpAddress(NetworkProtocol.IPv4)), 47141);
            at(0.5, () -> {
                // SO_LINGER on, 0 s: the close resets the connection
                socket.setSockOpt(1, 13, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putInt(0).array());
                // With linger on and a zero timeout, closing resets the connection instead of
                // ending it normally.
                socket.disconnect();
            });
        }));
        // errno 104 is ECONNRESET on Linux. A read on the reset connection gets -1, and that ends
        // the run with this message.
        assertEquals("read() returned -1 (errno == 104)", e.getMessage());
    }
}
