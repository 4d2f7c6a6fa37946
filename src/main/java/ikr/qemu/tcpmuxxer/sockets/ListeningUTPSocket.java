/*
 * Listening socket for UTP. It passes a buffer size and a target time in microseconds to the
 * muxxer when creating the listener, and turns each accepted fd into a server UTP socket on this
 * listener's port.
 */
package ikr.qemu.tcpmuxxer.sockets;

import ikr.protocolsupport.net.FiveTuple;
import ikr.protocolsupport.tcpinterface.actions.NewConnectionAction;
import ikr.qemu.tcpmuxxer.TCPMuxxer;
import ikr.qemu.tcpmuxxer.TCPMuxxerHost;

import java.net.InetAddress;

public class ListeningUTPSocket extends ListeningStreamSocket {


	public ListeningUTPSocket(TCPMuxxer tcpMuxxer, TCPMuxxerHost myStack,
			int port, InetAddress localAddress,
			NewConnectionAction newConnectionAction, boolean autoAccept,
			int buffSize, int targetInMicroseconds) {
		super(tcpMuxxer, myStack, port, localAddress, newConnectionAction, autoAccept);
		// Called after the base constructor has stored the new-connection action.
		tcpMuxxer.createListening(port, localAddress, this, buffSize, targetInMicroseconds);
	}


	@Override public FiveTuple.TransportProtocol getTransportProtocol() {return FiveTuple.TransportProtocol.UTP;}

	@Override
	protected ConnectableStreamSocket createNewAcceptedSocket(int port, int newFd) {
		return new ServerUTPSocket(this.muxxer, this.getPort(), newFd);
	}

}
