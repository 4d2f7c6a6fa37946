package ikr.qemu.tcpmuxxer;

import ikr.protocolsupport.tcpinterface.Stack;
import ikr.qemu.QEMU;
import ikr.qemu.console.ConsoleListener;
import ikr.qemu.tcpmuxxer.messages.TCPMuxMessage;
import ikr.qemu.tcpmuxxer.messages.TLVMessageBuffer;
import ikr.qemu.tcpmuxxer.sockets.ClientTCPSocket;
import ikr.qemu.tcpmuxxer.sockets.ClientUTPSocket;
import ikr.qemu.tcpmuxxer.sockets.ConnectableL4Socket;
import ikr.qemu.tcpmuxxer.sockets.ConnectableStreamSocket;
import ikr.qemu.tcpmuxxer.sockets.ListeningStreamSocket;
import ikr.qemu.tcpmuxxer.sockets.ListeningTCPSocket;
import ikr.qemu.tcpmuxxer.sockets.ListeningUTPSocket;
import ikr.simlib.exceptions.SimulationException;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;
import ikr.simlib.statistics.sample.SampleStatistic;
import ikr.simlib.statistics.sample.StdSampleStatistic;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import static ikr.qemu.tcpmuxxer.messages.MessageTypes.*;

/**
 * An instance of this class is responsible to connect the system simulation 
 * library, QEMU and the guest system.
 * All communication to the guest (e.g. transfer of data or a request to 
 * open a socket) passes through a single instance of this class.
 */
public class TCPMuxxer {
	/**
	 * Defines how much bytes of data are to be sent to the 
	 * to be connected system with a single write message.
	 * The default for this value is 4 MiB.
	 */
	public static final int MAX_AMOUNT_OF_DATA_TO_WRITE = 4194304;
	
	private final boolean targetSystemIsLittleEndian;
	
	private final QEMU qemuInstance;
	/** 
	 * Index of the console on the QEMU instance (qemuInstance) to be used 
	 * for communication.
	 */
	private final int correspondingConsoleIndex;
	
	private final Map<Integer, ConnectableL4Socket> activeSockets;
	private final Map<Integer, ConnectableL4Socket> connectingSockets;
	
	private boolean qemuStarted = false;
	
	
	private final Logger protocolLogger;
	private final boolean enableDigest;
	
	// measure how long time it takes us to process the various message types
	private final boolean stats;
	
	private InetAddress ipv4Address;
	
	private InetAddress ipv6Address;
	
	private final Map<Integer, SampleStatistic> processingTimeStatistics = new HashMap<>();
	
