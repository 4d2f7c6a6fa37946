/* Stand-in for the IKR SimLib (see README): written from its callers in this project. */
package ikr.simlib.statistics;

import ikr.simlib.model.SimNode;

import java.util.ArrayList;
import java.util.List;

/** A statistic of a node; every one made is listed for the run's report. */
public abstract class Statistic {
    public static final List<Statistic> REGISTERED = new ArrayList<>();

    private final SimNode node;
    protected long count = 0;

    protected Statistic(SimNode node) {
        this.node = node;
        REGISTERED.add(this);
    }

    protected abstract String figures();

    @Override
    public String toString() {
        return node.getFullName() + ": count=" + count + " " + figures();
    }
}
