/*
 * Extends the base QEMU launcher with a tcp-mux control channel and a choice between booting a
 * kernel/initrd pair and restoring a saved snapshot. buildCommandLine reads the parameters and
 * stores the chosen modes in loadSnapshot and enableDigest. bootAndWait branches on loadSnapshot,
 * which only buildCommandLine sets. The snapshot path sets the clock and state directly and probes
 * the mux link instead of booting. Both paths then set up networking over the system console.
 */
package ikr.qemu.tcpmuxxer;

import ikr.qemu.QEMU;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;

import java.util.List;

/**
 * QEMU instance controlled through a tcp-mux channel; boots either a kernel/initrd
 * or a saved VM snapshot.
 */
class TCPMuxQemu  extends QEMU {

    /**
     * Mirrors legacySerialInterface; the serial path selects crc mode in the kernel tcpmux option.
     */
    private boolean enableDigest;
    private boolean loadSnapshot;

    public TCPMuxQemu(SimNode ownNode, Parameters par, String memory) {
        super(ownNode, par,	memory);
    }
    public TCPMuxQemu(SimNode ownNode, Parameters par) {
        super(ownNode, par);
    }



    @Override
    protected List<String> buildCommandLine(Parameters par, String readPipeName, String writePipeName) {
        List<String> cmd = super.buildCommandLine(par, readPipeName, writePipeName);

        // Selects the guest device: an ISA serial port seen as /dev/ttyS1 with crc, or a virtio
        // serial port seen as /dev/vport0p1 with utp; the -device choice below must match it.
        boolean legacySerialInterface = par.getOrUseDefault(simNode, "legacySerialInterface" , "false") .asBoolean();
        enableDigest = legacySerialInterface;
        String defaultCmdLine = "console=ttyS0 console=hvc0 clocksource=hpet ipfrommac quiet";
        if(legacySerialInterface)
            defaultCmdLine+=" tcpmux=/dev/ttyS1,crc";
        else
            defaultCmdLine+=" tcpmux=/dev/vport0p1,utp";

        // dynticks has no default, so it is required, and nohz=off only affects the default kernel
        // command line.
        if(par.get(simNode, "dynticks").asBoolean()==false)
            defaultCmdLine += " nohz=off";

        // Connects the simlib character device with index 2 to the chosen serial device, giving
        // the guest its tcp-mux channel.
        cmd.add("-chardev");
        cmd.add("simlib,index=2,id=ttySmux");
        cmd.add("-device");
        cmd.add(legacySerialInterface?"isa-serial,chardev=ttySmux":"virtserialport,chardev=ttySmux,name=tcpmux-ctrl");

                
        loadSnapshot = par.get(simNode, "LoadSnapshot").asBoolean();

        // This branch ignores kernel, initrd and cmdline, so the image must already hold the named
        // snapshot, such as after_boot from QemuImageCreatorModel.
        if(loadSnapshot) {
            String vmImageFile= par.get(simNode, "ImageFile").asString();
            String vmSnapshotName = par.get(simNode, "SnapshotName").asString();
            cmd.add("-hda");
            cmd.add(vmImageFile);

            cmd.add("-loadvm");
            cmd.add(vmSnapshotName);
        }
        else {
            String kernel  = par.get(simNode, "kernel").asString();
            String initrd = par.get(simNode, "initrd").asString();
            // Only the default is wrapped in literal quotes. For example, with virtio and dynticks
            // false it becomes "console=ttyS0 console=hvc0 clocksource=hpet ipfrommac quiet
            // tcpmux=/dev/vport0p1,utp nohz=off".
            String cmdline = par.getOrUseDefault(simNode, "cmdline", "\""+defaultCmdLine+"\"").asString();
            cmd.add("-kernel");
            cmd.add(kernel);
            cmd.add("-initrd");
            cmd.add(initrd);
            cmd.add("-append");
            cmd.add(cmdline);
        }
        cmd.add("-name");
        // For a node named a.b this gives "a.b,process=qemu-a.b".
        cmd.add(simNode.getFullName()+",process=qemu-"+simNode.getFullName());

        return cmd;
    }

    public boolean isEnableDigest() {
        return enableDigest;
    }



    @Override
    public void bootAndWait(TCPMuxxer muxxer) {
        if(!loadSnapshot) 
            super.bootAndWait(muxxer);
        else {
            // Both start at AFTER_BOOT_OFFSET_NANOS (60 s) because a restored snapshot skips the
            // normal boot.
            clockOffset = AFTER_BOOT_OFFSET_NANOS;
            nextQemuTimeNanos=AFTER_BOOT_OFFSET_NANOS;

            // Marks the instance connected without a boot. A muxxer is flagged as started and
            // probed by reading /proc/self/cmdline; a null result resets the flag before failing.
            setNoTimeout();
            state=QemuStates.calendarAndNetConnected;
            if(muxxer!=null) {
                muxxer.setQemuStarted(true);

                byte[] val = muxxer.readFile("/proc/self/cmdline"	,100);
                if(val==null) {
                    muxxer.setQemuStarted(false);
                    throw new RuntimeException("could not connect tcp-mux-client in the loaded VM");
                }
            }
        }
        // Runs on both paths: it sets eth0 to this instance's MAC, runs the network script with
        // NumberOfNeighbors (default 11), and prints /ipv4 and /ipv6 before readIP.
        sendCommand(SYSTEM_CONSOLE_INDEX,"/sbin/ip link set dev eth0 address "+getMac().toString());
        sendCommand(SYSTEM_CONSOLE_INDEX,"/sbin/configureNetwork.sh "+pars.getOrUseDefault(simNode, "NumberOfNeighbors", "11"));
        sendCommand(SYSTEM_CONSOLE_INDEX,"cat /ipv4");
        sendCommand(SYSTEM_CONSOLE_INDEX,"cat /ipv6");

        if(muxxer!=null)
            muxxer.readIP();
    }


}
