/* Stand-in for the IKR SimLib (see README): written from its callers in this project. */
package ikr.simlib.statistics.sample;

public interface SampleStatistic {
    void update(double sample);
}
