/* Stand-in for the protocol-support classes (see README): written from their callers in this project. */
package ikr.protocolsupport.tcpinterface;

import ikr.protocolsupport.net.FiveTuple;
import ikr.protocolsupport.tcpinterface.actions.DisconnectAction;
import ikr.protocolsupport.tcpinterface.actions.RemoteDisconnectAction;
import ikr.protocolsupport.tcpinterface.actions.WakeupCallback;

/** A socket that carries a connection's data. */
public interface ConnectableL4Socket extends L4Socket {
    void registerDisconnectCallback(DisconnectAction callback);

    void setRemoteDisconnectAction(RemoteDisconnectAction action);

    void disconnect();

    byte[] readDataMax();

    byte[] readData(int amount);

    int sendData(byte[] data);

    int sendData(byte[] data, int offset, int amount);

    FiveTuple getFiveTuple();

    boolean isDataAvailable();

    boolean isConnected();

    boolean isDeleted();

    boolean isWritable();

    void registerWakeupCallbackForSocketLifetime(WakeupCallback callback);
}
