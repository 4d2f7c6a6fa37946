/*
 * Launches a QEMU child process for one simulation node and runs it in lockstep with the
 * simulation calendar over two named pipes created in a per-JVM temp directory. Every outgoing
 * request (NOP timestamp, timeout, console data, keycode, packet) goes through sendControlMessage,
 * which writes one TLV message and then blocks in processQemuMessages until QEMU answers with an
 * idle message echoing the timestamp just sent. While waiting, packets from QEMU are forwarded to
 * the output port through calendar events and console bytes go to the listener registered for
 * their index. The idle reply also sets QEMU's next wakeup, which becomes a tick event once the
 * state is calendarAndNetConnected. That state is set only by bootAndWait, and until then packets
 * from QEMU are dropped.
 */
package ikr.qemu;

import ikr.protocolsupport.messages.EthernetFrame;
import ikr.protocolsupport.net.MACAddress;
import ikr.protocolsupport.net.MacAddressAllocation;
import ikr.qemu.console.CommandInterpreter;
import ikr.qemu.console.ConsoleListener;
import ikr.qemu.console.ConsoleLogger;
import ikr.qemu.support.ProcessTools;
import ikr.qemu.tcpmuxxer.TCPMuxxer;
import ikr.simlib.control.simulationcontrol.callbacks.SimulationControlManager;
import ikr.simlib.control.simulationcontrol.callbacks.StopSimulationCallbackI;
import ikr.simlib.entities.Entity;
import ikr.simlib.events.CalendarCallback;
import ikr.simlib.events.EventToken;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.Duration;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;
import ikr.simlib.ports.Port;
import ikr.simlib.ports.input.InputPort;
import ikr.simlib.ports.output.SynchronousOutputPort;
import ikr.simlib.statistics.batchsum.StdBatchSumStatistic;
import ikr.simlib.statistics.probability.ProbabilityStatistic;
import ikr.simlib.statistics.probability.StdProbabilityStatistic;
import ikr.simlib.statistics.sample.SampleStatistic;
import ikr.simlib.statistics.sample.StdSampleStatistic;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class starts QEMU and implements most of the features
 * to communicate with a QEMU model.
 *
 */
public class QEMU extends Entity {

    /**
     * Encoding used by sendCommand to turn a console command string into bytes.
     */
    public static final Charset CONSOLE_CHARSET = Charset.forName("UTF-8");

    /**
     * Console indexes match the simlib chardev indexes in buildCommandLine: index 0 is the guest
     * console and index 1 is the QEMU monitor. They are also the keys of consoleListeners.
     */
    public static final int SYSTEM_CONSOLE_INDEX = 0;
    public static final int QEMU_CONSOLE_INDEX = 1;

    public static final String NETWORK_INTERFACE_NAME = "eth0";

    /**
     * Pipe reads are handed to this thread so processQemuMessages can bound each wait with a
     * timeout. It is a daemon thread so it does not keep the JVM alive, and one thread serves
     * every instance in the JVM.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * Upper bound on the wait for a single message from QEMU; exceeding it flushes QEMU's output
     * and aborts with a RuntimeException.
     */
    private static final int MESSAGE_READ_TIMEOUT_SECONDS = 60;

    protected final Parameters pars;
    /**
     * Loggers are named after the node's full name with ':' replaced by '.', plus the suffixes
     * .console, .qemu and .protocol, so each can be tuned separately.
     */
    private final Logger logger, systemConsoleLogger, qemuLogger, protocolLogger;


    /**
     * bootLogLevel is applied in the constructor before QEMU starts; runLogLevel replaces it at
     * the first idle message received in the connected state.
     */
    private final Level runLogLevel, bootLogLevel;
    private final Level defLogLevel = Level.INFO;
    private final ConsoleLogger qemuConsoleLogAdapter;
    private final ConsoleLogger systemConsoleLogAdapter;

    private final Process qemuProcess;
    /**
     * controlWritePipe carries simulation-to-QEMU messages and controlReadPipe carries
     * QEMU-to-simulation messages.
     */
    private final DataOutputStream controlWritePipe;
    private final DataInputStream controlReadPipe;

    /**
     * Filled by the reader threads from makeReaderThread and drained only by handleQueues.
     */
    private final Queue<String> stderr, stdout;

    private final SynchronousOutputPort outputPort;
    private final InputPort inputPort;

    /**
     * At most one tick is pending, because scheduleTickEvent cancels any pending one before
     * posting a new one.
     */
    private EventToken tickEvent;
    private PointInTime lastTickTime;

    protected QemuStates state = QemuStates.off;
    /**
     * nextQemuTimeNanos is QEMU's requested wakeup on QEMU's own clock, in nanoseconds.
     * clockOffset maps simulation time to that clock: qemu time = simulation nanos + clockOffset.
     */
    protected long nextQemuTimeNanos;
    protected long clockOffset;

    /**
     * bootAndWait runs the guest until QEMU's clock reaches this offset. It is also the limit
     * above which an idle deadline triggers a warning.
     */
    protected static final long AFTER_BOOT_OFFSET_NANOS = (long)60e9; // 60 seconds
    /**
     * Values passed as the millis argument of setTimeout.
     */
    protected static final int NO_TIMEOUT = 0;
    protected static final int BOOT_TIMEOUT = 15;