	public TCPMuxxer(Parameters par, boolean targetIsLittleEndian, QEMU guestInstance, int consoleIndexToUse, boolean enableDigest, SimNode ownNode) {
		this.targetSystemIsLittleEndian = targetIsLittleEndian;
		this.qemuInstance = guestInstance;
		this.correspondingConsoleIndex = consoleIndexToUse;
		this.enableDigest = enableDigest;
		
		this.activeSockets = new HashMap<>();
		this.connectingSockets = new HashMap<>();
		guestInstance.registerConsoleListener(new MyConsoleListener(), consoleIndexToUse);
		// Logger names use dots as hierarchy separators, so the colons in the node name are
		// replaced.
		this.protocolLogger = Logger.getLogger(guestInstance.getNode().getFullName().replace(":", ".") + ".protocol");
	
		
		// setup stats
		this.stats = par.getOrUseDefault(ownNode, "gatherStatistics", "false").asBoolean();
		// The map keys are the mux message types used by the send methods.
		if(stats) {
			SimNode timeSimNode = ownNode.createChildNode("MessageProcessingTime");
			this.processingTimeStatistics.put(MUX_MSG_SOCKET_CONNECT, new StdSampleStatistic(timeSimNode.createChildNode("MUX_MSG_SOCKET_CONNECT")));
			this.processingTimeStatistics.put(MUX_MSG_CLOSE, new StdSampleStatistic(timeSimNode.createChildNode("MUX_MSG_CLOSE")));
			this.processingTimeStatistics.put(MUX_MSG_WRITE, new StdSampleStatistic(timeSimNode.createChildNode("MUX_MSG_WRITE")));
			this.processingTimeStatistics.put(MUX_MSG_READ, new StdSampleStatistic(timeSimNode.createChildNode("MUX_MSG_READ")));
			this.processingTimeStatistics.put(MUX_MSG_SOCKET_BIND_LISTEN, new StdSampleStatistic(timeSimNode.createChildNode("MUX_MSG_SOCKET_BIND_LISTEN")));
			this.processingTimeStatistics.put(MUX_MSG_ACCEPT, new StdSampleStatistic(timeSimNode.createChildNode("MUX_MSG_ACCEPT")));
			this.processingTimeStatistics.put(MUX_MSG_CONNECT, new StdSampleStatistic(timeSimNode.createChildNode("MUX_MSG_CONNECT")));
			this.processingTimeStatistics.put(MUX_MSG_CLIENT_AVAILABLE, new StdSampleStatistic(timeSimNode.createChildNode("MUX_MSG_CLIENT_AVAILABLE")));
			this.processingTimeStatistics.put(MUX_MSG_DATA_AVAILABLE, new StdSampleStatistic(timeSimNode.createChildNode("MUX_MSG_DATA_AVAILABLE")));
			this.processingTimeStatistics.put(MUX_MSG_GETSOCKOPT, new StdSampleStatistic(timeSimNode.createChildNode("MUX_MSG_GETSOCKOPT")));
			this.processingTimeStatistics.put(MUX_MSG_SETSOCKOPT, new StdSampleStatistic(timeSimNode.createChildNode("MUX_MSG_SETSOCKOPT")));
			this.processingTimeStatistics.put(MUX_MSG_GETSOCKNAME, new StdSampleStatistic(timeSimNode.createChildNode("MUX_MSG_GETSOCKNAME")));
			this.processingTimeStatistics.put(MUX_MSG_GETPEERNAME, new StdSampleStatistic(timeSimNode.createChildNode("MUX_MSG_GETPEERNAME")));
			this.processingTimeStatistics.put(MUX_MSG_READ_FILE, new StdSampleStatistic(timeSimNode.createChildNode("MUX_MSG_READ_FILE")));
			this.processingTimeStatistics.put(MUX_MSG_WRITE_FILE, new StdSampleStatistic(timeSimNode.createChildNode("MUX_MSG_WRITE_FILE")));
			this.processingTimeStatistics.put(MUX_MSG_UTP_SOCKET_CONNECT, new StdSampleStatistic(timeSimNode.createChildNode("MUX_MSG_UTP_SOCKET_CONNECT")));
			this.processingTimeStatistics.put(MUX_MSG_UTP_SOCKET_BIND_LISTEN, new StdSampleStatistic(timeSimNode.createChildNode("MUX_MSG_UTP_SOCKET_BIND_LISTEN")));
		}
	}

	
	/**
	 * Adds the L4Socket object to the list of active sockets.
	 * This function should only be called for sockets which have already
	 * a valid fd and are connected (= peer fd exists).
	 * For detailed information about file descriptors used by this class,
	 * see {@link #storeWithTmpFd(ConnectableL4Socket)}.
	 */
	public void addSocket(ConnectableL4Socket toAdd) {
		// Only real fds belong here. A socket still waiting for a MUX_MSG_CREATED_SOCK reply lives in
		// connectingSockets under its temporary fd.
		assert toAdd.getFd() >= 0;
		
		activeSockets.put(toAdd.getFd(), toAdd);
	}
	
	
	public void removeSocket(ConnectableL4Socket toRemove) {
		// The socket must be present under the fd it currently reports. After a MUX_MSG_CREATED_SOCK
		// reply that is the real fd, not the temporary one.
		ConnectableL4Socket retval = activeSockets.remove(toRemove.getFd());
		assert retval.equals(toRemove);
	}
	
