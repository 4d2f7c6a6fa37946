/*
 * Models a listening socket whose bind and accept results arrive from the muxxer as messages.
 * bindReturned records success or, on failure, unregisters the socket and throws. acceptedClient
 * turns each successful accept result into a connected socket built by the subclass, fills in its
 * local and peer names from the message, registers it with the muxxer and hands it to the
 * new-connection action. Only automatic accepting is supported, and the constructor enforces this.
 */
package ikr.qemu.tcpmuxxer.sockets;

import ikr.protocolsupport.tcpinterface.Stack;
import ikr.protocolsupport.tcpinterface.actions.NewConnectionAction;
import ikr.qemu.tcpmuxxer.TCPMuxxer;
import ikr.qemu.tcpmuxxer.TCPMuxxerHost;
import ikr.qemu.tcpmuxxer.messages.TCPMuxMessage;
import ikr.simlib.events.CalendarCallback;
import ikr.simlib.events.calendar.Calendar;

import java.net.InetAddress;

public abstract class ListeningStreamSocket extends ConnectableL4Socket{
	

	protected boolean bindFailed = false;
	protected boolean bindSucceded = false;
	
	protected final NewConnectionAction newConnectionAction;
	protected ConnectionAvailableAction connectionAvailableAction;

	
	public ListeningStreamSocket(TCPMuxxer tcpMuxxer, TCPMuxxerHost myStack,
			int port, InetAddress localAddress, NewConnectionAction newConnectionAction, boolean autoAccept) {
		super(tcpMuxxer, localAddress, port);
		this.newConnectionAction = newConnectionAction;
		// Only autoAccept == true is supported; any other value makes construction fail.
		if (!autoAccept){
			throw new RuntimeException("autoAccept is currently hard-coded");
		}
	}




	public boolean isBindFailed() {return bindFailed;}



	/**
	 * True only after a bind result of 0 has arrived.
	 */
	public boolean isBound() {
		return !bindFailed && bindSucceded;
	}




	public void acceptedClient(TCPMuxMessage msg) {
		assert(msg.getPayload().length > 4*2);
		int retval = msg.readIntFromPayload(0);
		int errno = msg.readIntFromPayload(4);
		// A non-negative return value is the fd of the new connection.
		if (retval > -1){
			int newFd = retval;
			
			ConnectableStreamSocket newServer = createNewAcceptedSocket(this.getPort(), newFd);

			assert(msg.getPayload().length == 10*4 || msg.getPayload().length == 16*4);
			// An IPv4 payload is the 8-byte header plus two 16-byte address records, 40 bytes; an
			// IPv6 one is 8 plus two 28-byte records, 64 bytes. The local record starts at offset
			// 8 and the peer record follows it, at 24 or 36.
			Stack.NetworkProtocol prot = (msg.getPayload().length == 10*4)?
				Stack.NetworkProtocol.IPv4 : Stack.NetworkProtocol.IPv6;
			IpAndPort localIpAndPort = parseSockOrPeerNameRet(msg, 8, prot);
			IpAndPort peerIpAndPort = parseSockOrPeerNameRet(msg, 8 + ((prot == Stack.NetworkProtocol.IPv4)? 4*4 : 7*4), prot);
				//TODO accept and accept4 shall be distinguished!

			newServer.setSockName(localIpAndPort, prot);
			newServer.setPeerName(peerIpAndPort, prot);

			// Registered before the action is called, so the action receives a socket the muxxer
			// already knows.
			this.muxxer.addSocket(newServer);

			newConnectionAction.newConnection(newServer);
		} else {
			if (errno == 24/* TOO MANY FILES/FDs*/){
				throw new RuntimeException("accept() failed because of too many open files");
			} else {
				//irgendwas komisches ist passiert
				throw new RuntimeException("accept() failed with errno==" + errno);
			}
		}
	}




	protected abstract ConnectableStreamSocket createNewAcceptedSocket(int port, int newFd);




	public void newConnectionAvailable() {
		assert(false);
		Calendar.getInstance().postEvent(new CalendarCallback() {
			public void execute() {
				if (connectionAvailableAction != null){
					connectionAvailableAction.connectionAvailable();
				}
			}
		}, null, Calendar.getInstance().getSystemTime());
	}



	public interface ConnectionAvailableAction{
		public void connectionAvailable();
	}



	public void bindReturned(TCPMuxMessage msg) {
		int retcode = msg.readIntFromPayload(0);
		int errno = msg.readIntFromPayload(4);
		// On failure the socket is removed from the muxxer and the flags are set before the throw,
		// so isBindFailed reports true to anyone who catches the exception.
		if (retcode == 0){
			this.bindFailed = false;
			this.bindSucceded = true;
		} else/*retcode != 0*/{
			this.muxxer.removeSocket(this);
			this.bindFailed = true;
			this.bindSucceded = false;
			throw new RuntimeException("bind() failed with errno==" + errno);
		}
	}

	@Override public void connectionClosed() {
		// Only unregisters the socket; a listening socket keeps no connected or deleted flags.
		this.muxxer.removeSocket(this);
	}
	
}