    /** if an idle message flagged as interrupted is received, the time
     * until the next wakeup is limited to this value (10ms).
     */
    private static final long INTERRUPTED_MAX_DEADLINE_NANOS = (long)10e6;

    private final SampleStatistic timeoutStatistic;
    private final SampleStatistic timerDiffStatistic;
    private final Map<Integer, ProbabilityStatistic> messageSendProbability = new HashMap<>();
    private final Map<Integer, ProbabilityStatistic> messageReceiveProbability = new HashMap<>();
    private final Map<Integer, SampleStatistic> processingTimeStatistics = new HashMap<>();
    private final StdBatchSumStatistic messageSendCount, messageReceiveCount;
    /**
     * Every timestamp sent is recorded here by calcTimeToQemu, and QEMU's idle reply must echo it
     * exactly. The value is -1 until the first send.
     */
    protected long lastTimestampSentToQemu = -1;

    /**
     * Taken from the shared allocator and passed as the virtio-net device's MAC.
     */
    private final MACAddress mac;
    private final String memory;

    /**
     * Keyed by console index. The constructor installs logging adapters for indexes 0 and 1;
     * registerConsoleListener can replace them.
     */
    private final HashMap<Integer, ConsoleListener> consoleListeners = new HashMap<>();
    /**
     * True while a message is outstanding. sendControlMessage rejects reentrant calls, such as a
     * send triggered from a console listener.
     */
    private boolean qemuActive = false;
    /**
     * Once set, processQemuMessages stops reading replies, because after "quit" no idle reply is
     * awaited.
     */
    private boolean quitSent = false;

    private boolean useVirtIOConsole;

    private final boolean stats;

    /**
     * Passes null memory, so the required systemMemory parameter decides the RAM size.
     */
    public QEMU(final SimNode ownNode, final Parameters par) {
        this(ownNode, par, null);
    }