	/**
	 * Until the mux server has assigned a real file descriptor, a socket
	 * is tracked under a <em>temporary file descriptor</em> from the range
	 * [10000 .. Integer.MAX_VALUE] that is not used by any other socket.
	 */
	private int storeWithTmpFd(ConnectableL4Socket socket) {
		// Linear search from 10000 upward, skipping fds held in either map. For example, with
		// 10000 and 10001 still pending the result is 10002, and 10000 is handed out again once it
		// is free.
		int tmpFd;
		for (tmpFd = 10000; tmpFd < Integer.MAX_VALUE; tmpFd++) {
			if (connectingSockets.containsKey(tmpFd) || activeSockets.containsKey(tmpFd)) {
				continue;
			} else {
				break;
			}
		}
		connectingSockets.put(tmpFd, socket);
		return tmpFd;
	}
	
	
	public void connect(InetAddress addr, int port, ClientTCPSocket socket) throws IOException {
		assert addr instanceof Inet4Address || addr instanceof Inet6Address;
		byte[] ipPortPart;
		// Payload layout: the address bytes as returned by getAddress, then the port as a 4-byte
		// int in target byte order. That gives 4+4 bytes for IPv4 and 16+4 bytes for IPv6.
		if(addr instanceof Inet4Address) {
			ipPortPart = new byte[8];
			System.arraycopy(addr.getAddress(), 0, ipPortPart, 0, 4);
			TCPMuxMessage.convertIntAndWrite(port, ipPortPart, 4, targetSystemIsLittleEndian);
		} else {
			assert addr instanceof Inet6Address;
			ipPortPart = new byte[20];
			System.arraycopy(addr.getAddress(), 0, ipPortPart, 0, 16);
			TCPMuxMessage.convertIntAndWrite(port, ipPortPart, 16, targetSystemIsLittleEndian);
		}
		int tmpFd = storeWithTmpFd(socket);
		TCPMuxMessage msg = new TCPMuxMessage(MUX_MSG_SOCKET_CONNECT, tmpFd, ipPortPart, this.targetSystemIsLittleEndian, enableDigest);
		sendControlMessage(msg);
	}
	
	public void connect(InetAddress addr, int port, ClientUTPSocket socket, int bufSize, int targetDelayInMicroseconds) throws IOException {
		assert addr instanceof Inet4Address || addr instanceof Inet6Address;
		
		byte[] payload;
		// UTP layout: bufSize, target delay, address, port. That gives 4+4+4+4 = 16 bytes for IPv4
		// and 4+4+16+4 = 28 bytes for IPv6.
		if(addr instanceof Inet4Address) {
			payload = new byte[16];
			TCPMuxMessage.convertIntAndWrite(bufSize, payload, 0, targetSystemIsLittleEndian);
			TCPMuxMessage.convertIntAndWrite(targetDelayInMicroseconds, payload, 4, targetSystemIsLittleEndian);
			
			System.arraycopy(addr.getAddress(), 0, payload, 8, 4);
			TCPMuxMessage.convertIntAndWrite(port, payload, 12, targetSystemIsLittleEndian);
		} else {
			assert addr instanceof Inet6Address;
			payload = new byte[28];
			TCPMuxMessage.convertIntAndWrite(bufSize, payload, 0, targetSystemIsLittleEndian);
			TCPMuxMessage.convertIntAndWrite(targetDelayInMicroseconds, payload, 4, targetSystemIsLittleEndian);
			
			System.arraycopy(addr.getAddress(), 0, payload, 8, 16);
			TCPMuxMessage.convertIntAndWrite(port, payload, 24, targetSystemIsLittleEndian);
		}

		int tmpFd = storeWithTmpFd(socket);
		TCPMuxMessage msg = new TCPMuxMessage(MUX_MSG_UTP_SOCKET_CONNECT, tmpFd, payload, this.targetSystemIsLittleEndian, enableDigest);
		sendControlMessage(msg);
	}

	/**
	 * For this function the fd to use must be given. The socket this fd
	 * refers to should, in general, be already added to the list of 
	 * active sockets managed by this muxxer.
	 */
	public void disconnect(int fd) {
		TCPMuxMessage msg = new TCPMuxMessage(MUX_MSG_CLOSE, fd, null, targetSystemIsLittleEndian, enableDigest);
		sendControlMessage(msg);
	}
	
