package ikr.qemu.support;

import java.io.IOException;

/**
 * Process ids and signals for the QEMU processes.
 */
public class ProcessTools {

    /** The pid of this JVM. */
    public static int getVMpid() {
        return (int) ProcessHandle.current().pid();
    }

    /** The pid of a child process. */
    public static int getChildPid(Process process) {
        return (int) process.pid();
    }

    /**
     * Sends a signal with kill(1). A pid that is gone is no error.
     */
    public static void sendSignal(int pid, int signal) {
        try {
            Process kill = new ProcessBuilder("kill", "-" + signal, Integer.toString(pid))
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            kill.waitFor();
        } catch (IOException e) {
            throw new RuntimeException("couldn't send signal " + signal + " to " + pid, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
