/*
 * Listening socket for TCP. It asks the muxxer to create the listener once the base constructor
 * has stored the accept action, and turns each accepted fd into a server TCP socket on this
 * listener's port.
 */
package ikr.qemu.tcpmuxxer.sockets;

import ikr.protocolsupport.net.FiveTuple;
import ikr.protocolsupport.tcpinterface.actions.NewConnectionAction;
import ikr.qemu.tcpmuxxer.TCPMuxxer;
import ikr.qemu.tcpmuxxer.TCPMuxxerHost;

import java.net.InetAddress;

public class ListeningTCPSocket extends ListeningStreamSocket {

	public ListeningTCPSocket(TCPMuxxer tcpmuxxer, TCPMuxxerHost myStack,
			int port, InetAddress localAddress, NewConnectionAction newConnectionAction, boolean autoAccept) {
		super(tcpmuxxer, myStack, port, localAddress, newConnectionAction, autoAccept);
		tcpmuxxer.createListening(port, localAddress, this);
	}

	@Override
	public FiveTuple.TransportProtocol getTransportProtocol() {return FiveTuple.TransportProtocol.TCP;}




	@Override
	protected ConnectableStreamSocket createNewAcceptedSocket(int port, int newFd) {
		// The accepted socket gets this listener's own port.
		return new ServerTCPSocket(this.muxxer, this.getPort(), newFd);
	}

}
