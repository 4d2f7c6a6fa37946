/* Stand-in for the IKR SimLib (see README): written from its callers in this project. */
package ikr.simlib.control;

import ikr.simlib.control.simulationcontrol.callbacks.SimulationControlManager;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.exceptions.SimulationException;
import ikr.simlib.model.Model;
import ikr.simlib.parameters.Parameters;
import ikr.simlib.statistics.Statistic;

import java.io.File;

/** Runs a model: parameter file, model, calendar, stop callbacks, statistics report. */
public abstract class SimTreeApplication {
    private final String name;
    private final String[] args;

    public SimTreeApplication(String name, String[] args) {
        this.name = name;
        this.args = args;
    }

    protected abstract Model createModel(Parameters par);

    public void run() {
        if (args.length < 1) {
            throw new SimulationException(name + ": the parameter file must be the first argument");
        }
        Parameters par = new Parameters(new File(args[0]));
        Calendar calendar = Calendar.getInstance();
        calendar.reset();
        SimulationControlManager.getInstance().reset();
        Statistic.REGISTERED.clear();
        createModel(par);
        calendar.run();
        SimulationControlManager.getInstance().stopSimulation();
        System.out.println(name + ": simulation stopped at " + calendar.getSystemTime());
        for (Statistic s : Statistic.REGISTERED) {
            System.out.println(s);
        }
    }
}
