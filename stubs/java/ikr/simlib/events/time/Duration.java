/* Stand-in for the IKR SimLib (see README): written from its callers in this project. */
package ikr.simlib.events.time;

/** A span of simulation time, kept in whole nanoseconds. */
public final class Duration {
    public static final Duration ZERO = new Duration(0);

    final long nanos;

    Duration(long nanos) {
        this.nanos = nanos;
    }

    public static Duration fromSeconds(double seconds) {
        return new Duration(Math.round(seconds * 1e9));
    }

    public Duration multiplyBy(long factor) {
        return new Duration(nanos * factor);
    }

    public double toSeconds() {
        return nanos / 1e9;
    }
}
