/* Stand-in for the IKR SimLib (see README): written from its callers in this project. */
package ikr.simlib.ports;

import ikr.simlib.messages.Message;

/** A port of an entity; it shows the message that is passing through it. */
public abstract class Port {
    protected Message message;

    public Message getMessage() {
        return message;
    }
}
