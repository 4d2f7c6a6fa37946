/* Stand-in for the IKR SimLib (see README): written from its callers in this project. */
package ikr.simlib.events.time;

/** A point in simulation time, kept in whole nanoseconds. */
public final class PointInTime {
    public static final PointInTime ZERO = new PointInTime(0);

    private final long nanos;

    private PointInTime(long nanos) {
        this.nanos = nanos;
    }

    public static PointInTime fromSeconds(double seconds) {
        return new PointInTime(Math.round(seconds * 1e9));
    }

    public static PointInTime fromNanoSeconds(long nanos) {
        return new PointInTime(nanos);
    }

    public double toNanoSeconds() {
        return nanos;
    }

    public PointInTime plus(Duration d) {
        return new PointInTime(nanos + d.nanos);
    }

    public Duration until(PointInTime later) {
        return new Duration(later.nanos - nanos);
    }

    public boolean isBefore(PointInTime other) {
        return nanos < other.nanos;
    }

    public boolean isBeforeOrEqual(PointInTime other) {
        return nanos <= other.nanos;
    }

    @Override
    public String toString() {
        return nanos / 1e9 + " s";
    }
}
