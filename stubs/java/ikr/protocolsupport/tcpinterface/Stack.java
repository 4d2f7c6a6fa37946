/* Stand-in for the protocol-support classes (see README): written from their callers in this project. */
package ikr.protocolsupport.tcpinterface;

import ikr.protocolsupport.net.FiveTuple;
import ikr.protocolsupport.tcpinterface.actions.NewConnectionAction;

import java.net.InetAddress;

/** A network stack that hands out sockets. */
public interface Stack {
    enum NetworkProtocol {
        IPv4, IPv6
    }

    void setMTU(int mtu);

    ConnectableL4Socket createClientTCPSocket(InetAddress serverAddr, int port);

    ConnectableL4Socket createClientUTPSocket(InetAddress serverAddr, int port, int bufferSize, int targetDelayInMicroseconds);

    @Deprecated
    L4Socket createListeningTCPSocket(int port, NewConnectionAction action, boolean autoAccept);

    L4Socket createListeningTCPSocket(int port, NewConnectionAction action, Boolean autoAccept, NetworkProtocol netP);

    L4Socket createListeningTCPSocket(int port, InetAddress localAddress, NewConnectionAction action, Boolean autoAccept);

    L4Socket createListeningUTPSocket(int port, NewConnectionAction action, Boolean autoAccept, NetworkProtocol netP);

    L4Socket createListeningUTPSocket(int port, InetAddress localAddress, NewConnectionAction action, Boolean autoAccept);

    L4Socket createListeningL4Socket(int port, NewConnectionAction action, Boolean autoAccept, NetworkProtocol netP,
            FiveTuple.TransportProtocol transP);

    L4Socket createListeningL4Socket(int port, InetAddress localAddress, NewConnectionAction action, Boolean autoAccept,
            FiveTuple.TransportProtocol transP);

    ConnectableL4Socket createClientL4Socket(InetAddress serverAddr, int port, FiveTuple.TransportProtocol transP);

    void resetRNG();
}
