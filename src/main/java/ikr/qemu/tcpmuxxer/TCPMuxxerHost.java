/*
 * Runs a network stack inside a QEMU guest and offers it through the Stack interface, with a
 * TCPMuxxer relaying socket, file and address requests to the guest. The constructor derives guest
 * memory from a per-flow buffer size and a flow count, creates the TCPMuxQemu and the muxxer,
 * boots the guest, then writes TCP buffer sysctls followed by any configured sysctls. Every socket
 * factory passes the single shared muxxer to the socket it builds, and the file and sysctl helpers
 * go through that same muxxer. The memory helpers are static, so callers can compute the same
 * sizes without building a host.
 */
package ikr.qemu.tcpmuxxer;

import ikr.protocolsupport.net.FiveTuple;
import ikr.protocolsupport.tcpinterface.ConnectableL4Socket;
import ikr.protocolsupport.tcpinterface.L4Socket;
import ikr.protocolsupport.tcpinterface.Stack;
import ikr.protocolsupport.tcpinterface.actions.NewConnectionAction;
import ikr.qemu.QEMU;
import ikr.qemu.tcpmuxxer.sockets.ClientTCPSocket;
import ikr.qemu.tcpmuxxer.sockets.ClientUTPSocket;
import ikr.qemu.tcpmuxxer.sockets.ListeningTCPSocket;
import ikr.qemu.tcpmuxxer.sockets.ListeningUTPSocket;
import ikr.simlib.entities.Entity;
import ikr.simlib.exceptions.SimulationException;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;
import ikr.simlib.ports.input.InputPort;
import ikr.simlib.ports.output.SynchronousOutputPort;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each instance owns one guest and one muxxer, created together in the constructor and never
 * replaced.
 */
public class TCPMuxxerHost extends Entity implements Stack {
	public static final boolean	SOCKET_AUTO_ACCEPT_DEFAULT	=	true;
	private static final Logger LOG = Logger.getLogger(TCPMuxxerHost.class.getName());
	/**
	 * The muxxer talks on this console index, while setMTU sends shell commands on
	 * QEMU.SYSTEM_CONSOLE_INDEX.
	 */
	public static final int TCP_MUX_CONSOLE_INDEX = 2;
	/**
	 * Dotted sysctl names are mapped to paths below this directory, e.g. net.core.rmem_max becomes
	 * /proc/sys/net/core/rmem_max.
	 */
	private static final String SYSCTL_BASE_DIR = "/proc/sys/";
	private static final String SYSCTL_DIR_SEP = "/";
	private static final int SYSCTL_BUF_LEN = 1024;
	/**
	 * Sizing constants: with a BDP of 125000 bytes and 10 flows, the buffer per flow is 125000*8 =
	 * 1000000 bytes, so the guest gets ceil(10) * 2.0 + 24 = 44.0 MB.
	 */
	private static final int SYS_MEMORY_IN_MB = 24;
	private static final int TCP_MEM_OVERPROVISIONING_FACTOR = 8;
	private static double USERSPACE_MEMORY_FACTOR = 2.0;
	private final double totalMemoryInMB;
	private TCPMuxQemu qemuInstance;
	private TCPMuxxer theMuxxer;
	private final Parameters pars;

	/**
	 * Passes its third argument on as bdpPerFlow, with a little-endian target.
	 */
	public TCPMuxxerHost(final SimNode ownNode, final Parameters par, int bufPerFlow, int maxNumFlows) {
		this(ownNode, par, true, bufPerFlow, maxNumFlows);
	}

