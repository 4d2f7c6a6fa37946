/*
 * An example of the library: one TCPMuxxerHost on the stand-in for the patched QEMU, a listening
 * TCP socket and a client to it. The client sends a line; the model prints what the server side
 * read and one sysctl, then stops. Run from the project's root after the build:
 *   java -cp target/classes example/MuxExample.java example/mux-example.par
 */
import ikr.protocolsupport.tcpinterface.ConnectableL4Socket;
import ikr.protocolsupport.tcpinterface.Stack.NetworkProtocol;
import ikr.qemu.tcpmuxxer.TCPMuxxerHost;
import ikr.simlib.SimLibFormatter;
import ikr.simlib.control.SimTreeApplication;
import ikr.simlib.control.simulationcontrol.ControlTimer;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.Duration;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.model.Model;
import ikr.simlib.parameters.Parameters;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class MuxExample extends Model {

    public static void main(String[] args) {
        SimLibFormatter.setupAsFormatterForANewRootConsoleHandler();
        new SimTreeApplication("MuxExample", args) {
            @Override
            protected Model createModel(Parameters par) {
                return new MuxExample(par);
            }
        }.run();
    }

    MuxExample(Parameters par) {
        super("MuxExample");
        TCPMuxxerHost host = new TCPMuxxerHost(simNode.createChildNode("Host"), par, 1000, 10);

        host.createListeningTCPSocket(8080, server -> server.registerWakeupCallbackForSocketLifetime(() -> {
            byte[] line = server.readDataMax();
            if (line.length > 0) {
                System.out.print("server read: " + new String(line));
                System.out.println("net.ipv4.tcp_rmem = " + host.getSysctl("net.ipv4.tcp_rmem"));
            }
        }), true, NetworkProtocol.IPv4);

        ConnectableL4Socket client;
        try {
            client = host.createClientTCPSocket(InetAddress.getByName(host.getIpAddress(NetworkProtocol.IPv4)), 8080);
        } catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }
        Calendar.getInstance().postEvent(() -> client.sendData("hello over the mux\n".getBytes()), null,
                PointInTime.fromSeconds(0.1));

        new ControlTimer(Duration.ZERO, Duration.fromSeconds(1));
    }
}
