/*
 * Creates a new qcow2 disk image, boots QEMU with that image attached, and stores a snapshot of
 * the booted machine in it. The constructor runs the steps in order: it deletes any file already
 * at ImageFile, runs qemu-img, boots a TCPMuxQemu subclass that adds the image as -hda, and issues
 * savevm on the QEMU console. main wraps the model in a SimTreeApplication.
 */
package ikr.qemu.tcpmuxxer;

import ikr.qemu.QEMU;
import ikr.simlib.SimLibFormatter;
import ikr.simlib.control.SimTreeApplication;
import ikr.simlib.control.simulationcontrol.ControlTimer;
import ikr.simlib.events.time.Duration;
import ikr.simlib.model.Model;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A simlib-model that requests to boot qemu and then store a snapshot to a
 * .qcow2-file.
 */
public class QemuImageCreatorModel extends Model {

    /**
     * Taken from the ImageFile parameter and read by both createImage and MyQemu's command line,
     * so it is set first in the constructor.
     */
    private final File hdImageFile;

    public static void main(String[] args) {
        SimLibFormatter.setupAsFormatterForANewRootConsoleHandler();

        SimTreeApplication app = new SimTreeApplication("GreedyModel", args) {
            @Override
            protected Model createModel(Parameters par) {
                return new QemuImageCreatorModel("QemuImageCreator", par);
            }
        };

        app.run();
    }



    /**
     * Non-static inner class so that buildCommandLine can reach the enclosing model's hdImageFile.
     */
    private class MyQemu extends TCPMuxQemu {

        public MyQemu(SimNode ownNode, Parameters par) {
            super(ownNode, par);
        }

        /**
         * Adds the new image as the guest disk after the base arguments, so the later savevm
         * writes into the file that createImage produced.
         */
        @Override
        protected List<String> buildCommandLine(Parameters par, String readPipeName, String writePipeName) {
            List<String> cmd = super.buildCommandLine(par, readPipeName, writePipeName);
            cmd.add("-hda");
            cmd.add(hdImageFile.getAbsolutePath());
            return cmd;
        }

    }




    public QemuImageCreatorModel(String name, Parameters par) {
        super(name);

        hdImageFile = new File(par.get(simNode, "ImageFile").asString());

        // Removing an old file lets qemu-img create a new image rather than reuse one that holds
        // earlier snapshots; the result of delete is not checked.
        if(hdImageFile.isFile())
            hdImageFile.delete();

        createImage();


        MyQemu q = new MyQemu(simNode.createChildNode("QEMU"), par);
        // A null muxxer makes TCPMuxQemu.bootAndWait skip its muxxer-guarded steps, including
        // readIP.
        q.bootAndWait(null);
        // savevm stores the running VM state as after_boot inside the qcow2 image; TCPMuxQemu
        // restores it through -loadvm when LoadSnapshot is true and SnapshotName matches.
        q.sendCommand(QEMU.QEMU_CONSOLE_INDEX, "savevm after_boot");

        new ControlTimer(Duration.ZERO, Duration.ZERO);
    }

    /**
     * Runs qemu-img create for a 1m qcow2 image and blocks in waitFor until it exits; a non-zero
     * exit code or a start or wait failure is rethrown wrapped in a RuntimeException, which aborts
     * model construction.
     */
    private void createImage() {
        List<String> cmd = new ArrayList<String>();

        cmd.add("qemu-img");
        cmd.add("create");
        cmd.add("-f");
        cmd.add("qcow2");
        cmd.add(hdImageFile.getAbsolutePath());
        cmd.add("1m");

        ProcessBuilder builder = new ProcessBuilder(cmd);
        System.out.println("calling "+builder.command().toString());
        try {
            Process proc = builder.start();
            int retcode = proc.waitFor();
            if(retcode!=0) 
                throw new RuntimeException("qemu-img returned "+retcode);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }
}
