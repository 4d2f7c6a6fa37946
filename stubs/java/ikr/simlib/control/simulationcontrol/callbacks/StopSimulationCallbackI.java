/* Stand-in for the IKR SimLib (see README): written from its callers in this project. */
package ikr.simlib.control.simulationcontrol.callbacks;

public interface StopSimulationCallbackI {
    void handleStopSimulation();
}
