// Stand-in for GATE's gate.creole.ResourceInstantiationException, written
// for this project.
package gate.creole;

import gate.util.GateException;

public class ResourceInstantiationException extends GateException {

  public ResourceInstantiationException(String message) {
    super(message);
  }

  public ResourceInstantiationException(Throwable cause) {
    super(cause);
  }
}