	/**
	 * For this function the fd to use must be given. The socket this fd
	 * refers to should, in general, be already added to the list of 
	 * active sockets managed by this muxxer.
	 */
	public void sendData(int fd, byte[] data) {
		TCPMuxMessage msg = new TCPMuxMessage(MUX_MSG_WRITE, fd, data, targetSystemIsLittleEndian, enableDigest);
		sendControlMessage(msg);
	}
	
	
	public void readData(int fd, int amount) {
		byte[] amountAsByte = new byte[4];
		TCPMuxMessage.convertIntAndWrite(amount, amountAsByte, 0, targetSystemIsLittleEndian);
		TCPMuxMessage msg = new TCPMuxMessage(MUX_MSG_READ, fd, amountAsByte, targetSystemIsLittleEndian, enableDigest);
		sendControlMessage(msg);
	}

	
	public void createListening(int port, InetAddress localAddress, ListeningTCPSocket socket) {
		assert localAddress instanceof Inet4Address || localAddress instanceof Inet6Address;
		byte[] ipPortPart;
		if(localAddress instanceof Inet4Address) {
			ipPortPart = new byte[8];
			System.arraycopy(localAddress.getAddress(), 0, ipPortPart, 0, 4);
			TCPMuxMessage.convertIntAndWrite(port, ipPortPart, 4, targetSystemIsLittleEndian);
		} else {
			assert localAddress instanceof Inet6Address;
			ipPortPart = new byte[20];
			System.arraycopy(localAddress.getAddress(), 0, ipPortPart, 0, 16);
			TCPMuxMessage.convertIntAndWrite(port, ipPortPart, 16, targetSystemIsLittleEndian);
		}
		int tmpFd = storeWithTmpFd(socket);
		TCPMuxMessage msg = new TCPMuxMessage(MUX_MSG_SOCKET_BIND_LISTEN, tmpFd, ipPortPart, targetSystemIsLittleEndian, enableDigest);
		sendControlMessage(msg);		
	}
	
	public void createListening(int port, InetAddress localAddress, ListeningUTPSocket socket, int bufsize, int targetDelayInMicroseconds) {
		assert localAddress instanceof Inet4Address || localAddress instanceof Inet6Address;
		
		byte[] payload;
		if(localAddress instanceof Inet4Address) {
			payload = new byte[4+4+4+4];
			
			TCPMuxMessage.convertIntAndWrite(bufsize, payload, 0, targetSystemIsLittleEndian);
			TCPMuxMessage.convertIntAndWrite(targetDelayInMicroseconds, payload, 4, targetSystemIsLittleEndian);
			
			System.arraycopy(localAddress.getAddress(), 0, payload, 8, 4);
			TCPMuxMessage.convertIntAndWrite(port, payload, 12, targetSystemIsLittleEndian);
		} else {
			assert localAddress instanceof Inet6Address;
			payload = new byte[4+4+16+4];
			
			TCPMuxMessage.convertIntAndWrite(bufsize, payload, 0, targetSystemIsLittleEndian);
			TCPMuxMessage.convertIntAndWrite(targetDelayInMicroseconds, payload, 4, targetSystemIsLittleEndian);
			
			System.arraycopy(localAddress.getAddress(), 0, payload, 8, 16);
			TCPMuxMessage.convertIntAndWrite(port, payload, 24, targetSystemIsLittleEndian);
		}
		int tmpFd = storeWithTmpFd(socket);
		TCPMuxMessage msg = new TCPMuxMessage(MUX_MSG_UTP_SOCKET_BIND_LISTEN, tmpFd, payload, targetSystemIsLittleEndian, enableDigest);
		sendControlMessage(msg);
	}
	
	public void acceptConnection(int fd) {
		TCPMuxMessage msg = new TCPMuxMessage(MUX_MSG_ACCEPT, fd, null, targetSystemIsLittleEndian, enableDigest);
		sendControlMessage(msg);
	}

	
	public void getSockOpt(int fd, int level, int name, int len) {
		byte[] data = new byte[3 * 4];
		TCPMuxMessage.convertIntAndWrite(level, data, 0, targetSystemIsLittleEndian);
		TCPMuxMessage.convertIntAndWrite(name, data, 4, targetSystemIsLittleEndian);
		TCPMuxMessage.convertIntAndWrite(len, data, 8, targetSystemIsLittleEndian);
		TCPMuxMessage msg = new TCPMuxMessage(MUX_MSG_GETSOCKOPT, fd, data, targetSystemIsLittleEndian, enableDigest);
		sendControlMessage(msg);
	}
	
	public void setSockOpt(int fd, int level, int name, byte[] val) {
		// The option value follows level and name as raw bytes, and its length is implied by the
		// payload length.
		byte[] data = new byte[2 * 4 + val.length];
		TCPMuxMessage.convertIntAndWrite(level, data, 0, targetSystemIsLittleEndian);
		TCPMuxMessage.convertIntAndWrite(name, data, 4, targetSystemIsLittleEndian);
		System.arraycopy(val, 0, data, 8, val.length);
		TCPMuxMessage msg = new TCPMuxMessage(MUX_MSG_SETSOCKOPT, fd, data, targetSystemIsLittleEndian, enableDigest);
		sendControlMessage(msg);
	}
	
