/* Stand-in for the IKR SimLib (see README): written from its callers in this project. */
package ikr.simlib.ports.output;

import ikr.simlib.entities.Entity;
import ikr.simlib.exceptions.SimulationException;
import ikr.simlib.messages.Message;
import ikr.simlib.ports.Port;
import ikr.simlib.ports.input.InputPort;

/** Sends a message at once to the input port it is connected to. */
public class SynchronousOutputPort extends Port {
    private final Entity owner;
    private InputPort peer;

    public SynchronousOutputPort(Entity owner) {
        this.owner = owner;
    }

    /** Connects this port to an input port; a model does this when it wires its entities. */
    public void connect(InputPort input) {
        peer = input;
    }

    public void sendMessage(Message msg) {
        if (peer == null) {
            throw new SimulationException("output port of " + owner.getName() + " is not connected");
        }
        message = msg;
        peer.receive(msg);
    }
}
