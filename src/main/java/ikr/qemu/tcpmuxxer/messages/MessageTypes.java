/*
 * Integer codes that tag each mux protocol message; TCPMuxMessage writes the code as the first
 * 4-byte header field. All values are distinct, so a type read from a header matches at most one
 * constant. Related codes share a hundreds range.
 */
package ikr.qemu.tcpmuxxer.messages;

/**
 * The type constants of the mux protocol.
 */
public interface MessageTypes {

    public final static int MUX_MSG_START = 0;

    public final static int MUX_MSG_SOCKET_CONNECT = 100;
    public final static int MUX_MSG_CLOSE = 101;
    public final static int MUX_MSG_WRITE = 102;
    public final static int MUX_MSG_READ = 103;
    public final static int MUX_MSG_SOCKET_BIND_LISTEN = 104;
    public final static int MUX_MSG_ACCEPT = 105;

    public final static int MUX_MSG_CONNECT = 200;

    /**
     * Listed out of numeric order: 305 comes before 303.
     */
    public final static int MUX_MSG_CLIENT_AVAILABLE   = 305;
    public final static int MUX_MSG_DATA_AVAILABLE     = 303;

    public final static int MUX_MSG_UTP_SOCKET_CONNECT = 400;
    public final static int MUX_MSG_UTP_SOCKET_BIND_LISTEN = 401;

    /**
     * Socket option and name queries use codes below 100, outside the hundreds ranges.
     */
    public final static int MUX_MSG_GETSOCKOPT = 20;
    public final static int MUX_MSG_SETSOCKOPT = 21;

    public final static int MUX_MSG_GETSOCKNAME = 22;

    public final static int MUX_MSG_GETPEERNAME = 23;

    public final static int MUX_MSG_WRITE_RET = 106;
    public final static int MUX_MSG_WRITABLE = 107;

    public final static int MUX_MSG_BIND_RET = 108;

    public final static int MUX_MSG_CREATED_SOCK = 600;
    public final static int MUX_MSG_READ_FILE = 601;
    public final static int MUX_MSG_WRITE_FILE = 602;
    public final static int MUX_MSG_RESET_RNG = 603;
}