	public TCPMuxxerHost(final SimNode ownNode, final Parameters par,
			final boolean targetIsLittleEndian, int bdpPerFlow, int maxNumFlows) {
		super(ownNode);
		pars = par;

		LOG.setLevel(Level.parse(par.getOrUseDefault(simNode, "logLevel", "WARNING").asString()));

		// With -1 and no bdpPerFlowInByte parameter, the buffer per flow becomes -8, so
		// setBufferSize is skipped; for 10 flows memory comes out as 24.0 MB, because ceil of the
		// small negative size is 0.
		if(bdpPerFlow == -1){
			System.err.println("WARNING: TCPMuxxerHost constructor called with bdpPerFlow=-1 (maybe due to using unbounded qdiscs in Links). \n"
					+ "Make sure " + simNode.getFullName() + ".systemMemory and " + simNode.getFullName() + ".bdpPerFlowInByte are set."
					+ "Be also aware that no TCP buffer sizes are configured! You SHOULD do so yourself!");
		}

		// The bdpPerFlowInByte parameter, when set, overrides the argument before the
		// overprovisioning factor is applied.
		final int bufPerFlowInByte = getBufPerFlowInByte(simNode, par, bdpPerFlow);
		totalMemoryInMB = deriveQemuMemoryInMB(bufPerFlowInByte, maxNumFlows);
		LOG.warning(simNode.getFullName() + ": System memory: " + totalMemoryInMB + " MB, bufSizePerFlow " + bufPerFlowInByte + "B, max# flows: " + maxNumFlows);
		// Null when the buffer size or the flow count is zero, and this null is what TCPMuxQemu
		// receives.
		final String memoryStr = deriveQemuMemoryString(bufPerFlowInByte, maxNumFlows, totalMemoryInMB);

		qemuInstance = new TCPMuxQemu(simNode.createChildNode("QEMU"), par, memoryStr);
		// Aliasing makes the host's own input and output ports the guest's ports, so links attach
		// straight to QEMU.
		aliasPort(qemuInstance.getInput(), "input");
		aliasPort(qemuInstance.getOutput(), "output");

		// The muxxer is built before boot because bootAndWait takes it as an argument.
		theMuxxer = new TCPMuxxer(par, targetIsLittleEndian, qemuInstance, TCP_MUX_CONSOLE_INDEX, qemuInstance.isEnableDigest(), simNode.createChildNode("Muxxer"));

		// All later steps, the sysctl writes and reading timer_list, go through the muxxer to the
		// guest, so they come after boot.
		qemuInstance.bootAndWait(theMuxxer);
		// The cast truncates the memory size, e.g. 44.0 becomes 44.
		if(bufPerFlowInByte > 0 && maxNumFlows > 0){
			setBufferSize(bufPerFlowInByte, maxNumFlows, (int) totalMemoryInMB);
		}

		// The vector holds name/value pairs, e.g. [net.ipv4.tcp_sack, 0]. These are written after
		// the buffer sysctls, so a pair here overrides a value set by setBufferSize.
		final String[] sysctls = par.getOrUseDefault(simNode, "sysctlVector", "[]").asStringVector();
		setSysctl(sysctls);

		// Reads up to 100000 bytes of the guest's timer list and logs only the lines starting with
		// jiffies, at info level.
		for (String line : new String(readFile("/proc/timer_list", 100000)).split("\n")) {
			if(line.startsWith("jiffies")){
				LOG.info(simNode.getFullName() + " " + line);
			}
		}
	}

	public static String deriveQemuMemoryString(final int bufPerFlowInByte, final int maxNumFlows, double totalMemoryInMB) {
		return bufPerFlowInByte * maxNumFlows == 0 ? null : totalMemoryInMB + "M";
	}

	public static double deriveQemuMemoryInMB(final int bufPerFlowInByte, final int maxNumFlows) {
		// Rounds the total buffer up to whole decimal megabytes (1E6) before doubling it for
		// userspace and adding the base system memory.
		final long bufSizeNet = (long) Math.ceil((double) bufPerFlowInByte * maxNumFlows / 1E6);
		return bufSizeNet * USERSPACE_MEMORY_FACTOR + SYS_MEMORY_IN_MB;
	}

	/**
	 * The parameter's default is the passed BDP as a string, so the argument is used only when the
	 * parameter is unset.
	 */
	public static int getBufPerFlowInByte(final SimNode simNode, final Parameters par, final int bdpPerFlow) {
		/* Adapt bandwidth times delay product appropriately */
		final int bdpPerFlowInBytes = par.getOrUseDefault(simNode, "bdpPerFlowInByte", bdpPerFlow + "").asInteger();
		return bdpPerFlowInBytes * TCP_MEM_OVERPROVISIONING_FACTOR;
	}

	public SynchronousOutputPort getOutput() {
		return qemuInstance.getOutput();
	}

	public InputPort getInput() {
		return qemuInstance.getInput();
	}

	public QEMU getQemuInstance() {
		return qemuInstance;
	}

	public boolean isQemuStarted() {
		return theMuxxer.isQemuStarted();
	}

	@Override
	public void setMTU(final int newMtu) {
		LOG.fine("setMTU for " + newMtu);
		// Sent as a shell command on the system console, not on the muxxer console.
		qemuInstance.sendCommand(QEMU.SYSTEM_CONSOLE_INDEX, "ifconfig eth0 mtu " + newMtu);
	}

	@Override
	public ClientTCPSocket createClientTCPSocket(final InetAddress serverAddr, final int port) {
		LOG.fine("createClientTCPSocket for " + serverAddr.toString() + ", Port " + port);
		return new ClientTCPSocket(theMuxxer,  serverAddr, port);
	}