    /**
     * Order matters: the pipes are created before QEMU is launched, the process is checked for an
     * early exit, and only then are the pipes opened. Opening a named pipe blocks until the other
     * side opens it, so the constructor waits here for QEMU to connect.
     */
    public QEMU(final SimNode ownNode, final Parameters par, String memory) {
        super(ownNode);
        this.pars = par;

        // Parameter values must be names Level.parse accepts. The defaults are INFO for running
        // and WARNING for booting.
        this.runLogLevel = Level.parse(par.getOrUseDefault(simNode,"runLogLevel",Level.INFO.getName()).asString());
        this.bootLogLevel = Level.parse(par.getOrUseDefault(simNode,"bootLogLevel",Level.WARNING.getName()).asString());
        this.logger = Logger.getLogger(simNode.getFullName().replace(":","."));
        this.systemConsoleLogger = Logger.getLogger(simNode.getFullName().replace(":", ".") + ".console");
        this.qemuLogger = Logger.getLogger(simNode.getFullName().replace(":", ".") + ".qemu");
        this.protocolLogger = Logger.getLogger(simNode.getFullName().replace(":", ".") + ".protocol");
        this.stats = par.getOrUseDefault(simNode,"gatherStatistics",Boolean.FALSE.toString()).asBoolean();

        this.mac = MacAddressAllocation.getNextFreeMac();
        // A non-null memory argument overrides the systemMemory parameter.
        this.memory = (memory != null) ? memory : par.get(simNode,"systemMemory").asString();

        qemuConsoleLogAdapter = new ConsoleLogger(qemuLogger, defLogLevel);
        consoleListeners.put(QEMU_CONSOLE_INDEX, qemuConsoleLogAdapter);
        systemConsoleLogAdapter = new ConsoleLogger(systemConsoleLogger, defLogLevel);
        consoleListeners.put(SYSTEM_CONSOLE_INDEX, systemConsoleLogAdapter);

        logger.setLevel(defLogLevel);

        // These statistics are updated only when gatherStatistics is true. The send maps cover the
        // types sendControlMessage can send, and processingTimeStatistics must hold an entry for
        // each of them, because sendControlMessage looks up the sent type without a null check.
        this.timeoutStatistic = new StdSampleStatistic(simNode.createChildNode("Timeouts"));
        this.timerDiffStatistic = new StdSampleStatistic(simNode.createChildNode("TimerDiff"));
        SimNode msgSendSN = simNode.createChildNode("SendProbabilities");
        this.messageSendProbability.put(TLVMessage.SIMLIB_MSG_NOP, new StdProbabilityStatistic(msgSendSN.createChildNode("SIMLIB_MSG_NOP")));
        this.messageSendProbability.put(TLVMessage.SIMLIB_MSG_PACKET, new StdProbabilityStatistic(msgSendSN.createChildNode("SIMLIB_MSG_PACKET")));
        this.messageSendProbability.put(TLVMessage.SIMLIB_MSG_CONSOLE, new StdProbabilityStatistic(msgSendSN.createChildNode("SIMLIB_MSG_CONSOLE")));
        this.messageSendProbability.put(TLVMessage.SIMLIB_MSG_REQUEST_SCREENSHOT, new StdProbabilityStatistic(msgSendSN.createChildNode("SIMLIB_MSG_REQUEST_SCREENSHOT")));
        this.messageSendProbability.put(TLVMessage.SIMLIB_MSG_KEYCODE, new StdProbabilityStatistic(msgSendSN.createChildNode("SIMLIB_MSG_KEYCODE")));
        this.messageSendProbability.put(TLVMessage.SIMLIB_MSG_TIMEOUT, new StdProbabilityStatistic(msgSendSN.createChildNode("SIMLIB_MSG_TIMEOUT")));
        SimNode msgReceiveSN = simNode.createChildNode("ReceiveProbabilities");
        // Receive probabilities are keyed by the types QEMU may send back; each received message
        // counts as a hit for its own type and a miss for every other type.
        this.messageReceiveProbability.put(TLVMessage.SIMLIB_MSG_IDLE, new StdProbabilityStatistic(msgReceiveSN.createChildNode("SIMLIB_MSG_IDLE")));
        this.messageReceiveProbability.put(TLVMessage.SIMLIB_MSG_PACKET, new StdProbabilityStatistic(msgReceiveSN.createChildNode("SIMLIB_MSG_PACKET")));
        this.messageReceiveProbability.put(TLVMessage.SIMLIB_MSG_CONSOLE, new StdProbabilityStatistic(msgReceiveSN.createChildNode("SIMLIB_MSG_CONSOLE")));
        this.messageReceiveProbability.put(TLVMessage.SIMLIB_MSG_SCREENSHOT, new StdProbabilityStatistic(msgReceiveSN.createChildNode("SIMLIB_MSG_SCREENSHOT")));
        this.messageSendCount = new StdBatchSumStatistic(msgSendSN.createChildNode("Count"));
        this.messageReceiveCount = new StdBatchSumStatistic(msgReceiveSN.createChildNode("Count"));
        SimNode timeSimNode = simNode.createChildNode("MessageProcessingTime");
        this.processingTimeStatistics.put(TLVMessage.SIMLIB_MSG_NOP, new StdSampleStatistic(timeSimNode.createChildNode("SIMLIB_MSG_NOP")));
        this.processingTimeStatistics.put(TLVMessage.SIMLIB_MSG_PACKET, new StdSampleStatistic(timeSimNode.createChildNode("SIMLIB_MSG_PACKET")));
        this.processingTimeStatistics.put(TLVMessage.SIMLIB_MSG_CONSOLE, new StdSampleStatistic(timeSimNode.createChildNode("SIMLIB_MSG_CONSOLE")));
        this.processingTimeStatistics.put(TLVMessage.SIMLIB_MSG_REQUEST_SCREENSHOT, new StdSampleStatistic(timeSimNode.createChildNode("SIMLIB_MSG_REQUEST_SCREENSHOT")));
        this.processingTimeStatistics.put(TLVMessage.SIMLIB_MSG_KEYCODE, new StdSampleStatistic(timeSimNode.createChildNode("SIMLIB_MSG_KEYCODE")));
        this.processingTimeStatistics.put(TLVMessage.SIMLIB_MSG_TIMEOUT, new StdSampleStatistic(timeSimNode.createChildNode("SIMLIB_MSG_TIMEOUT")));

        this.outputPort = new SynchronousOutputPort(this);
        // Frames arriving on the input port are forwarded to QEMU as packet messages by
        // handleMessageIndication.
        this.inputPort = new InputPort(this) {
            @Override
            protected void handleMessageIndication(Message msg) {
                QEMU.this.handleMessageIndication(this);
            }
        };

        // Pipe names include the node's full name, so several instances can share the temp
        // directory. They are named from the simulation side, so QEMU is given them crosswise in
        // buildCommandLine.
        File readPipeName = createPipe(simNode.getFullName() + ".qemu-to-sim");
        File writePipeName = createPipe(simNode.getFullName() + ".sim-to-qemu");

        // virtIOConsole is a required parameter and selects the console device in
        // buildCommandLine.
        useVirtIOConsole = par.get(simNode,"virtIOConsole").asBoolean();

        String[] cmd = buildCommandLine(par, readPipeName.getAbsolutePath(), writePipeName.getAbsolutePath())
                .toArray(new String[0]);

        try {
            // The quoted string exists only for the FINE log line; exec receives the unquoted
            // array.
            String cmdStr = "";
            for (String s: cmd) {
                cmdStr += "\"" + s + "\" ";
            }
            logger.fine(" cmd=" + cmdStr);

            String[] env = new String[] {"LD_PRELOAD=/usr/lib/libpth.so.20.0.27"};
            qemuLogger.info("booting qemu with log level " + bootLogLevel.toString());
            // Boot-time levels are set before exec so QEMU's boot output is filtered from the
            // start.
            logger.setLevel(bootLogLevel);
            qemuLogger.setLevel(bootLogLevel);
            this.systemConsoleLogger.setLevel(bootLogLevel);
            this.qemuProcess = Runtime.getRuntime().exec(cmd, env);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // QEMU's stdout and stderr are drained continuously by background threads, so the child is
        // not stalled by full output pipes.
        this.stderr = makeReaderThread(this.qemuProcess.getErrorStream());
        this.stdout = makeReaderThread(this.qemuProcess.getInputStream());

        // After 100 ms, exitValue either returns an exit code, meaning QEMU already died, or
        // throws IllegalThreadStateException, meaning it is still running. Only the first case
        // leads to the thrown RuntimeException, which the catch below does not match.
        try {
            Thread.sleep(100);
            int earlyExitCode = this.qemuProcess.exitValue();
            handleQueues();
            throw new RuntimeException("qemu process exited with code " + earlyExitCode);
        } catch (IllegalThreadStateException | InterruptedException e) {
            // expected: the qemu process is still running
        }

        try {
            this.controlWritePipe = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(writePipeName)));
            this.controlReadPipe = new DataInputStream(new BufferedInputStream(new FileInputStream(readPipeName)));
        } catch (FileNotFoundException e) {
            throw new RuntimeException("pipe couldn't be opened", e);
        }

