/* Stand-in for the IKR SimLib (see README): written from its callers in this project. */
package ikr.simlib.messages;

/** A message that travels between ports. */
public class Message {
}
