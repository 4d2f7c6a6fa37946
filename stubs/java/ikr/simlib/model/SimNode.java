/* Stand-in for the IKR SimLib (see README): written from its callers in this project. */
package ikr.simlib.model;

/** A node of the model tree. */
public class SimNode {
    private final SimNode parent;
    private final String name;

    SimNode(SimNode parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    /** The names from the root down to this node, joined with ':'. */
    public String getFullName() {
        return parent == null ? name : parent.getFullName() + ":" + name;
    }

    public SimNode createChildNode(String childName) {
        return new SimNode(this, childName);
    }
}
