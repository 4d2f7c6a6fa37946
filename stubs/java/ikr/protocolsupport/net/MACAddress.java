/* Stand-in for the protocol-support classes (see README): written from their callers in this project. */
package ikr.protocolsupport.net;

/** A 48-bit MAC address. */
public final class MACAddress {
    private final long value;

    MACAddress(long value) {
        this.value = value;
    }

    /** Lower-case hex bytes joined with colons, e.g. 02:00:00:00:00:01. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int shift = 40; shift >= 0; shift -= 8) {
            sb.append(String.format("%02x", (value >> shift) & 0xff)).append(shift > 0 ? ":" : "");
        }
        return sb.toString();
    }
}
