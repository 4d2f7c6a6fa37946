/* Stand-in for the IKR SimLib (see README): written from its callers in this project. */
package ikr.simlib.control.simulationcontrol.callbacks;

import java.util.ArrayList;
import java.util.List;

public final class SimulationControlManager {
    private static final SimulationControlManager INSTANCE = new SimulationControlManager();

    private final List<StopSimulationCallbackI> stopCallbacks = new ArrayList<>();

    public static SimulationControlManager getInstance() {
        return INSTANCE;
    }

    public void registerStopSimulationCallback(StopSimulationCallbackI callback) {
        stopCallbacks.add(callback);
    }

    /** Forgets the callbacks of an earlier simulation, one that was aborted before its stop. */
    public void reset() {
        stopCallbacks.clear();
    }

    /** Runs each stop callback once, in the order they were registered. */
    public void stopSimulation() {
        List<StopSimulationCallbackI> callbacks = new ArrayList<>(stopCallbacks);
        stopCallbacks.clear();
        for (StopSimulationCallbackI c : callbacks) {
            c.handleStopSimulation();
        }
    }
}
