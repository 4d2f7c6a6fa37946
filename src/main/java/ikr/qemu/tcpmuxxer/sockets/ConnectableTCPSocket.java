/*
 * Stream socket base that tags its five-tuple as TCP, with the client endpoint first and the
 * server endpoint second; subclasses decide the client or server role.
 */
package ikr.qemu.tcpmuxxer.sockets;

import ikr.protocolsupport.net.FiveTuple;
import ikr.qemu.tcpmuxxer.TCPMuxxer;

public abstract class ConnectableTCPSocket extends ConnectableStreamSocket{

	public ConnectableTCPSocket(TCPMuxxer muxxer, int localport) {
		super(muxxer, localport);
	}


	@Override public FiveTuple getFiveTuple(){
		return new FiveTuple(FiveTuple.TransportProtocol.TCP,
				this.isClient() ? getIP() : getPeerIP(),
				this.isServer() ? getIP() : getPeerIP(),
				this.isClient() ? getPort() : getPeerPort(),
				this.isServer() ? getPort() : getPeerPort());
	}
	
}
