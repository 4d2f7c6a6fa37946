/* Stand-in for the protocol-support classes (see README): written from their callers in this project. */
package ikr.protocolsupport.tcpinterface;

import ikr.protocolsupport.net.FiveTuple;

import java.net.InetAddress;
import java.nio.ByteBuffer;

/** A transport-layer socket of a stack. */
public interface L4Socket {
    int getPort();

    InetAddress getIP();

    int getFd();

    void connectionClosed();

    ByteBuffer getSockOpt(int level, int name, int len);

    void setSockOpt(int level, int name, byte[] value);

    FiveTuple.TransportProtocol getTransportProtocol();
}
