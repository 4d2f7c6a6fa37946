/* Stand-in for the IKR SimLib (see README): written from its callers in this project. */
package ikr.simlib.statistics.probability;

import ikr.simlib.model.SimNode;
import ikr.simlib.statistics.Statistic;

/** Counts trials and keeps the share of hits. */
public class StdProbabilityStatistic extends Statistic implements ProbabilityStatistic {
    private long hits = 0;

    public StdProbabilityStatistic(SimNode node) {
        super(node);
    }

    @Override
    public void update(long n, boolean hit) {
        count += n;
        if (hit) {
            hits += n;
        }
    }

    @Override
    protected String figures() {
        return "probability=" + (count == 0 ? Double.NaN : (double) hits / count);
    }
}