	@Override
	public ClientUTPSocket createClientUTPSocket(final InetAddress serverAddr, final int port, int bufferSize, int targetDelayInMicroseconds) {
		LOG.fine("createClientUTPSocket for " + serverAddr.toString() + ", Port " + port + ", buffer size " + bufferSize + ", target delay in microseconds" + targetDelayInMicroseconds);
		return new ClientUTPSocket(theMuxxer,  serverAddr, port, bufferSize, targetDelayInMicroseconds);
	}

	@Override
	@Deprecated
	public ListeningTCPSocket createListeningTCPSocket(final int port, final NewConnectionAction newConnectionAction,
			final boolean autoAccept) {
		return createListeningTCPSocket(port, newConnectionAction, autoAccept, NetworkProtocol.IPv4);
	}

	/**
	 * A null protocol counts as IPv4; the socket binds to the all-zero unspecified address of the
	 * chosen family.
	 */
	@Override
	public ListeningTCPSocket createListeningTCPSocket(final int port, final NewConnectionAction newConnectionAction,
			final Boolean autoAccept, NetworkProtocol netP) {
		try {
			if(netP == NetworkProtocol.IPv4 || netP == null){
				return createListeningTCPSocket(port, Inet4Address.getByAddress(new byte[4]), newConnectionAction, autoAccept);
			}else if (netP == NetworkProtocol.IPv6) {
				return createListeningTCPSocket(port, Inet6Address.getByAddress(new byte[16]), newConnectionAction, autoAccept);
			}else{
				throw new RuntimeException("createListeningTCPSocket called with unknown NetworkProtocol");
			}
		} catch (UnknownHostException e) {
			throw new RuntimeException(e);
		}
	}
	@Override
	public ListeningTCPSocket createListeningTCPSocket(final int port, final InetAddress localAddress,
			final NewConnectionAction newConnectionAction, final Boolean autoAccept) {
		LOG.fine("createListeningTCPSocket for " + localAddress.toString() + ", Port " + port);
		// A null autoAccept means accept automatically.
		boolean autoAccept_b = autoAccept == null ? true : autoAccept.booleanValue();
		return new ListeningTCPSocket(theMuxxer, this, port, localAddress, newConnectionAction, autoAccept_b);
	}

