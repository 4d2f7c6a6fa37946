/* Stand-in for the protocol-support classes (see README): written from their callers in this project. */
package ikr.protocolsupport.net;

import java.net.InetAddress;

/** Protocol, addresses and ports of a connection. */
public record FiveTuple(TransportProtocol protocol, InetAddress srcIP, InetAddress dstIP, int srcPort, int dstPort) {
    public enum TransportProtocol {
        TCP, UDP, UTP
    }
}
