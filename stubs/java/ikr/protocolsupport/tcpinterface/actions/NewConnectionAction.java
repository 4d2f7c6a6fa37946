/* Stand-in for the protocol-support classes (see README): written from their callers in this project. */
package ikr.protocolsupport.tcpinterface.actions;

import ikr.protocolsupport.tcpinterface.ConnectableL4Socket;

public interface NewConnectionAction {
    void newConnection(ConnectableL4Socket socket);
}