	/**
	 * Unlike the TCP variant, a null protocol here reaches the exception branch.
	 */
	@Override
	public ListeningUTPSocket createListeningUTPSocket(final int port, final NewConnectionAction callback,
			final Boolean autoAccept, NetworkProtocol netP) {
		try {
			if(netP == NetworkProtocol.IPv4){
				return createListeningUTPSocket(port, Inet4Address.getByAddress(new byte[4]), callback, autoAccept);
			}else if (netP == NetworkProtocol.IPv6) {
				return createListeningUTPSocket(port, Inet6Address.getByAddress(new byte[16]), callback, autoAccept);
			}else{
				throw new RuntimeException("createListeningTCPSocket called with unknown NetworkProtocol");
			}
		} catch (UnknownHostException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public ListeningUTPSocket createListeningUTPSocket(final int port, final InetAddress localAddress,
			final NewConnectionAction newConnectionAction, final Boolean autoAccept) {
		LOG.fine("createListeningUTPSocket for " + localAddress.toString() + ", Port " + port);
		boolean autoAccept_b = autoAccept == null ? true : autoAccept.booleanValue();
		// UtpSocketBufferSize has no default and must be configured; the target delay defaults to
		// 100000 microseconds.
		return new ListeningUTPSocket(theMuxxer, this, port, localAddress, newConnectionAction, autoAccept_b,
				pars.get(simNode, "UtpSocketBufferSize").asInteger(), pars.getOrUseDefault(simNode, "UtpTargetDelayInMicroSeconds", "100000").asInteger());
	}

	@Override
	public L4Socket createListeningL4Socket(int port, NewConnectionAction callback, Boolean autoAccept,
						NetworkProtocol netP, FiveTuple.TransportProtocol transP) {
		switch (transP) {
			case TCP:   return createListeningTCPSocket(port, callback, autoAccept, netP);
			case UDP:   throw new SimulationException("called createListeningL4Socket for UDP. This is not implemented.");
			case UTP:   return createListeningUTPSocket(port, callback, autoAccept, netP);
			default:    throw new SimulationException("called createListeningL4Socket with unknown TransportProtocol");
		}
	}

	@Override
	public L4Socket createListeningL4Socket(int port, InetAddress localAddress, NewConnectionAction callback, Boolean autoAccept, FiveTuple.TransportProtocol transP) {
		// A null transport protocol falls back to TCP before the switch is reached.
		if(transP == null){
			return createListeningTCPSocket(port, localAddress, callback, autoAccept);
		}
		switch (transP) {
			case TCP:   return createListeningTCPSocket(port, localAddress, callback, autoAccept);
			case UDP:   throw new SimulationException("called createListeningL4Socket for UDP. This is not implemented.");
			case UTP:   return createListeningUTPSocket(port, localAddress, callback, autoAccept);
			default:    throw new SimulationException("called createListeningL4Socket with unknown TransportProtocol");
		}
	}

	@Override
	public ConnectableL4Socket createClientL4Socket(InetAddress serverAddr, int port, FiveTuple.TransportProtocol transP) {
		// Null means TCP here as well; UTP sockets take their buffer size and delay from the
		// node's parameters.
		if(transP == null){
			return createClientTCPSocket(serverAddr, port);
		}
		switch (transP) {
			case TCP:   return createClientTCPSocket(serverAddr, port);
			case UDP:   throw new SimulationException("called createClientL4Socket for UDP. This is not implemented.");
			case UTP:   return createClientUTPSocket(serverAddr, port, pars.get(simNode, "UtpSocketBufferSize").asInteger(),
					pars.getOrUseDefault(simNode, "UtpTargetDelayInMicroSeconds", "100000").asInteger());
			default:    throw new SimulationException("called createClientL4Socket with unknown TransportProtocol");
		}
	}

	public byte [] readFile(String fileName, int maxLen){
		return theMuxxer.readFile(fileName, maxLen);
	}

	public int writeFile(String fileName, byte [] bytes){
		return theMuxxer.writeFile(fileName, bytes);
	}

	/**
	 * Returns the file's bytes as read, up to 1024, decoded with the platform charset, so any
	 * trailing newline from the guest is kept.
	 */
	public String getSysctl(String name){
		String file = SYSCTL_BASE_DIR + name.replace(".", SYSCTL_DIR_SEP);
		byte[] dat = readFile(file, SYSCTL_BUF_LEN);
		return new String(dat);
	}

	/**
	 * The muxxer's return value is 0 on success and otherwise an errno, which is logged and passed
	 * back.
	 */
	public int setSysctl(String name, String value) {
		String file = SYSCTL_BASE_DIR + name.replace(".", SYSCTL_DIR_SEP);
		int retval = writeFile(file, value.getBytes());
		if(retval == 0){
			LOG.info("writing sysctl " + name + " OK");
		}else{
			LOG.warning("writing sysctl " + name + " failed (errno: " + retval + ")");
		}
		return retval;
	}

	/**
	 * Takes a flat list of name/value pairs. Returns 0 if every write succeeded, otherwise the
	 * errno of the last failed write. If asserts are off and the length is odd, the trailing name
	 * is skipped, because the loop runs length/2 times.
	 */
	public int setSysctl(String [] sysctlvec) {
		assert(sysctlvec.length % 2 == 0);
		int worstRetval = 0;
		for(int i = 0; i < sysctlvec.length / 2; i++){
			int retval = setSysctl(sysctlvec[2 * i], sysctlvec[2 * i + 1]);
			if(retval != 0){
				worstRetval = retval;
			}
		}
		return worstRetval;
	}

	public String getIpAddress(final NetworkProtocol prot) {
		return theMuxxer.getIpAddress(prot).getHostAddress();
	}

	@Override
	public void resetRNG() {
		theMuxxer.resetRNG();
	}

	/**
	 * A total memory of 0 leaves the core socket maximums untouched.
	 */
	public void setBufferSize(int bufSizeperFlowInByte, int maxNumFlows, int totalMemInMB) {
		if(totalMemInMB != 0){
			// System memory
			long sysMemInBytes = totalMemInMB * 1024L * 1024L;
			setSysctl("net.core.rmem_max", "" + sysMemInBytes);
			setSysctl("net.core.wmem_max", "" + sysMemInBytes);
		}

		// TCP buffers
		setSysctl("net.ipv4.tcp_mem",  (bufSizeperFlowInByte - 1) + " " + bufSizeperFlowInByte + " " + (bufSizeperFlowInByte + 1));
		setSysctl("net.ipv4.tcp_rmem", (bufSizeperFlowInByte - 1) + " " + bufSizeperFlowInByte + " " + (bufSizeperFlowInByte + 1));
		setSysctl("net.ipv4.tcp_wmem", (bufSizeperFlowInByte - 1) + " " + bufSizeperFlowInByte + " " + (bufSizeperFlowInByte + 1));
	}

	public void setIPAddress() {
	}

	public Collection<L4Socket> getSockets() {
		// Returns a new list, so callers can change it without affecting the muxxer's own
		// collection.
		return new LinkedList<>(theMuxxer.getSockets());
	}


}