	public void getSockName(int fd) {
		sendControlMessage(new TCPMuxMessage(MUX_MSG_GETSOCKNAME, fd, null, targetSystemIsLittleEndian, enableDigest));
	}
	
	public void getPeerName(int fd) {
		sendControlMessage(new TCPMuxMessage(MUX_MSG_GETPEERNAME, fd, null, targetSystemIsLittleEndian, enableDigest));
	}
	
	public Collection<ConnectableL4Socket> getSockets() {
		// A read-only view, so later additions and removals show up through it.
		return Collections.unmodifiableCollection(this.activeSockets.values());
	}

	
	private byte[] readFileRet = null;
	
	/** 
	 * Provides an easy way of reading additional files from the QEMU instance.
	 */
	public byte[] readFile(String fileName, int maxLen) {
		// Only one file read can be outstanding. The reply is handed over through readFileRet,
		// which must be filled by the MUX_MSG_READ_FILE handler before sendControlMessage returns and is reset
		// to null for the next call.
		assert readFileRet == null;
		
		// the payload: int maxLen + NULL-terminated string filename
		ByteBuffer buf = ByteBuffer.allocate(4 + fileName.getBytes().length + 1);
		buf.order(targetSystemIsLittleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
		buf.putInt(maxLen);
		buf.put(fileName.getBytes());
		buf.put((byte) 0);
		sendControlMessage(new TCPMuxMessage(MUX_MSG_READ_FILE, -1, buf.array(), targetSystemIsLittleEndian, enableDigest));
		
		assert readFileRet != null;
		byte[] retval = readFileRet;
		readFileRet = null;
		return retval;
	}
	
	/**
	 * The reply starts with four ints: open() result, open() errno, read() result, read() errno.
	 * The file contents follow from byte 16 and must be exactly read()-result bytes long. On
	 * failure this throws and readFileRet stays null.
	 */
	private void readFileRet(TCPMuxMessage msg) {
		int openRet = msg.readIntFromPayload(0);
		int openErrno = msg.readIntFromPayload(4);
		int readRet = msg.readIntFromPayload(8);
		int readErrno = msg.readIntFromPayload(12);
		
		if (openRet < 0) {
			throw new RuntimeException("open() failed with errno == " + openErrno);
		}
		if (readRet < 0) {
			throw new RuntimeException("read() failed with errno == " + readErrno);
		}
		readFileRet = Arrays.copyOfRange(msg.getPayload(), 16, msg.getPayload().length);
		assert readFileRet.length == readRet;
	}
	
	
	private int[] writeFileRet = null;
	
	public int writeFile(String fileName, byte[] bytes) {
		// The leading int gives where the data starts, counted after that int: the name length
		// plus its terminator. For example, "/out" gives dataOffset 5, so the data begins at
		// payload byte 9.
		int dataOffset = fileName.getBytes().length + 1;
		ByteBuffer buf = ByteBuffer.allocate(4 + dataOffset + bytes.length);
		buf.order(targetSystemIsLittleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
		buf.putInt(dataOffset);
		buf.put(fileName.getBytes());
		buf.put((byte) 0);
		buf.put(bytes);
		
		sendControlMessage(new TCPMuxMessage(MUX_MSG_WRITE_FILE, -1, buf.array(), targetSystemIsLittleEndian, enableDigest));
		
		assert writeFileRet != null;
		
		int retval;
		// Returns 0 only if both open() and write() returned non-negative values, otherwise 1,
		// with the details printed to stderr.
		if (writeFileRet[0] >= 0 && writeFileRet[2] >= 0) {
			retval = 0;
		} else {
			retval = 1;
			if (writeFileRet[0] < 0) {
				System.err.println("open() failed (returned " + writeFileRet[0] + ") with errno == " + writeFileRet[1]);
			}
			if (writeFileRet[2] < 0) {
				System.err.println("write() failed (returned " + writeFileRet[2] + ") with errno == " + writeFileRet[3]);
			}
		}
		writeFileRet = null;
		return retval;
	}
	
	private void writeFileRet(TCPMuxMessage msg) {
		assert msg.getPayload().length == 4 * 4;
		// A second MUX_MSG_WRITE_FILE reply before writeFile has consumed the first one trips this.
		assert writeFileRet == null;
		writeFileRet = new int[4];
		writeFileRet[0] = msg.readIntFromPayload(0); // fd
		writeFileRet[1] = msg.readIntFromPayload(4); // open() errno (irrelevant if fd >= 0)
		writeFileRet[2] = msg.readIntFromPayload(8); // write() retval
		writeFileRet[3] = msg.readIntFromPayload(12); // write() errno (irrelevant if write() retval >= 0)
	}
	

	public void resetRNG() {
		sendControlMessage(new TCPMuxMessage(MUX_MSG_RESET_RNG, -1, new byte[]{}, targetSystemIsLittleEndian, enableDigest));
	}
	
	
	
	private void sendControlMessage(TCPMuxMessage msg) {
		// Every outgoing message is refused until the MUX_MSG_START message from the guest has set
		// qemuStarted.
		if(!qemuStarted) {
			throw new RuntimeException("QEMU is still booting");
		}
		protocolLogger.finer("sending mux message type " + msg.getType());
		// Wall-clock time around the send, recorded in seconds. Types with no entry in
		// processingTimeStatistics, such as MUX_MSG_RESET_RNG, are not recorded.
		long startTime = (stats) ? System.currentTimeMillis() : 0l;
		qemuInstance.sendData(correspondingConsoleIndex, msg.getDataAndDigest());
		
		if(stats) {
			long stopTime = System.currentTimeMillis();
			SampleStatistic statistic = this.processingTimeStatistics.get(msg.getType());
			if (statistic != null) {
				statistic.update((stopTime - startTime)/1000.0);
			}
		}
	}
	
	
	private class MyConsoleListener implements ConsoleListener {
		private final TLVMessageBuffer receiveBuffer;
		
		public MyConsoleListener() {
			this.receiveBuffer = new TLVMessageBuffer(targetSystemIsLittleEndian, enableDigest);
		}
		
		@Override
		public void qemuGoesIdle() {
			// Received bytes are only parsed here, when QEMU goes idle. Complete messages are
			// handled in arrival order and any partial message stays in the buffer.
			for (TCPMuxMessage msg : this.receiveBuffer.getMessages()) {
				handleMessage(msg);
			}
			if (!receiveBuffer.isEmpty() && !qemuStarted && !timeoutChanged) {
				// unparsed data left before startup: disable the QEMU timeout once
				timeoutChanged = true;
				qemuInstance.setNoTimeout();
				System.out.println("problem solved after timeout change?");
			} else {
				// After startup, a reply must never be split across two idle phases.
				assert this.receiveBuffer.isEmpty() : this.receiveBuffer.getByteCount() + " bytes left";
			}
		}

		
		@Override
		public void receive(ByteBuffer data) {
			// Bytes are only buffered here. Parsing waits until qemuGoesIdle.
			this.receiveBuffer.append(data);
		}
		
		private boolean timeoutChanged = false;
	}
	
	public static interface QemuStartedCallback {
		public void qemuStarted();
	}
	
	private void handleMessage(TCPMuxMessage msgToHandle) {
		int msgType = msgToHandle.getType();
		protocolLogger.finer("received mux message type " + msgType);
		if (msgType == MUX_MSG_START) {
			this.setQemuStarted(true);
			return;
		}
		if (msgType == MUX_MSG_CREATED_SOCK) {
			assert msgToHandle.getPayload().length > 4;
			int realFd = msgToHandle.readIntFromPayload(0);
			// A MUX_MSG_CREATED_SOCK reply answers a connect or listen request; its fd field holds the temporary fd
			// chosen by storeWithTmpFd, and the first payload int is the real fd. The socket moves
			// from connectingSockets to activeSockets under the real fd, so every later message
			// for it must use the real fd.
			ConnectableL4Socket connectingSocket = connectingSockets.remove(msgToHandle.getFd());
			connectingSocket.setFd(realFd);
			activeSockets.put(realFd, connectingSocket);
			// set local address and port
			assert msgToHandle.getPayload().length == 20 || msgToHandle.getPayload().length == 32;
			// The payload is the 4-byte real fd followed by the local address, 16 bytes for IPv4
			// (20 in total) or 28 bytes for IPv6 (32 in total). The total length alone selects the
			// protocol.
			Stack.NetworkProtocol prot = (msgToHandle.getPayload().length == 20) ? Stack.NetworkProtocol.IPv4 : Stack.NetworkProtocol.IPv6;
			ConnectableL4Socket.IpAndPort localIpAndPort = ConnectableL4Socket.parseSockOrPeerNameRet(msgToHandle, 4, prot);
			connectingSocket.setSockName(localIpAndPort, prot);
			return;
		}
		if (msgType == MUX_MSG_READ_FILE) {
			readFileRet(msgToHandle);
			return;
		}
		if (msgType == MUX_MSG_WRITE_FILE) {
			writeFileRet(msgToHandle);
			return;
		}
		
		// The types above are handled first because they do not refer to an active socket.
		// Everything else needs a real fd that is already in activeSockets.
		ConnectableL4Socket socket = activeSockets.get(msgToHandle.getFd());
		if (socket == null) {
			throw new RuntimeException("Unkown fd (fd=" + msgToHandle.getFd() + ")");
		}
		switch (msgType) {
		case MUX_MSG_CLOSE: {
			socket.connectionClosed();
			break;
		}
		case MUX_MSG_WRITE_RET: {
			((ConnectableStreamSocket) socket).writeReturned(msgToHandle);
			break;
		}
		case MUX_MSG_READ: {
			((ConnectableStreamSocket) socket).receiveData(msgToHandle);
			break;
		}
		case MUX_MSG_BIND_RET: {
			((ListeningStreamSocket) socket).bindReturned(msgToHandle);
			break;
		}
		case MUX_MSG_CONNECT: {
			((ConnectableStreamSocket) socket).connectionEstablished(msgToHandle);
			break;
		}
		case MUX_MSG_CLIENT_AVAILABLE: {
			((ListeningTCPSocket) socket).newConnectionAvailable();
			break;
		}
		case MUX_MSG_ACCEPT: {
			((ListeningStreamSocket) socket).acceptedClient(msgToHandle);
			break;
		}
		case MUX_MSG_DATA_AVAILABLE: {
			((ConnectableStreamSocket) socket).newDataAvailable();
			break;
		}
		case MUX_MSG_WRITABLE: {
			((ConnectableStreamSocket) socket).setWritable();
			break;
		}
		case MUX_MSG_GETSOCKOPT: {
			socket.getSockOptRet(msgToHandle);
			break;
		}
		case MUX_MSG_SETSOCKOPT: {
			socket.setSockOptRet(msgToHandle);
			break;
		}
		case MUX_MSG_GETSOCKNAME: {
			socket.getSockNameRet(msgToHandle);
			break;
		}
		case MUX_MSG_GETPEERNAME: {
			((ConnectableStreamSocket) socket).getPeerNameRet(msgToHandle);
			break;
		}
		default:
			throw new RuntimeException("Unkown message removed");
		}
	}

	
	protected void readIP() {
		assert ipv4Address == null;
		assert ipv6Address == null;
		
		// 16 bytes covers the longest dotted IPv4 text, 15 characters, plus the final character
		// that is stripped below.
		String ipv4Text = new String(this.readFile("/ipv4", 16));
		// Drops the last character of the file. An empty file makes substring throw.
		ipv4Text = ipv4Text.substring(0, ipv4Text.length() -1);
		try {
			this.ipv4Address = InetAddress.getByName(ipv4Text);
		} catch (UnknownHostException e) {
			throw new SimulationException("Could not read IPv4 address from muxxer, aborting. ", e);
		}
		
		String ipv6Text = new String(this.readFile("/ipv6", 64));
		ipv6Text = ipv6Text.substring(0, ipv6Text.length() -1);
		try {
			this.ipv6Address = InetAddress.getByName(ipv6Text);
		} catch (UnknownHostException e) {
			throw new SimulationException("Could not read IPv6 address from muxxer, aborting. ", e);
		}
	}
	
	public InetAddress getIpAddress(Stack.NetworkProtocol prot) {
		switch (prot) {
		case IPv4:
			// Only valid after readIP has run.
			assert ipv4Address != null;
			return ipv4Address;
		case IPv6:
			assert ipv6Address != null;
			return ipv6Address;
		}
		throw new RuntimeException("unknown network protocol " + prot);
	}

	public boolean isTargetLittleEndian() {
		return this.targetSystemIsLittleEndian;
	}

	public boolean isQemuStarted() {
		return qemuStarted;
	}
	protected void setQemuStarted(boolean qemuStarted) {
		this.qemuStarted = qemuStarted;
	}
	
}
