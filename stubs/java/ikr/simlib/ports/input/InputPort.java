/* Stand-in for the IKR SimLib (see README): written from its callers in this project. */
package ikr.simlib.ports.input;

import ikr.simlib.entities.Entity;
import ikr.simlib.messages.Message;
import ikr.simlib.ports.Port;

/** Receives messages; a subclass handles each one while it is shown by getMessage(). */
public abstract class InputPort extends Port {
    /** The owner is not needed by this stand-in. */
    public InputPort(Entity owner) {
    }

    protected abstract void handleMessageIndication(Message msg);

    /** Called by the output port this one is connected to. */
    public void receive(Message msg) {
        message = msg;
        try {
            handleMessageIndication(msg);
        } finally {
            message = null;
        }
    }
}
