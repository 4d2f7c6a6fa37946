/*
 * Server side of an accepted TCP connection. It starts out connected with the fd that accept
 * returned, reports itself as the server for five-tuple ordering, and throws an Error on any
 * connection-established message.
 */
package ikr.qemu.tcpmuxxer.sockets;

import ikr.protocolsupport.net.FiveTuple;
import ikr.qemu.tcpmuxxer.TCPMuxxer;
import ikr.qemu.tcpmuxxer.messages.TCPMuxMessage;

public class ServerTCPSocket extends ConnectableTCPSocket {

	public ServerTCPSocket(TCPMuxxer muxxer, int localport, int fd) {
		super(muxxer, localport);
		// Set here because accepted sockets never go through connectionEstablished.
		this.connected = true;
		this.setFd(fd);
	}


	@Override public void connectionEstablished(TCPMuxMessage msg) {
		throw new Error(); //can never be reached
	}


	@Override public boolean isClient() {return false;}
	@Override public boolean isServer() {return true;}

	@Override public FiveTuple.TransportProtocol getTransportProtocol() {return FiveTuple.TransportProtocol.TCP;}
	
	
}
