/*
 * Opens a client TCP connection through the muxxer. The constructor asks the muxxer to connect and
 * records the peer. The muxxer later hands the guest's connect result to connectionEstablished.
 * That handler marks the socket connected on success, schedules a disconnect on any error other
 * than 115, and wakes waiting callers in every case.
 */
package ikr.qemu.tcpmuxxer.sockets;

import ikr.protocolsupport.net.FiveTuple;
import ikr.qemu.tcpmuxxer.TCPMuxxer;
import ikr.qemu.tcpmuxxer.messages.TCPMuxMessage;
import ikr.simlib.events.CalendarCallback;
import ikr.simlib.events.calendar.Calendar;

import java.io.IOException;
import java.net.InetAddress;

public class ClientTCPSocket  extends ConnectableTCPSocket{

    public ClientTCPSocket(TCPMuxxer muxxer, InetAddress server, int remotePort) {
        super(muxxer,PORT_UNDEFINED);

        try {
            // A checked IOException is rethrown as a RuntimeException, so the peer fields below
            // are then never set.
            muxxer.connect(server, remotePort,this);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        peerAddress=server;
        peerPort = remotePort;

        // The socket starts with PORT_UNDEFINED, so with assertions on, connect must already have
        // supplied the local address and port.
        assert getIP() != null;
        assert getPort() != PORT_UNDEFINED;
    }

    @Override
    public boolean isClient() {
        return true;
    }

    @Override
    public boolean isServer() {
        return false;
    }

    /**
     * PRIVATE: Handles the result of the connection establishment.
     *
     * @param msg
     *            network message received by the muxxer.
     */
    @SuppressWarnings("boxing")
    @Override
    public void connectionEstablished(final TCPMuxMessage msg) {
        // The first payload int is the guest's error code. For 115, connected stays unchanged and
        // no disconnect is scheduled.
        int errorcode = msg.readIntFromPayload(0);
        if (errorcode == 0) {
            //successful
            this.connected = true;
            if (getClass().desiredAssertionStatus()) {
                scheduleGetPeerName();
            }
        } else {
            if (errorcode != 115) {
                // 115 is Operation in progress;
                // other values may require us to close the socket.
                System.err.println("connect failed with error code " + errorcode);
                CalendarCallback schedule = new CalendarCallback() {
                    @Override
                    public void execute() {
                        muxxer.disconnect(fd);
                    }
                };

                // Posting the disconnect at the current calendar time runs it as its own event
                // instead of inside this handler.
                Calendar.getInstance().postEvent(schedule, null, Calendar.getInstance().getSystemTime());
            }
        }
        executeWakeupCallbacks();
    }

    @Override
    public FiveTuple.TransportProtocol getTransportProtocol() {
        return FiveTuple.TransportProtocol.TCP;
    }

}
