/*
 * Wraps one connected stream endpoint whose real I/O goes through the muxxer, keeping a local
 * receive buffer, a write status and lists of callbacks. Incoming reads arrive through
 * receiveData, which appends to receivedData and sets dataAvailable. readData hands out bytes from
 * that buffer and asks the muxxer for more only when the buffer is empty. sendData and readData
 * expect the muxxer to answer within the same call, through writeReturned and receiveData, as
 * their asserts check. Wakeups and deferred actions are posted as Calendar events at the current
 * system time, so they run after the current event rather than inside the caller.
 */
package ikr.qemu.tcpmuxxer.sockets;

import ikr.protocolsupport.net.FiveTuple;
import ikr.protocolsupport.tcpinterface.Stack;
import ikr.protocolsupport.tcpinterface.actions.DisconnectAction;
import ikr.protocolsupport.tcpinterface.actions.RemoteDisconnectAction;
import ikr.protocolsupport.tcpinterface.actions.WakeupCallback;
import ikr.qemu.tcpmuxxer.TCPMuxxer;
import ikr.qemu.tcpmuxxer.messages.TCPMuxMessage;
import ikr.simlib.events.CalendarCallback;
import ikr.simlib.events.calendar.Calendar;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ConnectableStreamSocket extends ConnectableL4Socket implements ikr.protocolsupport.tcpinterface.ConnectableL4Socket {
	
	
	/**
	 * Upper bound used by readDataMax; readData itself accepts any amount.
	 */
	private static final int MAX_AMOUNT_OF_DATA_TO_READ = 2000;
	
	//======== socket state =========

	final private List<WakeupCallback> wakeupCallbacks = new ArrayList<WakeupCallback>();
	final private List<DisconnectAction> disconnectCallbacks = new ArrayList<DisconnectAction>();
	/**
	 * The default handler throws when a remote close arrives, so a real action, for instance from
	 * setRemoteDisconnectActionToCloseSocket, must be set before the peer can close.
	 */
	private RemoteDisconnectAction remoteDisconnectAction = new RemoteDisconnectAction(){@Override public byte[] remoteDisconnected(ikr.protocolsupport.tcpinterface.ConnectableL4Socket socket){throw new RuntimeException("RemoteDisconnectAction not configured, connection must not be closed");}};
	private boolean dataAvailable;
	private boolean disconnectCalled = false; //true once disconnect() has run
	private boolean deleted = false; //true after the connection has been closed
	
	
	protected boolean connected = false;
	/**
	 * Holds {retcode, errno} from writeReturned until sendData reads it; it must be null again
	 * before every send.
	 */
	private int[] writeRetcode = null;
	private boolean writable;



	/**
	 * Bytes received but not yet read; null means nothing is buffered, while a remote close can
	 * leave an empty array here.
	 */
	private byte[] receivedData = null;
	protected int peerPort = PORT_UNDEFINED;
	protected InetAddress peerAddress = null;
	

	
	
	/**
	 * The local address is passed as null; subclasses set the fd and the peer name later.
	 */
	public ConnectableStreamSocket(TCPMuxxer muxxer, int localport) {
		super(muxxer, null, localport);
		this.dataAvailable = false;
	}
	


	
	@Override
	public void registerDisconnectCallback(DisconnectAction callback) {
		this.disconnectCallbacks.add(callback);			
	}
	

	@Override
	public void setRemoteDisconnectAction(RemoteDisconnectAction remoteDisconnectAction){
		assert(remoteDisconnectAction != null);
		this.remoteDisconnectAction = remoteDisconnectAction;
	}

	public void setRemoteDisconnectActionToCloseSocket(){
		// Returns no bytes, so the remote close reaches readers as an empty read, and the
		// disconnect itself runs as a separate event at the current time rather than inside
		// receiveData.
		this.setRemoteDisconnectAction(new RemoteDisconnectAction(){@Override public byte[] remoteDisconnected(ikr.protocolsupport.tcpinterface.ConnectableL4Socket socket){
			ConnectableStreamSocket.this.scheduleDisconnect();
			return new byte[0];
		}});
	}



	private void scheduleDisconnect() {
		Calendar.getInstance().postEvent(new CalendarCallback() {
			public void execute() {
				ConnectableStreamSocket.this.disconnect();
			}
		}, null, Calendar.getInstance().getSystemTime());
	}


	/**
	 * Guarded by disconnectCalled, so a second call does nothing; the callbacks run before the
	 * muxxer is told, while the socket still counts as connected.
	 */
	@Override public void disconnect(){
		if (!disconnectCalled){
			for (DisconnectAction c: disconnectCallbacks){
				c.disconnect();
			}
			disconnectCalled = true;
			connected = false;
			this.muxxer.disconnect(this.fd);
		}
	}


	@Override
	public byte[] readDataMax() {
		return this.readData(MAX_AMOUNT_OF_DATA_TO_READ);
	}



	@Override
	public byte[] readData(int amount) {
		
		if (amount == 0){
			return new byte[0]; //do not wake up for instance
		}
		
		// Nothing is buffered and no data was signalled, so it returns an empty array without
		// contacting the muxxer.
		if (!this.dataAvailable && receivedData == null){
			return new byte[0];
		}
		
		if (receivedData == null){
			// The muxxer is expected to refill receivedData through receiveData before this
			// returns.
			this.muxxer.readData(this.fd, amount);
		}
		
		assert(disconnectCalled || receivedData != null);

		byte[] retval;
		// Example: with 5 bytes buffered, amount 3 returns the first 3 and keeps 2, leaves
		// dataAvailable true and schedules wakeups so readers come back for the rest; amount 5 or
		// more hands over the whole buffer and clears it.
		if (amount >= receivedData.length){
			retval = this.receivedData;
			receivedData = null;
			dataAvailable = false;
		} else {
			retval = Arrays.copyOfRange(receivedData, 0, amount);
			receivedData = Arrays.copyOfRange(receivedData, amount, receivedData.length);
			dataAvailable = true;
			executeWakeupCallbacks();
		}
		return retval;
	}



	@Override
	public int sendData(byte[] data) {
		assert(connected);
		assert(this.writeRetcode == null);
		assert(data.length <= TCPMuxxer.MAX_AMOUNT_OF_DATA_TO_WRITE);
		// Cleared before the write, so it is set again only by a full write here or later by
		// setWritable.
		writable = false;
		this.muxxer.sendData(this.fd, data);
		
		assert(writeRetcode != null);
		// writeReturned fills writeRetcode during the muxxer call.
		int retval = writeRetcode[0];
		int errno = writeRetcode[1];
		writeRetcode = null;
		
		if (retval >= 0){
			int realAmount = retval;
			assert(realAmount <= data.length): "wrote " + realAmount + " of " + data.length + " bytes";
			assert(realAmount >= 0);
			// A partial write leaves writable false, so the caller has to wait for setWritable
			// before sending again.
			if (realAmount == data.length){
				writable = true;
			}
			return realAmount;
		} else {
			// EAGAIN counts as zero bytes written and leaves writable false.
			if (errno == 11/* EAGAIN*/){
				return 0;
			} else {
				//irgendwas komisches ist passiert
				throw new RuntimeException("write() returned " + retval + " (errno == " + errno + ")");
			}
		}
	}
	


	@Override
	public int sendData(byte[] data, int offset, int amount) throws ReceiverDisconnectedException {
		// Copies the slice so that the single-array sendData does the work.
		return this.sendData(Arrays.copyOfRange(data, offset, offset+amount));
	}
	
	
	

	
	


	/**
	 * Posted as a Calendar event at the current time instead of querying the muxxer at once.
	 */
	protected void scheduleGetPeerName() {
		Calendar.getInstance().postEvent(new CalendarCallback() {
			public void execute() {
				ConnectableStreamSocket.this.muxxer.getPeerName(ConnectableStreamSocket.this.getFd());
			}
		}, null, Calendar.getInstance().getSystemTime());
	}
	
	public abstract boolean isClient();
	public abstract boolean isServer();
	
	public int getPeerPort(){
		assert(peerPort != PORT_UNDEFINED);
		return this.peerPort;
	}


	@Override public FiveTuple getFiveTuple(){
		// The first address and port are the client's endpoint and the second pair is the
		// server's, so a client puts its own values first and a server puts the peer's first.
		return new FiveTuple(FiveTuple.TransportProtocol.TCP,
				this.isClient() ? getIP() : getPeerIP(),
				this.isServer() ? getIP() : getPeerIP(),
				this.isClient() ? getPort() : getPeerPort(),
				this.isServer() ? getPort() : getPeerPort());
	}
	
	public InetAddress getPeerIP(){
		assert(peerAddress != null);
		return this.peerAddress;
	}


	//================ explicit control interface (host) ================
	
	
	@Override public boolean isDataAvailable() {return this.dataAvailable;}


	@Override public boolean isConnected() {return connected;}


	@Override public boolean isDeleted() {return deleted;}


	@Override public boolean isWritable() {return writable;}
	
	
	@Override
	public void registerWakeupCallbackForSocketLifetime(WakeupCallback callback) {
		this.wakeupCallbacks.add(callback);		
	}
	
	/**
	 * Runs as a later event; if disconnect has run by then, no callback fires and the list is
	 * emptied, so callbacks registered for the socket's lifetime end with it.
	 */
	protected void executeWakeupCallbacks() {
		Calendar.getInstance().postEvent(new CalendarCallback() {
			public void execute() {
				if (!disconnectCalled){
					for (WakeupCallback c: wakeupCallbacks){
						c.wakeup();
					}
				}
				if (disconnectCalled){
					wakeupCallbacks.clear();
				}
			}
		}, null, Calendar.getInstance().getSystemTime());
	}
	

	
	public void receiveData(TCPMuxMessage msg){
		// Payload layout: an int return code at offset 0, errno at offset 4, and data from offset
		// 8.
		int retcode = msg.readIntFromPayload(0);
		int errno = msg.readIntFromPayload(4);
		// A positive code means that many bytes follow the 8-byte header, so retcode 100 means a
		// 108-byte payload. Zero means the peer closed. A negative code with EAGAIN is dropped
		// without touching the buffer, and any other error throws.
		if (retcode > 0){
			assert(msg.getPayload().length == 8 + retcode);
			appendReceivedData(Arrays.copyOfRange(msg.getPayload(), 8, msg.getPayload().length));
		} else if(retcode == 0){
			// The bytes returned by the remote disconnect action are buffered as if received; with
			// the default action this throws instead.
			this.appendReceivedData(this.remoteDisconnectAction.remoteDisconnected(this));
		} else if (errno != 11/* EAGAIN*/){
			//irgendwas komisches ist passiert
			throw new RuntimeException("read() returned " + retcode + " (errno == " + errno + ")");
		}
	}
	
	
	
	/**
	 * Appends to any unread bytes; the wakeup is signalled only when the state goes from no data
	 * to data, so several arrivals before a read give one notification.
	 */
	private void appendReceivedData(byte[] data) {
		if (receivedData == null){
			receivedData = data;
		} else {
			byte[] newData = new byte[receivedData.length + data.length];
			System.arraycopy(receivedData, 0, newData, 0,				 receivedData.length);
			System.arraycopy(data, 0, newData, receivedData.length, data.length);
			receivedData = newData;
		}
		
		if (!dataAvailable){
			newDataAvailable();
		}
	}
	
	public void newDataAvailable(){ //we might want to leave out this method and set dataAvailable=true in appendReceivedData
		this.dataAvailable = true;
		executeWakeupCallbacks();
	}
	
	public abstract void connectionEstablished(TCPMuxMessage msg);



	@Override
	public void connectionClosed() {
		// Marks the socket finished and unregisters it from the muxxer; unlike disconnect, it runs
		// no disconnect callbacks.
		this.connected = false;
		this.deleted = true; //TODO connected flag still needed for TCP?
		this.muxxer.removeSocket(this);
	}



	public void writeReturned(TCPMuxMessage msg) {
		int retcode = msg.readIntFromPayload(0);
		int errno = msg.readIntFromPayload(4);
		// Only one write result may be pending; sendData clears it after reading it.
		assert(this.writeRetcode == null);
		this.writeRetcode = new int[2];
		this.writeRetcode[0] = retcode;
		this.writeRetcode[1] = errno;
	}



	/**
	 * Allows sending again after a write left writable false, and wakes the registered callbacks.
	 */
	public void setWritable() {
		this.writable = true;
		executeWakeupCallbacks();
	}
	




	
	protected void setPeerName(IpAndPort ipAndPort, Stack.NetworkProtocol prot){
		// The first peer name is stored, and later ones must match its address bytes and port, as
		// the asserts check.
		if (this.peerAddress == null){
			this.peerAddress = ipAndPort.ip;
		} else {
			assert(Arrays.equals(ipAndPort.ip.getAddress(), peerAddress.getAddress()));
		}
		if (this.peerPort == PORT_UNDEFINED){
			this.peerPort = ipAndPort.port;
		} else {
			assert(peerPort == ipAndPort.port);
		}
	}
	



	public void getPeerNameRet(TCPMuxMessage msg) {
		// A 16-byte payload is taken as IPv4 and a 28-byte one as IPv6; the address record starts
		// at offset 0.
		assert(msg.getPayload().length == 4*4 || msg.getPayload().length == 4*7);
		Stack.NetworkProtocol prot = (msg.getPayload().length == 4*4)?
				Stack.NetworkProtocol.IPv4 : Stack.NetworkProtocol.IPv6;

		IpAndPort ipAndPort = parseSockOrPeerNameRet(msg, 0, prot);
		setPeerName(ipAndPort, prot);
	}
	

	
	/**
	 * A RuntimeException subclass, so callers of the offset variant of sendData are not forced to
	 * catch it.
	 */
	public static class ReceiverDisconnectedException extends RuntimeException{
		private static final long serialVersionUID = 1L;
	}
}
