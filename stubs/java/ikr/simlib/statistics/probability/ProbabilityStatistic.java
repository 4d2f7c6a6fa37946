/* Stand-in for the IKR SimLib (see README): written from its callers in this project. */
package ikr.simlib.statistics.probability;

public interface ProbabilityStatistic {
    void update(long n, boolean hit);
}
