/* Stand-in for the IKR SimLib (see README): written from its callers in this project. */
package ikr.simlib.statistics.sample;

import ikr.simlib.model.SimNode;
import ikr.simlib.statistics.Statistic;

/** Counts samples and keeps their mean. */
public class StdSampleStatistic extends Statistic implements SampleStatistic {
    private double sum = 0;

    public StdSampleStatistic(SimNode node) {
        super(node);
    }

    @Override
    public void update(double sample) {
        count++;
        sum += sample;
    }

    @Override
    protected String figures() {
        return "mean=" + (count == 0 ? Double.NaN : sum / count);
    }
}
