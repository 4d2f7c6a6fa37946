/* Stand-in for the protocol-support classes (see README): written from their callers in this project. */
package ikr.protocolsupport.tcpinterface.actions;

import ikr.protocolsupport.tcpinterface.ConnectableL4Socket;

public interface RemoteDisconnectAction {
    /** Returns the bytes to hand to the reader in place of the closed stream. */
    byte[] remoteDisconnected(ConnectableL4Socket socket);
}
