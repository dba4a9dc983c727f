// Stand-in for GATE's gate.Resource, written for this project:
// what Factory.deleteResource takes.
package gate;

public interface Resource {
}
