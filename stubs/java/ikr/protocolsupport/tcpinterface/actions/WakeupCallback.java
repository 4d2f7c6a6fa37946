/* Stand-in for the protocol-support classes (see README): written from their callers in this project. */
package ikr.protocolsupport.tcpinterface.actions;

public interface WakeupCallback {
    void wakeup();
}
