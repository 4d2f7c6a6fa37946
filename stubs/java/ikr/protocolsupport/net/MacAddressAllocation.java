/* Stand-in for the protocol-support classes (see README): written from their callers in this project. */
package ikr.protocolsupport.net;

/** Hands out distinct locally administered unicast MAC addresses: 02:00:00:00:00:01, :02, ... */
public final class MacAddressAllocation {
    private static final long LOCAL_UNICAST = 0x020000000000L;
    private static long allocated = 0;

    private MacAddressAllocation() {
    }

    public static synchronized MACAddress getNextFreeMac() {
        allocated++;
        return new MACAddress(LOCAL_UNICAST | allocated);
    }
}
