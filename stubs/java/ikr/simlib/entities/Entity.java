/* Stand-in for the IKR SimLib (see README): written from its callers in this project. */
package ikr.simlib.entities;

import ikr.simlib.model.SimNode;
import ikr.simlib.ports.Port;

import java.util.HashMap;
import java.util.Map;

/** A part of a model, bound to its node. */
public class Entity {
    protected final SimNode simNode;
    private final Map<String, Port> ports = new HashMap<>();

    public Entity(SimNode simNode) {
        this.simNode = simNode;
    }

    public String getName() {
        return simNode.getFullName();
    }

    public SimNode getNode() {
        return simNode;
    }

    /** Makes a port of an inner entity known under a name of this entity. */
    public void aliasPort(Port port, String alias) {
        ports.put(alias, port);
    }
}
