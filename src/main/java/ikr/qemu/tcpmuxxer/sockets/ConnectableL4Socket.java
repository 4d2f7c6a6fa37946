package ikr.qemu.tcpmuxxer.sockets;

import ikr.protocolsupport.tcpinterface.L4Socket;
import ikr.protocolsupport.tcpinterface.Stack;
import ikr.qemu.tcpmuxxer.TCPMuxxer;
import ikr.qemu.tcpmuxxer.messages.TCPMuxMessage;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Represents a virtual socket within the {@link ikr.qemu.tcpmuxxer.TCPMuxxer}.
 */
public abstract class ConnectableL4Socket implements L4Socket {
    /** Convenience constant for undefined port. */
    protected final static int PORT_UNDEFINED = -1;
    /**
     * The TCPMuxxer this socket belongs to. Used to perform the various operations
     * available to the virtual socket (connect, disconnect, socket options,...).
     */
    protected final TCPMuxxer muxxer;
    /**
     * The IP address associated to the virtual socket (if any). To be extracted
     * from the system calls performed by the program using the socket. When the
     * socket is bound to the `any` address, the muxxer's address is used instead.
     */
    private InetAddress localAddress = null;

    /** The port associated to the virtual socket (if any). */
    private int localPort;

    /** The file descriptor of this socket in the guest system. */
    protected int fd = -1;


    /**
     * Constructs a new {@link ConnectableL4Socket} for the given muxxer and local endpoint.
     */
    ConnectableL4Socket(final TCPMuxxer muxxer,
                        final InetAddress localAddress, final int localPort) {
        // localPort may be PORT_UNDEFINED and localAddress null until setSockName fills them.
        this.localPort = localPort;
        this.localAddress = localAddress;
        this.muxxer = muxxer;
    }

    /* - - - - - - - - METHODS FROM THE SYSTEM CALLS - - - - - - - */

    @Override
    public int getPort() {
        // With assertions disabled, this can return PORT_UNDEFINED (-1).
        assert localPort != PORT_UNDEFINED;
        return localPort;
    }

    @Override
    public InetAddress getIP() {
        assert localAddress != null;
        return localAddress;
    }

    @Override
    public int getFd() {
        return fd;
    }

    /**
     * Sets the file descriptor associated to this socket in the guest system.
     *
     * @param fd
     *            the file descriptor to associate to the socket.
     */
    public void setFd(int fd) {
        this.fd = fd;
    }

    /**
     * Called when the peer of this socket closes the connection.
     */
    @Override
    public abstract void connectionClosed();

    /** {@inheritDoc} */
    @Override
    public ByteBuffer getSockOpt(int level, int name, int len) {
        // allow only one concurrent getSockOpt
        assert getSockOptRetval == null;
        // The reply must be delivered through getSockOptRet before this call returns. Clearing the
        // field afterwards allows the next request.
        muxxer.getSockOpt(fd, level, name, len);

        // the result is expected to have been delivered through getSockOptRet() by now
        assert getSockOptRetval != null;

        final ByteBuffer temp = getSockOptRetval;
        getSockOptRetval = null;

        // The position is left after the copied bytes, so callers flip first or read with absolute
        // indices.
        temp.order(muxxer.isTargetLittleEndian() ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);

        return temp;
    }

    /**
     * Holds the result of the pending {@link #getSockOpt(int, int, int)} until it is picked up.
     */
    private ByteBuffer getSockOptRetval;

    /** {@inheritDoc} */
    @Override
    public void setSockOpt(int level, int name, byte[] value) {
        // fire and forget, receive (de-)confirmation asynchronously
        muxxer.setSockOpt(fd, level, name, value);
    }

    /**
     * Handles the answer to a getsockopt request.
     *
     * @param msg
     *            message received
     */
    @SuppressWarnings("boxing")
    public void getSockOptRet(final TCPMuxMessage msg) {
        // Payload layout: retval (4 bytes), errno (4 bytes), then the option value from byte 8.
        final int retval = msg.readIntFromPayload(0);
        final int errno = msg.readIntFromPayload(4);

        if (retval == 0) {
            // SUCCESS
            getSockOptRetval = ByteBuffer.allocate(msg.getPayload().length - 8);

            getSockOptRetval.put(msg.getPayload(), 8, msg.getPayload().length - 8);
        } else {
            throw new RuntimeException("getSockOpt() returned " + retval + " (errno == " + errno + ")");
        }
    }

