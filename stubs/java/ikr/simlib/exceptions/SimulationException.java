/* Stand-in for the IKR SimLib (see README): written from its callers in this project. */
package ikr.simlib.exceptions;

public class SimulationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public SimulationException(String message) {
        super(message);
    }

    public SimulationException(String message, Throwable cause) {
        super(message, cause);
    }
}