        // Posts a tick at the current simulation time, so a NOP with the current timestamp is sent
        // once the calendar reaches this event.
        scheduleTickEvent(Calendar.getInstance().getSystemTime());
        registerHooksToKillQemuAndDeleteTempDir();

        // An optional commands file is handed to CommandInterpreter, which schedules its own
        // calendar events.
        if(par.hasParameter(simNode,"commands")){
            CommandInterpreter interpreter = new CommandInterpreter(new File(par.get(simNode,"commands").asString()), this);
            interpreter.schedule();
        }

        this.state = QemuStates.disconnectedBooting;

        // Logs whatever QEMU printed during startup.
        handleQueues();
    }

    /**
     * Advances QEMU's clock without advancing simulation time. Each NOP carries simulation now +
     * clockOffset; the idle reply sets nextQemuTimeNanos, and copying that into clockOffset makes
     * the next NOP jump straight to QEMU's requested wakeup. Example at simulation time 0: QEMU
     * asks for a wakeup at 5 ms, the next NOP carries 5e6, and so on until the offset reaches
     * 60e9. The offset is then pinned to exactly 60 s, so simulation time t maps to QEMU time 60 s
     * + t.
     */
    public void bootAndWait(TCPMuxxer muxxer) {
        sendControlMessage(TLVMessage.createNopMessage(calcTimeToQemu()));

        setBootTimeout();

        while (clockOffset < AFTER_BOOT_OFFSET_NANOS) {
            sendControlMessage(TLVMessage.createNopMessage(calcTimeToQemu()));
            clockOffset = nextQemuTimeNanos;
        }

        // Without a muxxer the boot check is skipped; with one, QEMU must have reported startup to
        // it by the time its clock has passed 60 s.
        if((muxxer != null) && !muxxer.isQemuStarted()){
            handleQueues();
            throw new RuntimeException("QEMU took too long to boot");
        }
        clockOffset = AFTER_BOOT_OFFSET_NANOS;
        setNoTimeout();
        // From here on, idle messages schedule tick events and packets from QEMU reach the output
        // port.
        this.state = QemuStates.calendarAndNetConnected;
    }

    /** Called at the wakeup time requested by qemu; passes the current
     * simulation time to qemu via a NOP message.
     */
    protected void processTickEvent() {
        // Records the wall of simulation time between ticks; the very first tick records 0 because
        // lastTickTime starts equal to now.
        PointInTime now = Calendar.getInstance().getSystemTime();
        if (this.lastTickTime == null) this.lastTickTime = now;
        if(stats) this.timerDiffStatistic.update(this.lastTickTime.until(now).toSeconds());
        this.lastTickTime = now;
        sendControlMessage(TLVMessage.createNopMessage(calcTimeToQemu()));
    }

    protected void scheduleTickEvent(PointInTime time) {
        if(this.tickEvent != null && this.tickEvent.isPending())
            this.tickEvent.cancel();
        this.tickEvent = Calendar.getInstance().postEvent(
                new CalendarCallback() {
                    @Override
                    public void execute() {
                        processTickEvent();
                    }
                }, null, time);
    }

    /**
     * Sends the timeout value stamped with the current QEMU time and blocks until QEMU goes idle
     * again.
     */
    public void setTimeout(int millis) {
        sendControlMessage(TLVMessage.createTimeoutMessage(calcTimeToQemu(), millis));
    }

    public void setNoTimeout() {
        setTimeout(NO_TIMEOUT);
    }

    public void setBootTimeout() {
        setTimeout(BOOT_TIMEOUT);
    }

    public InputPort getInput() {
        return this.inputPort;
    }

    public SynchronousOutputPort getOutput() {
        return this.outputPort;
    }

    private static int straceNumber = 0;

    private int consecutiveInterrupted;

    /**
     * build an array containing the Qemu start options
     */
    protected List<String> buildCommandLine(Parameters par, String readPipeName, String writePipeName) {
        ArrayList<String> cmd = new ArrayList<>();

        // taskset with mask 1 restricts the launched process to the first CPU.
        if(par.getOrUseDefault(simNode,"TasksetToCPU0","false").asBoolean()) {
            cmd.add("taskset");
            cmd.add("1");
        }

        String binary = par.get(simNode,"Binary").asString();
        cmd.add(binary);

        cmd.add("-cpu");
        cmd.add("qemu32");

        cmd.add("-L");
        cmd.add(par.get(simNode,"BiosPath").asString());

        cmd.add("-display");
        cmd.add("none");

        cmd.add("-nodefconfig");
        cmd.add("-nodefaults");

        // QEMU reads from the simulation's write pipe and writes to its read pipe, hence the
        // swapped names.
        cmd.add("-simlib");
        cmd.add("read=" + writePipeName + ",write=" + readPipeName);

        cmd.add("-clock");
        cmd.add("simlib");

        cmd.add("-m");
        cmd.add(this.memory);

        cmd.add("-rtc");
        cmd.add("base=2012-01-01T00:00:00,clock=vm");

        cmd.add("-device");
        cmd.add("virtio-net-pci,vlan=0,mac=" + mac.toString());
        cmd.add("-net");
        cmd.add("simlib,index=0");


        cmd.add("-device");
        cmd.add("virtio-serial-pci");

        // The chardev indexes 0 and 1 correspond to SYSTEM_CONSOLE_INDEX and QEMU_CONSOLE_INDEX.
        // The monitor in readline mode is what receives the "quit" sent by sendShutdown.
        cmd.add("-chardev");
        cmd.add("simlib,index=0,id=console");

        cmd.add("-device");
        if (useVirtIOConsole) {
            cmd.add("virtconsole,chardev=console,name=console");
        } else {
            cmd.add("isa-serial,chardev=console");
        }

        cmd.add("-chardev");
        cmd.add("simlib,index=1,id=monitor");
        cmd.add("-mon");
        cmd.add("chardev=monitor,mode=readline");

        // A VGA device is added if either showVideo or recordVideo is true; otherwise -display
        // none leaves the guest without a display.
        if(par.getOrUseDefault(simNode,"showVideo","false").asBoolean()
                ||par.getOrUseDefault(simNode, "recordVideo", "false").asBoolean()) {
            cmd.add("-device");
            cmd.add("cirrus-vga");
        }

        // Extra arguments are split on single spaces, with no quote handling, and appended after
        // all the built-in options.
        if (par.hasParameter(simNode,"Args")) {
            String args = par.get(simNode,"Args").asString();
            cmd.addAll(Arrays.asList(args.split(" ")));
        }

        return cmd;
    }

    /**
     * Starts a daemon thread that copies lines into an unbounded thread-safe queue until end of
     * stream or an IOException, and returns the queue immediately.
     */
    private static Queue<String> makeReaderThread(final InputStream stream) {
        final Queue<String> queue = new LinkedBlockingQueue<>();

        final BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

        final Thread thread = new Thread("QEMU STDOUT/STDERR reader") {
            @Override
            public void run() {
                try {
                    String line;
                    do {
                        line = reader.readLine();
                        if (line != null) {
                            queue.add(line);
                        }
                    } while (line != null);
                } catch (IOException e) {

                }
            }
        };

        thread.setPriority(Thread.MAX_PRIORITY);
        thread.setDaemon(true);
        thread.start();

        return queue;
    }

    public void sendCommand(int consoleIndex, String cmd) {
        // A newline is appended so the receiving console treats the string as one command line.
        sendData(consoleIndex, (cmd + "\n").getBytes(CONSOLE_CHARSET));
    }

    public void sendShutdown() {
        // The flag is set before sending, so processQemuMessages skips waiting for an idle reply
        // from a QEMU that is exiting.
        this.quitSent = true;
        sendCommand(QEMU_CONSOLE_INDEX, "quit");
    }

    public void sendData(int consoleIndex, byte[] data) {
        sendControlMessage(TLVMessage.createConsoleMessage(calcTimeToQemu(), consoleIndex, data));
    }

    private void handleQueues() {
        // Yielding gives the reader threads a chance to enqueue recent output before the queues
        // are drained. stderr is logged at WARNING and stdout at INFO.
        Thread.yield();
        handleQueue(stderr, qemuLogger, Level.WARNING);
        handleQueue(stdout, qemuLogger, Level.INFO);
        systemConsoleLogAdapter.qemuGoesIdle();
        qemuConsoleLogAdapter.qemuGoesIdle();
    }

    /**
     * Drains only the lines queued at this moment and returns once poll finds the queue empty.
     */
    private static void handleQueue(Queue<String> queue, Logger l, Level logLevel) {
        boolean done = false;
        while (!done) {
            String line = queue.poll();
            if (line != null) {
                l.log(logLevel, line);
            } else {
                done = true;
            }
        }
    }

    /**
     * Converts the current simulation time to QEMU time. Example: simulation time 2.5 s with an
     * offset of 60e9 gives 62.5e9 ns. A value past nextQemuTimeNanos only logs a warning, meaning
     * QEMU is woken later than it asked. A negative value aborts. The result is stored for the
     * idle-reply check.
     */
    long calcTimeToQemu() {
        long nowNanos = Math.round(Calendar.getInstance().getSystemTime().toNanoSeconds()) + clockOffset;
        if (nowNanos > nextQemuTimeNanos) {
            this.logger.warning("time mismatch: qemu wants to see timestamp " + nextQemuTimeNanos +
                    ", but now it is " + nowNanos);
        }
        if (nowNanos < 0)
            throw new RuntimeException("we shouldn't send a negative timestamp to qemu");
        this.lastTimestampSentToQemu = nowNanos;
        return nowNanos;
    }

    /**
     * One request/response cycle: write the message, then block until QEMU is idle. Processing
     * time is wall-clock time in seconds, measured only when statistics are on.
     */
    private void sendControlMessage(TLVMessage msg) {
        this.protocolLogger.finer("sending message type " + msg.getType());
        if (this.qemuActive)
            throw new RuntimeException("QEMU is still running - reentrant calls are not supported");
        this.qemuActive = true;
        long startTime = this.stats?System.nanoTime():0;
        msg.writeToStream(this.controlWritePipe);
        processQemuMessages();
        if(stats){
            long stopTime = System.nanoTime();
            for(Map.Entry<Integer, ProbabilityStatistic> e: this.messageSendProbability.entrySet()){
                e.getValue().update(1,msg.getType() == e.getKey());
            }
            this.processingTimeStatistics.get(msg.getType()).update((stopTime-startTime)/1000000000.);
            this.messageSendCount.update(1);
        }
    }

    private void processQemuMessages() {
        assert (this.qemuActive);
        boolean idle = false;
        // Loops over QEMU's messages until an idle message ends the cycle. Packet and console
        // messages may arrive any number of times first.
        while (!idle && !this.quitSent) {
            Callable<TLVMessage> readTask = new Callable<TLVMessage>() {
                @Override
                public TLVMessage call() throws Exception {
                    return TLVMessage.readFromStream(controlReadPipe);
                }
            };

            TLVMessage msg;
            try {
                // Any failure, including the 60 s timeout, an interrupted wait or a failed read,
                // flushes QEMU's output for diagnosis and aborts the simulation.
                msg = EXECUTOR.submit(readTask).get(MESSAGE_READ_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (Exception e) {
                handleQueues();
                throw new RuntimeException(e);
            }

            if(this.protocolLogger.isLoggable(Level.FINER)){
                this.protocolLogger.finer("received message type " + msg.getType() + " length " + msg.getLength());
            }

            if(stats){
                for(Map.Entry<Integer, ProbabilityStatistic> e: this.messageReceiveProbability.entrySet()){
                    e.getValue().update(1,msg.getType() == e.getKey());
                }
                this.messageReceiveCount.update(1);
            }

            switch (msg.getType()) {

                // The payload is a 4-byte vlan followed by the frame, so the frame length is the
                // message length minus 4. The frame is sent through a calendar event at the
                // current time rather than directly, so the output port's receivers run after
                // qemuActive is cleared. A direct send that looped back to the input port would
                // otherwise hit the reentrancy check. Before the connected state, packets are
                // dropped.
                case TLVMessage.SIMLIB_MSG_PACKET:

                    if (this.state == QemuStates.calendarAndNetConnected) {
                        ByteBuffer buf = msg.getDataAsByteBuffer();

                        int vlan = buf.getInt();
                        byte[] b = new byte[msg.getLength() - Integer.BYTES];
                        buf.get(b);

                        logger.finer("received packet message (vlan=" + vlan + ", length=" + b.length + ")");

                        Calendar.getInstance().postEvent(new CalendarCallback() {
                            @Override
                            public void execute() {
                                // vlan is ignored anyway, since there is only one port
                                outputPort.sendMessage(new EthernetFrame(b));
                            }
                        }, null, Calendar.getInstance().getSystemTime());
                    }
                    break;

                case TLVMessage.SIMLIB_MSG_CONSOLE:
                    // The payload is a 4-byte console index followed by the raw bytes. Bytes for
                    // an index with no listener are discarded.
                    final ByteBuffer buf = msg.getDataAsByteBuffer();
                    int index = buf.getInt();

                    if (this.protocolLogger.isLoggable(Level.FINEST)) {
                        this.protocolLogger.finest("console message on console " + index);
                    }

                    final ConsoleListener listener = consoleListeners.get(index);
                    if (listener != null) {
                        listener.receive(buf.slice());
                    }
                    break;

                case TLVMessage.SIMLIB_MSG_IDLE:
                    // The payload is QEMU's current time, the deadline until its next wakeup, and
                    // a flag whose value 0 marks an interrupted idle.
                    assert (msg.getLength() == 2 * Long.BYTES + Integer.BYTES);
                    ByteBuffer tbuf = msg.getDataAsByteBuffer();
                    long qemu_time = tbuf.getLong();
                    long deadline = tbuf.getLong();
                    boolean interrupted = (tbuf.getInt() == 0);

                    if(this.stats) this.timeoutStatistic.update(interrupted?1:0);

                    if (interrupted) {
                        consecutiveInterrupted++;
                    } else if (consecutiveInterrupted > 0) {
                        this.logger.info("qemu was interrupted before going idle for " + consecutiveInterrupted + " times");
                        consecutiveInterrupted = 0;
                    }

                    this.logger.finer("received timestamp message qemu_time=" + qemu_time +
                            " interrupted=" + interrupted);

                    // QEMU must echo exactly the timestamp it was sent. Any other value means the
                    // clocks diverged, and the simulation aborts.
                    if (qemu_time != this.lastTimestampSentToQemu) {
                        handleQueues();
                        throw new RuntimeException("qemu sent wrong timestamp: " + qemu_time +
                                " while simlib is at " + this.lastTimestampSentToQemu +
                                " (interrupted=" + interrupted + ")");
                    }
                    idle = true;
                    this.logger.finest("qemu acknowledged last timestamp - leaving wait loop");

                    // when interrupted, wake qemu up again soon
                    if (interrupted) {
                        // Example: an interrupted idle at 61e9 with a 50 ms deadline is clamped to
                        // 10 ms. With offset 60e9, nextQemuTimeNanos becomes 61.01e9 and the tick
                        // lands at simulation time 1.01 s.
                        deadline = Math.min(deadline, INTERRUPTED_MAX_DEADLINE_NANOS);
                    }
                    this.nextQemuTimeNanos = qemu_time + deadline;
                    if(deadline > AFTER_BOOT_OFFSET_NANOS){
                        this.logger.warning("time to next wakeup reported by qemu is larger than 60s: "+deadline +"ns");
                    }
                    if(this.nextQemuTimeNanos<0){
                        throw new RuntimeException("qemu wants to be woken at a negative time?");
                    }
                    if (this.state == QemuStates.calendarAndNetConnected) {
                        if(this.runLogLevel!=null){
                            this.logger.setLevel(runLogLevel);
                            this.qemuLogger.setLevel(runLogLevel);
                            this.systemConsoleLogger.setLevel(runLogLevel);
                        }
                        // Maps QEMU's wakeup back to simulation time by subtracting the offset.
                        // The assert confirms the conversion round-trips exactly to the same
                        // nanosecond value.
                        PointInTime eventTime = PointInTime.fromNanoSeconds(nextQemuTimeNanos - clockOffset);
                        assert(timeMatches(eventTime));
                        scheduleTickEvent(eventTime);
                    }
                    break;

                default:
                    throw new RuntimeException("FATAL: type=" + msg.getType() + " length=" + msg.getLength());
            }
        }
        // Flushes QEMU's output and notifies every listener, including custom ones, that QEMU is
        // idle, before the next send is allowed.
        handleQueues();
        for (ConsoleListener l : this.consoleListeners.values()) {
            l.qemuGoesIdle();
        }
        this.qemuActive = false;
    }

    /**
     * Used only inside an assert, so it runs only when assertions are enabled.
     */
    private boolean timeMatches(PointInTime eventTime) {
        double recalculated = Math.round(eventTime.toNanoSeconds()) + clockOffset;
        boolean test = recalculated == nextQemuTimeNanos;
        if (!test) {
            System.err.println("time calculated from event (" + recalculated + ") should be " + nextQemuTimeNanos);
        }
        return test;
    }

    /**
     * QEMU's network model uses vlan 0 for the single port. A frame with a backing array hands
     * that array over directly; otherwise its first getLength() bytes are copied.
     */
    public void handleMessageIndication(Port port) {
        EthernetFrame eth = (EthernetFrame) port.getMessage();
        int vlan = 0; // QEMU model uses vlan ID 0 internally
        if(eth.getContent().hasArray()){
            sendControlMessage(TLVMessage.createPacketMessage(this.calcTimeToQemu(), vlan, eth.getContent().array()));
        }
        else {
            sendControlMessage(TLVMessage.createPacketMessage(this.calcTimeToQemu(), vlan, eth.getCopy(0, (int)eth.getLength())));
        }
    }

    private void registerHooksToKillQemuAndDeleteTempDir() {
        // Watcher thread that logs QEMU's exit code and remaining output whenever the process
        // ends.
        new Thread() {
            @Override
            public void run() {
                try {
                    int retcode = qemuProcess.waitFor();
                    System.err.println("qemu " + simNode.getFullName() + " returned " + retcode);
                    handleQueues();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();

        // On simulation stop, sends "quit" and then polls every 100 ms, up to 600 times (60 s),
        // for the process to exit. It then calls destroy, waits 500 ms and sends signal 9 to the
        // pid obtained before shutdown, whether or not the process had already exited.
        SimulationControlManager.getInstance().registerStopSimulationCallback(new StopSimulationCallbackI() {
            @Override
            public void handleStopSimulation() {
                sendShutdown();
                int pid = ProcessTools.getChildPid(qemuProcess);
                try {
                    logger.info("stopSimulation: waiting up to 60s for qemu to shutdown");
                    int run = 0;
                    while(run<600){
                        Thread.sleep(100);
                        try {
                            qemuProcess.exitValue();
                            break;
                        }
                        catch(IllegalThreadStateException ex){ }
                        run++;
                    }
                } catch (InterruptedException e) {
                }
                logger.info("stopSimulation: killing qemu");
                qemuProcess.destroy();
                handleQueues();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                ProcessTools.sendSignal(pid, 9);
            }
        });

        // At JVM exit, kills QEMU if it is still running and deletes the temp directory's files
        // and the directory itself. The directory is per JVM, so pipes of other instances are
        // removed as well.
        Runnable hook = new Runnable() {
            @Override
            public void run() {
                try {
                    qemuProcess.exitValue();
                } catch (IllegalThreadStateException e) {
                    logger.info("WARNING registerShutdownHookToDeleteTempDirAndKillQemu called destroy!");
                    int pid = ProcessTools.getChildPid(qemuProcess);
                    qemuProcess.destroy();
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e1) {
                    }
                    ProcessTools.sendSignal(pid, 9);
                }
                try {
                    File tempDir = getTempDir(false);
                    File[] tmpFiles = tempDir.listFiles();
                    if (tmpFiles != null) {
                        for (File f : tmpFiles) {
                            if (f != null)
                                f.delete();
                        }
                    }
                    tempDir.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Runtime.getRuntime().addShutdownHook(new Thread(hook));
    }

    /**
     * The directory name is built from the JVM's pid, so every instance in one JVM shares the same
     * directory. A failed mkdir is only an error if the directory still does not exist.
     */
    private static File getTempDir(boolean create) {
        String tempdir = System.getProperty("java.io.tmpdir");
        int myPid = ProcessTools.getVMpid();
        File dir = new File(tempdir+"/simlib-qemu-"+myPid+"/");
        if(create && !dir.isDirectory() && !dir.mkdir()){
            throw new RuntimeException("couldn't create temp directory");
        }
        return dir;
    }

    /**
     * Creates a FIFO with the external mkfifo command; a nonzero exit status aborts.
     */
    private static File createPipe(String name) {
        File pipe = new File(getTempDir(true), name);
        assert (!pipe.isFile());
        try {
            Process p = Runtime.getRuntime().exec(new String[] {"mkfifo", pipe.getAbsolutePath()});
            int retcode = p.waitFor();
            p.destroy();
            if (retcode != 0) {
                throw new RuntimeException("couldn't create named pipe " + pipe.getAbsolutePath());
            }
            return pipe;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Keys are released 1 ms after being pressed. typeSequence spaces combinations 2 ms apart, so
     * each release comes before the next press.
     */
    public static final Duration KEY_HOLD_TIME = Duration.fromSeconds(0.001);

    /**
     * The callback keeps its own index and reposts itself until every combination has been
     * pressed. Example: three combinations start at t, t+2 ms and t+4 ms.
     */
    public void typeSequence(final byte[][] keys) {
        final CalendarCallback cb = new CalendarCallback() {
            int index = 0;
            @Override
            public void execute() {
                try {
                    pressKeyCombination(keys[index]);
                } catch (AssertionError error){
                    System.out.println(keys[index]);
                    System.out.println();
                    throw error;
                }
                ++index;
                if(index<keys.length) {
                    Calendar.getInstance().postEvent(this, null,
                            Calendar.getInstance().getSystemTime().plus(KEY_HOLD_TIME.multiplyBy(2)));
                }
            }
        };
        Calendar.getInstance().postEvent(cb, null, Calendar.getInstance().getSystemTime());
    }

    /**
     * Presses the keys in array order now and releases them in reverse order after KEY_HOLD_TIME.
     * Each keycode is a separate message that blocks until QEMU is idle.
     */
    public void pressKeyCombination(final byte[] codes) {
        for (int i = 0; i < codes.length; i++) {
            sendControlMessage(TLVMessage.createKeycodeMessage(calcTimeToQemu(), true, codes[i]));
        }
        Calendar.getInstance().postEvent(new CalendarCallback() {
            @Override
            public void execute() {
                for (int i = codes.length - 1; i >= 0; i--) {
                    sendControlMessage(TLVMessage.createKeycodeMessage(calcTimeToQemu(), false, codes[i]));
                }
            }
        }, null, Calendar.getInstance().getSystemTime().plus(KEY_HOLD_TIME));
    }

    public MACAddress getMac() {
        return mac;
    }

    /**
     * Registers a {@link ConsoleListener} for a console and replaces the former listener.
     * @param listener a console listener for the QEMU console
     * @param consoleIndex the index of the console
     */
    public void registerConsoleListener(ConsoleListener listener, final int consoleIndex){
        // Replacing index 0 or 1 stops console bytes from reaching the logging adapters;
        // handleQueues still calls qemuGoesIdle on those adapters.
        this.consoleListeners.put(consoleIndex, listener);
    }

    /**
     * Starts as off, becomes disconnectedBooting at the end of the constructor, and becomes
     * calendarAndNetConnected at the end of bootAndWait.
     */
    protected static enum QemuStates {
        off, disconnectedBooting, calendarAndNetConnected
    }

    public boolean isUseVirtIOConsole() {
        return useVirtIOConsole;
    }
}
