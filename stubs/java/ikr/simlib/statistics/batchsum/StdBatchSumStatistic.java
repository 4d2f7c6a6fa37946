/* Stand-in for the IKR SimLib (see README): written from its callers in this project. */
package ikr.simlib.statistics.batchsum;

import ikr.simlib.model.SimNode;
import ikr.simlib.statistics.Statistic;

/** Counts updates and keeps their sum. */
public class StdBatchSumStatistic extends Statistic {
    private double sum = 0;

    public StdBatchSumStatistic(SimNode node) {
        super(node);
    }

    public void update(double value) {
        count++;
        sum += value;
    }

    @Override
    protected String figures() {
        return "sum=" + sum;
    }
}
