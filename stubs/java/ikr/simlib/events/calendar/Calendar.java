/* Stand-in for the IKR SimLib (see README): written from its callers in this project. */
package ikr.simlib.events.calendar;

import ikr.simlib.events.CalendarCallback;
import ikr.simlib.events.EventToken;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.exceptions.SimulationException;

import java.util.PriorityQueue;

/**
 * The event calendar: events run in time order, events of one time in the order they were posted.
 */
public final class Calendar {
    private static final Calendar INSTANCE = new Calendar();

    private final PriorityQueue<Event> events = new PriorityQueue<>();
    private PointInTime now = PointInTime.ZERO;
    private long posted = 0;
    private boolean stopped = false;

    public static Calendar getInstance() {
        return INSTANCE;
    }

    public PointInTime getSystemTime() {
        return now;
    }

    /** The second callback is taken as the callers pass it; none of them passes one. */
    public EventToken postEvent(CalendarCallback callback, CalendarCallback second, PointInTime time) {
        if (time.isBefore(now)) {
            throw new SimulationException("event posted into the past: " + time + " < " + now);
        }
        Event e = new Event(callback, time, posted++);
        events.add(e);
        return e;
    }

    /** Starts a new simulation: time zero, no events. */
    public void reset() {
        events.clear();
        now = PointInTime.ZERO;
        stopped = false;
    }

    /** Executes events and moves the system time until the simulation is stopped or no event is left. */
    public void run() {
        while (!stopped && !events.isEmpty()) {
            Event e = events.poll();
            if (e.pending) {
                e.pending = false;
                now = e.time;
                e.callback.execute();
            }
        }
    }

    public void stop() {
        stopped = true;
    }

    private static final class Event implements EventToken, Comparable<Event> {
        private final CalendarCallback callback;
        private final PointInTime time;
        private final long order;
        private boolean pending = true;

        Event(CalendarCallback callback, PointInTime time, long order) {
            this.callback = callback;
            this.time = time;
            this.order = order;
        }

        @Override
        public boolean isPending() {
            return pending;
        }

        @Override
        public void cancel() {
            pending = false;
        }

        @Override
        public int compareTo(Event o) {
            if (time.isBefore(o.time)) {
                return -1;
            }
            return o.time.isBefore(time) ? 1 : Long.compare(order, o.order);
        }
    }
}