    /**
     * Handles the answer to a setsockopt request.
     *
     * @param msg
     *            message received
     */
    @SuppressWarnings("boxing")
    public void setSockOptRet(final TCPMuxMessage msg) {
        final int retval = msg.readIntFromPayload(0);
        final int errno = msg.readIntFromPayload(4);

        if (retval == 0) {
            // SUCCESS
        } else {
            throw new RuntimeException("setSockOpt() returned " + retval + " (errno == " + errno + ")");
        }
    }

    public static class IpAndPort {
        final InetAddress ip;
        final int port;

        protected IpAndPort(InetAddress ip, int port) {
            this.ip = ip;
            this.port = port;
        }
    }

    /**
     * Layout from offset: retval at +0, errno at +4, address from +8 (4 bytes IPv4, 16 bytes
     * IPv6), then the port as a 4-byte int at +12 or +24.
     */
    @SuppressWarnings("boxing")
    public static IpAndPort parseSockOrPeerNameRet(final TCPMuxMessage msg, int offset,
                                   Stack.NetworkProtocol prot) {
        final int retval = msg.readIntFromPayload(offset + 0);
        final int errno = msg.readIntFromPayload(offset + 4);

        if (retval != 0) {
            // Any nonzero retval throws, including when called for a peer name.
            throw new RuntimeException("getSockNameRet() returned " + retval + " (errno == " + errno + ")");
        }

        InetAddress ip;
        int portRead;


        switch (prot) {
            case IPv4:
                try {
                    ip = InetAddress.getByAddress(Arrays.copyOfRange(msg.getPayload(), offset + 8, offset + 12));
                } catch (UnknownHostException e) {
                    throw new RuntimeException(e);
                }
                // The port is a full int in target byte order, not a 16-bit network-order value.
                portRead = msg.readIntFromPayload(offset + 12);
                break;
            case IPv6:
                try {
                    ip = InetAddress.getByAddress(Arrays.copyOfRange(msg.getPayload(), offset + 8, offset + 24));
                } catch (UnknownHostException e) {
                    throw new RuntimeException(e);
                }
                portRead = msg.readIntFromPayload(offset + 24);
                 break;
            default: throw new RuntimeException();
        }
        return new IpAndPort(ip,portRead);
    }





    public void setSockName(IpAndPort ipAndPort, Stack.NetworkProtocol prot) {
        // A specific address set earlier is never replaced; only null or the any address is.
        if (localAddress == null || localAddress.isAnyLocalAddress()) {
            // if the address is not the `any` address but a specific
            // address, use it.
            // for the `any` address, pick the muxxer's address in
            // the if block below to have at least something.
            localAddress = ipAndPort.ip;
        }

        // if still `any` address, use the default address
        if (localAddress.isAnyLocalAddress()) {
            localAddress = muxxer.getIpAddress(prot);
        }

        // A port already defined is kept; the reported one only fills an undefined port.
        if (localPort == PORT_UNDEFINED) {
            localPort = ipAndPort.port;
        } else {
            // make sure that localPort has the same value where both are
            // defined
            assert localPort == ipAndPort.port;
        }
    }


    /**
     * Handles the answer to a getsockname request.
     *
     * @param msg
     *            message received
     */
    @SuppressWarnings("boxing")
    public void getSockNameRet(final TCPMuxMessage msg) {
        // 16 = 8 status bytes + 4 address + 4 port (IPv4); 28 = 8 + 16 + 4 (IPv6).
        assert msg.getPayload().length == 16 || msg.getPayload().length == 28;

        // With assertions disabled, any length other than 16 is parsed as IPv6.
        Stack.NetworkProtocol prot = msg.getPayload().length == 16 ? Stack.NetworkProtocol.IPv4 : Stack.NetworkProtocol.IPv6;

        IpAndPort ipAndPort = parseSockOrPeerNameRet(msg,0,prot);

        // we are sometimes called when waiting for GETSOCKNAME or GETPEERNAME
        setSockName(ipAndPort, prot);
    }

}
