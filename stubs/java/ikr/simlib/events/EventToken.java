/* Stand-in for the IKR SimLib (see README): written from its callers in this project. */
package ikr.simlib.events;

/** Handle of a posted event. */
public interface EventToken {
    boolean isPending();

    void cancel();
}
