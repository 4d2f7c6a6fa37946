/* Stand-in for the IKR SimLib (see README): written from its callers in this project. */
package ikr.simlib.control.simulationcontrol;

import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.Duration;

/** Stops the simulation when the transient phase and the measured duration have passed. */
public class ControlTimer {
    public ControlTimer(Duration transientPhase, Duration duration) {
        Calendar calendar = Calendar.getInstance();
        calendar.postEvent(calendar::stop, null, calendar.getSystemTime().plus(transientPhase).plus(duration));
    }
}
