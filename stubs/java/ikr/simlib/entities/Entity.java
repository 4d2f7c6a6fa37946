/* Stand-in for the IKR SimLib (see README): written from its callers in this project. */
package ikr.simlib.entities;

import ikr.simlib.model.SimNode;
import ikr.simlib.ports.Port;

/** A part of a model, bound to its node. */
public class Entity {
    protected final SimNode simNode;

    public Entity(SimNode simNode) {
        this.simNode = simNode;
    }

    public String getName() {
        return simNode.getFullName();
    }

    public SimNode getNode() {
        return simNode;
    }

    /**
     * Makes a port of an inner entity known under a name of this entity. Nothing in this project
     * looks a port up by that name, so this stand-in keeps none.
     */
    public void aliasPort(Port port, String alias) {
    }
}
