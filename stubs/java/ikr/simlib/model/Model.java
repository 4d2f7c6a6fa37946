/* Stand-in for the IKR SimLib (see README): written from its callers in this project. */
package ikr.simlib.model;

/** A model; its root node carries the model's name. */
public class Model {
    protected final SimNode simNode;

    public Model(String name) {
        this.simNode = new SimNode(null, name);
    }
}
