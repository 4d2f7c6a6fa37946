/* Stand-in for the IKR SimLib (see README): written from its callers in this project. */
package ikr.simlib.events;

public interface CalendarCallback {
    void execute();
}
