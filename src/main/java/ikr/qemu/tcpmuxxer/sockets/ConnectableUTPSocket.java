/*
 * Stream socket base that tags its five-tuple as UTP, with the client endpoint first and the
 * server endpoint second; subclasses decide the client or server role.
 */
package ikr.qemu.tcpmuxxer.sockets;

import ikr.protocolsupport.net.FiveTuple;
import ikr.qemu.tcpmuxxer.TCPMuxxer;

public abstract class ConnectableUTPSocket extends ConnectableStreamSocket{

	public ConnectableUTPSocket(TCPMuxxer muxxer, int localport) {
		super(muxxer, localport);
	}


	@Override public FiveTuple getFiveTuple(){
		return new FiveTuple(FiveTuple.TransportProtocol.UTP,
				this.isClient() ? getIP() : getPeerIP(),
				this.isServer() ? getIP() : getPeerIP(),
				this.isClient() ? getPort() : getPeerPort(),
				this.isServer() ? getPort() : getPeerPort());
	}
	
}
